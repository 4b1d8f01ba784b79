/*
 * Posts the access token as JSON to the plan URL and flattens the reply's WeightPlan object into a
 * map of six named string fields. execute sends and receives, parseResponse builds the map, and
 * call just runs execute for use in a FutureTask. Failures become status text instead of
 * exceptions.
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

public class WeightPlanTask implements Callable {

    private static String TAG = WeightPlanTask.class.getSimpleName();;
    private String url = "";
    private String accessToken = "";
    private String encoding = "utf-8";

    @Override
    public Object call() {
        return execute();
    }

    public WeightPlanTask(String url, String accessToken) {
        this.url = url;
        this.accessToken = accessToken;
    }

    /**
     * Waits up to ten seconds to connect, longer than the other tasks' three. A failure before
     * parsing leaves statusCode 0 and status set to the exception text; an HTTP error code makes
     * getInputStream throw and lands there too.
     */
    public WeightPlanResponse execute() {
        WeightPlanResponse response = new WeightPlanResponse();
        HttpURLConnection con = null;

        try {
            URL obj = new URL(url);

            con = (HttpURLConnection) obj.openConnection();

            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.addRequestProperty("Content-Type", "application/json");

            String bodyJson = buildRequestBody();
            OutputStream os = con.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeBytes(bodyJson);
            dos.flush();
            dos.close();

            InputStream in = con.getInputStream();
            // parseResponse returns a new object, so the status code is attached afterwards.
            response = parseResponse(in);
            response.statusCode = con.getResponseCode();
            Log.i(TAG, "statusCode: " + con.getResponseCode() + ", descript: ");
            con.disconnect();

        } catch (Exception e) {
            response.status = e.toString();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        return response;
    }

    private WeightPlanResponse parseResponse(InputStream in) {
        WeightPlanResponse response = new WeightPlanResponse();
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
            response.status = (String) jObj.opt("status");
            // A missing WeightPlan makes jsonRecord null and the next put throws; the catch
            // returns the response with status filled and no plan fields.
            JSONObject jsonRecord = jObj.optJSONObject("WeightPlan");
            // optString turns each value into text, so numeric fields like bbe arrive as strings
            // and are parsed again in getWeightPlan; an absent field is stored as an empty string.
            response.records.put("limit_calorie/day", jsonRecord.optString("limit_calorie/day"));
            response.records.put("plan_date", jsonRecord.optString("plan_date"));
            response.records.put("user_begin", jsonRecord.optString("user_begin"));
            response.records.put("bbe", jsonRecord.optString("bbe"));
            response.records.put("target_date", jsonRecord.optString("target_date"));
            response.records.put("user_goal", jsonRecord.optString("user_goal"));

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
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body.toString();
    }
}
