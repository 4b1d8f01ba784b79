/*
 * Posts the parameter map with OkHttp as a URL-encoded form to an address taken from a string
 * resource after NDK_util.process, and returns the response body as text. Any exception is
 * returned as its toString instead of being thrown. The url field is static, so each new task
 * resets it for all instances.
 */
package com.login.account;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ndk.NDK_util;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class SsoLoginTask implements Callable {

    private Context context;
    private static String url;
    private HashMap<String, String> params;

    public SsoLoginTask(Context context,
                        HashMap<String, String> params) {
        super();
        this.context = context;
        NDK_util ndkUtil = new NDK_util();
        this.url = ndkUtil.process(context.getString( R.string.SSOLoginTaskCallable_urlValue));
        this.params = params;
    }

    @Override
    public Object call() {
        return this.request();
    }

    public String request() {
        String responseStr;
        try {
            OkHttpClient client = new OkHttpClient();
            // Connect and read timeouts are 5000 ms each, shorter than the caller's 7000 ms wait.
            client.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
            client.setReadTimeout(5000, TimeUnit.MILLISECONDS);
            FormEncodingBuilder builder = new FormEncodingBuilder();
            for (String key : params.keySet()) {
                builder.add(key, params.get(key));
            }
            RequestBody body = builder.build();
            Request request = new Request.Builder().url(url).post(body)
                    .build();
            responseStr = client.newCall(request).execute().body().string();
        } catch (Exception e) {
            e.printStackTrace();
            // If this text contains "timed out", AccountService reads it as a network timeout.
            responseStr = e.toString();
        }
        return responseStr;
    }
}
