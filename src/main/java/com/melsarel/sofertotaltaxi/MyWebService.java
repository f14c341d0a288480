/*
 * Base for callers that post form data. execute unpacks url, tag, parameter list and context from
 * a positional array and starts a MyOKHttpClient request, and subclasses get the outcome in
 * MyPostExecute.
 */
package com.melsarel.sofertotaltaxi;

import android.content.Context;
import android.util.Pair;

import java.util.List;

public abstract class MyWebService {

	protected final void execute(Object... args) {

        // The casts throw ClassCastException if the arguments come in a different order or type.
        String webServiceUrl=(String)args[0];
        String  myResponse=(String)args[1];
        List<Pair<String, String>> nameValuePairs=(List<Pair<String, String>>)args[2];
        Context context=(Context)args[3];

        final MyOKHttpClient client = new MyOKHttpClient(webServiceUrl,this,context);
        client.nameValuePairs = nameValuePairs;
        client.webGet(myResponse);

    }

    /**
     * result[0] is the tag passed to execute, and result[1] the reply body or "error".
     */
    abstract void MyPostExecute(String result[]);


}
