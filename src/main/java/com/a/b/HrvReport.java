/*
 * Builds the HRV upload document through the static createHrvJson, which needs no instance. That
 * method wraps the scores, rmssd and sdnn arrays in one object placed inside a one-element HRV
 * array. It adds the customer id, device id, start time and a fixed data-source tag alongside that
 * array.
 */
package com.a.b;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HrvReport {

    private static String TAG = HrvReport.class.getSimpleName();

    /**
     * Fixed tag written under the datasource key by createHrvJson, and the initial value of every
     * instance's dataSource field.
     */
    private static String BACKEND_DATA_SOURCE = "com.asus.services.healthcare.hrv";

    public String scoresTimePoints[];
    public String rmssdTimePoints[];
    public String sdnnTimePoints[];
    public String dataSource = BACKEND_DATA_SOURCE;
    public String note = "";

    public double[] scores;
    public double[] rmssd;
    public double[] sdnn;

    public ArrayList<JSONArray> jsonBatches = new ArrayList<>();

    public String deviceId;

    public String startTime;

    public String cusId;

    /**
     * Has three outcomes a caller must handle: an empty string when scores is empty, the JSON text
     * on success, and null when anything throws, since the exception is only logged. Only scores
     * is checked for emptiness, so empty rmssd or sdnn arrays are still sent. A null scores throws
     * inside the try and so yields null.
     */
    public static String createHrvJson(
            String cusId, String deviceId, String startTime,
            JSONArray scores, JSONArray rmssds, JSONArray sdnns) {
        String jsonString = null;
        try {
            if( scores.length() == 0 ) {
                return "";
            }

            JSONArray dataArray = new JSONArray();
            JSONObject hrvObject = new JSONObject();
            JSONObject hrvJsonObject = new JSONObject();
            hrvObject.put("scores", scores);
            hrvObject.put("rmssd", rmssds);
            hrvObject.put("sdnn", sdnns);
            dataArray.put(hrvObject);

            String dataSource = BACKEND_DATA_SOURCE;
            hrvJsonObject.put("datasource", dataSource);
            hrvJsonObject.put("CusID", cusId);
            hrvJsonObject.put("device_id", deviceId);
            hrvJsonObject.put("start_time", startTime);
            hrvJsonObject.put("HRV", dataArray);

            // Logs the whole document at debug level on every successful call.
            Log.d("[HRV json  string ]", hrvJsonObject.toString());
            jsonString = hrvJsonObject.toString();

        } catch (Exception ex) {
            Log.e(TAG, "[createSendJson] " + ex.toString());
        }
        return jsonString;
    }
}
