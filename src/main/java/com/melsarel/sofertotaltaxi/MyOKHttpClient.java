/*
 * Sends one form-encoded POST through the AndroidNetworking library over an OkHttp client and
 * reports the outcome to the owning MyWebService. The caller must set nameValuePairs before
 * webGet. A reply, a network error or an exception while building each end in a MyPostExecute call
 * with {tag, body or "error"}.
 */
package com.melsarel.sofertotaltaxi;

import android.content.Context;
import android.util.Pair;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class MyOKHttpClient {
    MyWebService myParent;
    String webServiceUrl;
    /**
     * Set directly by MyWebService.execute after construction. If it is still null, webGet throws
     * inside its try and reports "error".
     */
    List<Pair<String, String>> nameValuePairs;
    Context    myContext;
    public MyOKHttpClient(String webServiceUrl,MyWebService myParent,Context myContext) {
        this.webServiceUrl=webServiceUrl;
        this.myParent=myParent;
        this.myContext=myContext;
    }

    /**
     * myResponse is the caller's tag, echoed back as result[0] so one callback can tell its
     * requests apart.
     */
    public void webGet(final String myResponse){

        try{

            // Connect, read and write each time out after 6 seconds. AndroidNetworking is
            // initialized again with this client on every call.
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                        .connectTimeout(6, TimeUnit.SECONDS)
                        .readTimeout(6, TimeUnit.SECONDS)
                        .writeTimeout(6, TimeUnit.SECONDS)
                        .build();
                //set the custom instance of OkHttpClient as an argument to AndroidNetworking class
                AndroidNetworking.initialize(myContext, okHttpClient); //initialize okHttpClient to include all the specific timeout settings
                ANRequest.PostRequestBuilder myPostRequestBuilder=AndroidNetworking.post(webServiceUrl);
                // add body parameters
                for (int i=0;i<nameValuePairs.size();i++) {
                    Pair<String, String> element = nameValuePairs.get(i);
                    myPostRequestBuilder.addBodyParameter(element.first,element.second);
                }

                // Setting up the priority of the request.
                myPostRequestBuilder.getResponseOnlyFromNetwork().setPriority(Priority.HIGH).doNotCacheResponse();
                myPostRequestBuilder.build().getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // result[0] is the tag and result[1] the raw reply body.
                        String result[]={myResponse,response};
                        myParent.MyPostExecute(result);
                    }
                    @Override
                    public void onError(ANError anError) {
                        String result[]={myResponse,"error"};
                        myParent.MyPostExecute(result);
                    }
                });

        }
        catch (Exception e){
            String result[]={myResponse,"error"};
            myParent.MyPostExecute(result);
        }

    }
}
