// Stand-in for the Fast Android Networking library's request priority; OkHttp sends in order.
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
