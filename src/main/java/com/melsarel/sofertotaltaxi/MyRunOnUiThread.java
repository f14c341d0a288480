/*
 * Runnable base that stores one string for a subclass's run to use.
 */
package com.melsarel.sofertotaltaxi;

public abstract class MyRunOnUiThread implements Runnable {

    String myParamStr;

    public MyRunOnUiThread(final String param){
        myParamStr=param;
    }
}
