/*
 * Posts a JSON body holding the access token and a start and end date to the given URL, then turns
 * the JSON reply into a CalorieRecordResponse whose records map each entry's data_time to its
 * calorie value. HmpClient wraps the task in a FutureTask, so call, which only delegates to
 * execute, runs on a worker thread. execute builds the body, writes it, and hands the reply stream
 * to parseResponse. Any failure along the way is folded into the response's status text rather
 * than thrown.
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

public class CalorieRecordTask implements Callable {

    private static String TAG = CalorieRecordTask.class.getSimpleName();;
    private String url = "";
    private String accessToken = "";
    private String startDate = "";
    private String endDate = "";

    @Override
    public Object call() {
        return execute();
    }

    public CalorieRecordTask(String url, String accessToken, String startDate, String endDate) {
        this.url = url;
        this.accessToken = accessToken;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Never throws: a failure before parsing leaves records empty and statusCode 0, with status
     * holding the exception text. An HTTP error code makes getInputStream throw, so such replies
     * also end here rather than reaching parseResponse.
     */
    public CalorieRecordResponse execute() {
        CalorieRecordResponse response = new CalorieRecordResponse();

        try {
            URL obj = new URL(url);

            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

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
            try {
                // parseResponse returns a fresh object, so statusCode must be set on it
                // afterwards, not on the one created above.
                response = parseResponse(in);
                response.statusCode = con.getResponseCode();
                Log.i(TAG, "statusCode: " + con.getResponseCode() + ", descript: ");
            } finally {
                in.close();
                con.disconnect();
            }

        } catch (Exception e) {
            response.status = e.toString();
        }

        return response;
    }

    private CalorieRecordResponse parseResponse(InputStream in) {
        CalorieRecordResponse response = new CalorieRecordResponse();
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
            JSONArray jArray = jObj.optJSONArray("CalorieRecord");
            // A missing CalorieRecord array makes jArray null and this loop throws; the catch then
            // returns the response with status set and no records. Entries sharing a data_time
            // overwrite earlier ones in the map.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonRecord = jArray.optJSONObject(i);
                String key = jsonRecord.optString("data_time");
                String value = jsonRecord.optString("calorie");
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
