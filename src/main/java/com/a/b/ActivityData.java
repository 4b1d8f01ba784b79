/*
 * Carries one activity session and turns it into a JSON string for upload: device identity,
 * totals, and two lists of samples. Callers fill the public fields directly or through the full
 * constructor. They must then assign both bpms and records before calling toJson, because that
 * method iterates each list. toJson nests each ActivityBpmSample as {time, hr} under the bpms key
 * and each ActivityStateRecord as {time, period, state} under the records key, keeping list order.
 */
package com.a.b;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityData {
    public String startTime;
    public String brand;
    public String model;
    public String deviceId;
    public String webstorageId;
    public String userIdOnDevice;

    /**
     * Left null by both constructors. toJson throws NullPointerException if this is still null, so
     * assign a list first; an empty list is accepted.
     */
    public LinkedList<ActivityBpmSample> bpms = null;

    /**
     * Same rule as bpms: it must be non-null before toJson, and an empty list produces an empty
     * records array.
     */
    public LinkedList<ActivityStateRecord> records = null;

    /**
     * toJson converts each numeric total with String.valueOf before writing it, so the JSON
     * carries strings, not numbers.
     */
    public int totalTime;
    public int steps;
    public float calories;
    public int effectiveTime;
    public int totalActivityTime;
    public float distance;

    /**
     * Relative service paths for uploading and querying activity data. They are public and not
     * final, so any caller can reassign them for every instance.
     */
    public static String uploadPath = "/tsdbase/data/activity";
    public static String queryPath = "/tsdbase/data/activity/q";

    public ActivityData() {
    }

    /**
     * Sets every scalar field but leaves bpms and records null, so both still have to be assigned
     * before toJson.
     */
    public ActivityData(String startTime, String brand, String model,
                        String deviceId, String webstorageId, String userIdOnDevice, int totalTime, int steps, float calories,
                        int effectiveTime, int totalActivityTime, float distance) {
        this.startTime = startTime;
        this.brand = brand;
        this.model = model;
        this.deviceId = deviceId;
        this.webstorageId = webstorageId;
        this.userIdOnDevice = userIdOnDevice;
        this.totalTime = totalTime;
        this.steps = steps;
        this.calories = calories;
        this.effectiveTime = effectiveTime;
        this.totalActivityTime = totalActivityTime;
        this.distance = distance;
    }

    /**
     * Builds the upload document from the scalar fields under snake_case keys, plus the caller's
     * CusID and the two sample lists as JSON arrays. webstorageId goes under the account key. Any
     * null string field is dropped by JSONObject.put instead of being written as null.
     */
    public String toJson(String CusID) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        String[] rowsId = {
                "asusaccount",
                "brand",
                "model",
                "start_time",
                "device_id",
                "user_id_on_device",
                "total_time",
                "steps",
                "calories",
                "effective_time",
                "total_activity_time",
                "distance"
        };
        String[] rowsData = {
                webstorageId,
                brand,
                model,
                startTime,
                deviceId,
                userIdOnDevice,
                String.valueOf(totalTime),
                String.valueOf(steps),
                String.valueOf(calories),
                String.valueOf(effectiveTime),
                String.valueOf(totalActivityTime),
                String.valueOf(distance)
        };

        JSONArray bpmsJson = new JSONArray();
        JSONObject bpmsObj = new JSONObject();
        // Each sample becomes {"time": ..., "hr": ...}. An empty list still produces a bpms key
        // holding an empty array rather than omitting it.
        for(ActivityBpmSample bpm : bpms) {
            JSONObject eachBpm = new JSONObject();
            eachBpm.put("time", bpm.time);
            eachBpm.put("hr", bpm.heartRate);

            bpmsJson.put(eachBpm);
        }

        JSONArray recordsJson = new JSONArray();
        JSONObject recordsObj = new JSONObject();
        // Each state record becomes {"time", "period", "state"}, with period and state stored as
        // JSON numbers.
        for(ActivityStateRecord r : records) {
            JSONObject eachRecord = new JSONObject();

            eachRecord.put("time", r.time);
            eachRecord.put("period", r.period);
            eachRecord.put("state", r.state);

            recordsJson.put(eachRecord);
        }

        JSONObject sleepJsonObject = new JSONObject();
        // Numbers are written as strings: for example, totalTime 3600 becomes "3600" and calories
        // 12.5f becomes "12.5".
        sleepJsonObject.put("total_time", String.valueOf(totalTime));
        sleepJsonObject.put("model", model);
        sleepJsonObject.put("CusID", CusID);
        sleepJsonObject.put("effective_time", String.valueOf(effectiveTime));
        sleepJsonObject.put("total_activity_time", String.valueOf(totalActivityTime));
        sleepJsonObject.put("calories", String.valueOf(calories));
        sleepJsonObject.put("start_time", startTime);
        sleepJsonObject.put("brand", brand);
        sleepJsonObject.put("device_id", deviceId);
        sleepJsonObject.put("steps", String.valueOf(steps));
        sleepJsonObject.put("user_id_on_device", userIdOnDevice);
        sleepJsonObject.put("asusaccount", webstorageId);
        sleepJsonObject.put("distance", String.valueOf(distance));
        sleepJsonObject.put("bpms", bpmsJson);
        sleepJsonObject.put("records", recordsJson);

        return sleepJsonObject.toString();
    }

    /**
     * Multi-line debug text. The two lists print through LinkedList.toString, which uses each
     * element's own toString, and show "null" when unset.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Activity=>");
        builder.append("start time: ").append(startTime).append("\n");
        builder.append("model: ").append(model).append("\n");
        builder.append("brand: ").append(brand).append("\n");
        builder.append("device id: ").append(deviceId).append("\n");
        builder.append("webstorage id: ").append(webstorageId).append("\n");
        builder.append("user id on device: ").append(userIdOnDevice).append("\n");
        builder.append("toal time: ").append(totalTime).append("\n");
        builder.append("steps: ").append(steps).append("\n");
        builder.append("calories: ").append(calories).append("\n");
        builder.append("Effective Time: ").append(effectiveTime).append("\n");
        builder.append("Total Activity time: ").append(totalActivityTime).append("\n");
        builder.append("Distance: ").append(distance).append("\n");
        builder.append("bpms:").append(bpms).append("\n");
        builder.append("Records: ").append(records).append("\n");
        return builder.toString();
    }
}
