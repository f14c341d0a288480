// Stand-in for the Fast Android Networking library's request: a form POST sent through OkHttp,
// answered on the main thread; any failure or non-2xx reply goes to onError.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private final OkHttpClient client;
    private final Request request;

    ANRequest(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public void getAsString(final StringRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    public void run() {
                        listener.onError(new ANError(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                final boolean ok = response.isSuccessful();
                final String text = body;
                final int code = response.code();
                main.post(new Runnable() {
                    public void run() {
                        if (ok) {
                            listener.onResponse(text);
                        } else {
                            listener.onError(new ANError("HTTP " + code));
                        }
                    }
                });
            }
        });
    }

    public static class PostRequestBuilder {
        private final OkHttpClient client;
        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            form.add(key, value == null ? "" : value);
            return this;
        }

        public PostRequestBuilder getResponseOnlyFromNetwork() {
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public PostRequestBuilder doNotCacheResponse() {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(client, new Request.Builder().url(url).post(form.build()).build());
        }
    }
}
