/*
 * Posts the access token as JSON to the logout URL and reports the HTTP code and the reply's
 * status field in a LogoutResponse. call simply runs execute so HmpClient can run it in a
 * FutureTask on a worker thread; readStatus reads the whole body and pulls out status.
 */
package com.galvevik.dountapp.service.libs.hmp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutTask implements Callable {

    private static String TAG = LogoutTask.class.getSimpleName();;
    private String url = "";
    private String accessToken = "";
    private String encoding = "utf-8";

    @Override
    public Object call() {
        return execute();
    }

    public LogoutTask(String url, String accessToken) {
        this.url = url;
        this.accessToken = accessToken;
    }

    /**
     * Never throws: any failure, including an HTTP error code that makes getInputStream throw,
     * leaves statusCode 0 and puts the exception text in status. Once opened, the connection is
     * released in finally.
     */
    public LogoutResponse execute() {
        LogoutResponse response = new LogoutResponse();
        HttpURLConnection con = null;

        try {
            URL obj = new URL(url);

            con = (HttpURLConnection) obj.openConnection();

            con.setConnectTimeout(3000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.addRequestProperty("Content-Type", "application/json");

            String bodyJson = buildRequestBody();
            OutputStream os = con.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeBytes(bodyJson);

            dos.flush();
            dos.close();

            InputStream inputStream = con.getInputStream();
            // The code is read before the body, unlike the record tasks, so it is set even when
            // readStatus falls back.
            response.statusCode = con.getResponseCode();
            String status = readStatus(inputStream);
            response.status = status;
            Log.i(TAG, "statusCode: " + con.getResponseCode() + ", descript: " + status);
        } catch (Exception e) {
            response.status = e.toString();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }

    private String readStatus(InputStream in) {
        // on failure the last line read (null once the stream is exhausted) is returned
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            in));

            StringBuilder sb = new StringBuilder();
            while ((result = reader.readLine()) != null) {
                sb.append(result);
            }
            reader.close();
            String responseText = sb.toString();

            // Without a status field, opt gives null and null is returned; a non-string status
            // makes the cast throw and the fallback applies.
            JSONObject jObj = new JSONObject(responseText);
            return (String)jObj.opt("status");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The body is a single-field object holding only accessToken.
     */
    private String buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("accessToken", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body.toString();
    }
}
