package com.login.account;

import android.content.Context;

import com.b.a.n;
import com.b.a.s;
import com.b.a.u;
import com.b.a.v;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ndk.NDK_util;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class SsoLoginTask implements Callable {

    private Context context;
    /**
     * This is static and overwritten by each constructor, so every instance uses the last URL
     * read.
     */
    private static String url;
    private HashMap<String, String> params;

    public SsoLoginTask(Context context,
                        HashMap<String, String> params) {
        super();
        this.context = context;
        NDK_util ndkUtil = new NDK_util();
        this.url = ndkUtil.a(context.getString( R.string.SSOLoginTaskCallable_urlValue));
        this.params = params;
    }

    @Override
    public Object call() {
        return this.request();
    }

    /**
     * Any failure is printed and returned as the exception's toString, so callers can tell errors
     * only by their text.
     */
    public String request() {
        String responseStr;
        try {
            s client = new s();
            client.a(5000, TimeUnit.MILLISECONDS);
            client.b(5000, TimeUnit.MILLISECONDS);
            n builder = new n();
            for (String key : params.keySet()) {
                builder.a(key, params.get(key));
            }
            v body = builder.a();
            u request = new u.a_2().a(url).a(body)
                    .a();
            responseStr = client.a(request).a().f().e();
        } catch (Exception e) {
            e.printStackTrace();
            responseStr = e.toString();
        }
        return responseStr;
    }
}
