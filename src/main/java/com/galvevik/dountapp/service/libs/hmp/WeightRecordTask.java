/*
 * Posts the access token with a start and end date as JSON to the weight record URL and returns a
 * WeightRecordResponse whose records map each entry's data_time to its weight text. call only runs
 * execute so HmpClient can run it through a FutureTask. execute sends the body and passes the
 * reply stream to parseResponse, and any failure is reported in status instead of thrown.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeightRecordTask implements Callable {

    private static String TAG = WeightRecordTask.class.getSimpleName();;
    private String url = "";
    private String accessToken = "";
    private String startDate = "";
    private String endDate = "";

    @Override
    public Object call() {
        return execute();
    }

    public WeightRecordTask(String url, String accessToken, String startDate, String endDate) {
        this.url = url;
        this.accessToken = accessToken;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Never throws. If anything before or during reading fails, statusCode stays 0 and status
     * holds the exception text; an HTTP error code reaches this path because getInputStream throws
     * for it.
     */
    public WeightRecordResponse execute() {
        WeightRecordResponse response = new WeightRecordResponse();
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

            InputStream in = con.getInputStream();
            // The parsed object replaces the placeholder, so the code set next lands on the
            // returned response.
            response = parseResponse(in);
            in.close();
            response.statusCode = con.getResponseCode();
            Log.i(TAG, "statusCode: " + con.getResponseCode() + ", descript: ");

        } catch (Exception e) {
            response.status = e.toString();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }

    private WeightRecordResponse parseResponse(InputStream in) {
        WeightRecordResponse response = new WeightRecordResponse();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            in));

            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String responseText = sb.toString();

            JSONObject jObj = new JSONObject(responseText);
            response.status = (String)jObj.opt("status");
            JSONArray jArray = jObj.optJSONArray("WeightRecord");
            // A missing WeightRecord array makes jArray null and the loop throws, leaving status
            // set and records empty. An element that is not an object throws the same way and
            // keeps the records read before it.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonRecord = jArray.optJSONObject(i);
                String key = jsonRecord.optString("data_time");
                String value = jsonRecord.optString("weight");
                // Both values come from optString, so a missing field is kept as an empty string;
                // repeated data_time keys keep only the last weight.
                if (key != null && value != null) {
                    response.records.put(key, value);
                }
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    private String buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("accessToken", accessToken);
            body.put("startDate", startDate);
            body.put("endDate", endDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body.toString();
    }
}
