/*
 * Describes one day of per-device series (steps, calories, heart rate and distance) and serialises
 * it to JSON for upload. The constructor stores the series as JSONArray objects, which toJson
 * embeds. toString instead prints the parallel double[] fields, so the two views are filled
 * separately and can differ. The JSON arrays must be set before toJson, and the double arrays
 * before toString.
 */
package com.a.b;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyInfo {
    /**
     * Prefix that toString puts before "=>". It is a public field, so a caller can relabel the
     * printout.
     */
    public String label = "DailyInfo001";
    public String startTime;
    public String brand;
    public String model;
    public String deviceId;
    public String webstorageId;
    public String userIdOnDevice;

    /**
     * Numeric copies read by toString through joinValues, which throws NullPointerException if any
     * of the three printed arrays is null.
     */
    public double[] stepsValues;
    public JSONArray stepsJson;

    public double[] caloriesValues;
    public JSONArray caloriesJson;

    public double[] distanceValues;
    public JSONArray distanceJson;

    public double[][] bpmValues;
    public JSONArray bpmsJson;

    public DailyInfo() {
    }

    /**
     * Sets the identity fields and the four JSONArray series. The double[] fields stay null, so
     * calling toString on an object built this way throws NullPointerException until they are
     * assigned.
     */
    public DailyInfo(String startTime, String brand, String model, String deviceId,
                     String webstorageId, String userIdOnDevice, JSONArray stepsJson, JSONArray caloriesJson,
                     JSONArray bpmsJson, JSONArray distanceJson) {
        this.startTime = startTime;
        this.brand = brand;
        this.model = model;
        this.deviceId = deviceId;
        this.webstorageId = webstorageId;
        this.userIdOnDevice = userIdOnDevice;
        this.stepsJson = stepsJson;
        this.caloriesJson = caloriesJson;
        this.bpmsJson = bpmsJson;
        this.distanceJson = distanceJson;
    }

    /**
     * Writes model, CusID, start_time, brand, device_id and the steps, calories and bpms arrays
     * into one object; distanceJson, webstorageId and userIdOnDevice are not written. stepsJson,
     * caloriesJson and bpmsJson must be non-null, because each has toString called on it during
     * the method.
     */
    public String toJson(String CusID) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONArray jsonArray1 = new JSONArray();
        JSONArray jsonArray2 = new JSONArray();
        String[] rowsId = {
                "asusaccount",
                "brand",
                "model",
                "start_time",
                "device_id",
                "user_id_on_device",
                "steps",
                "calories",
                "bpms",
        };
        String[] rowsData = {
                webstorageId,
                brand,
                model,
                startTime,
                deviceId,
                userIdOnDevice,
                stepsJson.toString(),
                caloriesJson.toString(),
                bpmsJson.toString()
        };
        JSONObject stepsObject = new JSONObject();
        JSONObject caloriesObject = new JSONObject();
        JSONObject bpmsObject = new JSONObject();

        stepsObject.put("steps", stepsJson);
        stepsObject.put("time", startTime);
        jsonArray.put(stepsObject);

        caloriesObject.put("calories", caloriesJson);
        caloriesObject.put("time", startTime);
        jsonArray1.put(caloriesObject);

        bpmsObject.put("bpms", bpmsJson);
        bpmsObject.put("time", startTime);
        jsonArray2.put(bpmsObject);

        JSONObject dailyObject = new JSONObject();
        dailyObject.put("model", model);
        dailyObject.put("CusID", CusID);
        dailyObject.put("start_time", startTime);
        dailyObject.put("brand", brand);
        dailyObject.put("device_id", deviceId);
        // The series are nested as JSON arrays, not strings: steps [10, 20] appears as [10,20]
        // rather than "[10,20]".
        dailyObject.put("steps", stepsJson);
        dailyObject.put("calories", caloriesJson);
        dailyObject.put("bpms", bpmsJson);

        return dailyObject.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(label + "=>\n");
        builder.append("start time: ").append(startTime).append("\n");
        builder.append("model: ").append(model).append("\n");
        builder.append("brand: ").append(brand).append("\n");
        builder.append("device id: ").append(deviceId).append("\n");
        builder.append("webstorage id: ").append(webstorageId).append("\n");
        builder.append("user id on device: ").append(userIdOnDevice).append("\n");

        builder.append("steps: ").append(joinValues(stepsValues)).append("\n");
        builder.append("calories: ").append(joinValues(caloriesValues)).append("\n");
        builder.append("distance: ").append(joinValues(distanceValues)).append("\n");
        return builder.toString();
    }

    /**
     * Joins with a trailing separator. For example, {1.0, 2.5} gives "1.0, 2.5, " and an empty
     * array gives an empty string.
     */
    private String joinValues(double[] array) {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < array.length; i++)
            builder.append(array[i]).append(", ");
        return builder.toString();
    }
}
