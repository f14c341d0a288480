// Stand-in for the Fast Android Networking library's error: the failure's message.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message) {
        super(message);
    }
}
