/*
 * Represents one sleep session and serialises it to JSON for upload. Its state is private and
 * reached through setters and getters, and the full constructor routes every scalar through those
 * setters. The two sample lists must be supplied with setStates and setBpms before toJson, which
 * walks both. toJson nests each SleepBpmSample as {time, hr} and each SleepStateRecord as {time,
 * period, state}, in list order, under the bpms and records keys.
 */
package com.a.b;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepData {

    private String startTime;
    private String brand;
    private String model;
    private String deviceId;
    private String webstorageId;
    private String userIdOnDevice;

    /**
     * Durations and counts. toJson writes all of them as strings except soberTime, which stays a
     * JSON number.
     */
    private int totalTime;
    private int lightSleepTime;
    private int deepSleepTime;
    private int soberTime;
    private int wakeUpCount;
    private int tossCount;

    /**
     * Both lists are null until setStates and setBpms are called. toJson throws
     * NullPointerException while either is null, but an empty list is accepted and produces an
     * empty array.
     */
    private LinkedList<SleepStateRecord> states = null;
    private LinkedList<SleepBpmSample> bpms = null;

    private static String sleepUploadPath = "/tsdbase/data/sleep";
    private static String sleepQueryPath = "/tsdbase/data/sleep/q";

    public SleepData() {
    }

    /**
     * Assigns every scalar through its setter and leaves states and bpms null.
     */
    public SleepData(String startTime, String brand, String model,
                     String deviceId, String webstorageId, String userIdOnDevice,
                     int totalTime, int lightSleepTime, int deepSleepTime,
                     int soberTime, int wakeUpCount, int tossCount) {
        this.setStartTime(startTime);
        this.setBrand(brand);
        this.setModel(model);
        this.setDeviceId(deviceId);
        this.setWebstorageId(webstorageId);
        this.setUserIdOnDevice(userIdOnDevice);
        this.setTotalTime(totalTime);
        this.setLightSleepTime(lightSleepTime);
        this.setDeepSleepTime(deepSleepTime);
        this.setSoberTime(soberTime);
        this.setWakeUpCount(wakeUpCount);
        this.setTossCount(tossCount);
    }

    /**
     * Builds one flat object of identity and duration fields plus the caller's CusID, then adds
     * the bpms and records arrays. webstorageId is not written. A null string field is dropped by
     * JSONObject.put rather than written as null.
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
                "light_sleep_time",
                "deep_sleep_time",
                "sober_time",
                "wake_up_count",
                "toss_count"
        };
        String[] rowsData = {
                webstorageId,
                brand,
                model,
                startTime,
                deviceId,
                userIdOnDevice,
                String.valueOf(totalTime),
                String.valueOf(lightSleepTime),
                String.valueOf(deepSleepTime),
                String.valueOf(soberTime),
                String.valueOf(wakeUpCount),
                String.valueOf(tossCount)
        };

        JSONArray bpmsJson = new JSONArray();
        JSONObject bpmsObj = new JSONObject();
        // bpms is walked before states, so when both are null the NullPointerException comes from
        // this loop.
        for(SleepBpmSample bpm : bpms) {
            JSONObject eachBpm = new JSONObject();
            eachBpm.put("time", bpm.time);
            eachBpm.put("hr", bpm.heartRate);

            bpmsJson.put(eachBpm);
        }

        JSONArray recordsJson = new JSONArray();
        JSONObject recordsObj = new JSONObject();
        // Reads each record through its getters, because SleepStateRecord keeps its fields
        // private.
        for(SleepStateRecord r : states) {
            JSONObject eachRecord = new JSONObject();

            eachRecord.put("time", r.getTime());
            eachRecord.put("period", r.getPeriod());
            eachRecord.put("state", r.getState());

            recordsJson.put(eachRecord);
        }

        JSONObject sleepJsonObject = new JSONObject();
        sleepJsonObject.put("total_time", String.valueOf(totalTime));
        sleepJsonObject.put("model", model);
        sleepJsonObject.put("CusID", CusID);
        sleepJsonObject.put("light_sleep_time", String.valueOf(lightSleepTime));
        sleepJsonObject.put("deep_sleep_time", String.valueOf(deepSleepTime));
        sleepJsonObject.put("user_id_on_device", userIdOnDevice);
        sleepJsonObject.put("start_time", startTime);
        // soberTime is put as an int while the neighbouring counts go through String.valueOf. For
        // example, sober time 120 is written as 120, but toss count 3 is written as "3".
        sleepJsonObject.put("sober_time", soberTime);
        sleepJsonObject.put("brand", brand);
        sleepJsonObject.put("device_id", deviceId);
        sleepJsonObject.put("wake_up_count", String.valueOf(wakeUpCount));
        sleepJsonObject.put("toss_count", String.valueOf(tossCount));
        sleepJsonObject.put("bpms", bpmsJson);
        sleepJsonObject.put("records", recordsJson);

        return sleepJsonObject.toString();
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setWebstorageId(String webstorageId) {
        this.webstorageId = webstorageId;
    }

    public void setUserIdOnDevice(String userIdOnDevice) {
        this.userIdOnDevice = userIdOnDevice;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setLightSleepTime(int lightSleepTime) {
        this.lightSleepTime = lightSleepTime;
    }

    public void setDeepSleepTime(int deepSleepTime) {
        this.deepSleepTime = deepSleepTime;
    }

    public void setSoberTime(int soberTime) {
        this.soberTime = soberTime;
    }

    public void setWakeUpCount(int wakeUpCount) {
        this.wakeUpCount = wakeUpCount;
    }

    public void setTossCount(int tossCount) {
        this.tossCount = tossCount;
    }

    /**
     * Keeps a reference to the caller's list, so changes the caller makes to it afterwards show up
     * in the next toJson or toString.
     */
    public void setStates(LinkedList<SleepStateRecord> states) {
        this.states = states;
    }

    /**
     * Keeps a reference to the caller's list, so it must be non-null before toJson runs.
     */
    public void setBpms(LinkedList<SleepBpmSample> bpms) {
        this.bpms = bpms;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getLightSleepTime() {
        return lightSleepTime;
    }

    public int getDeepSleepTime() {
        return deepSleepTime;
    }

    public int getTossCount() {
        return tossCount;
    }

    /**
     * Returns the internal list itself, so a caller that modifies it changes this object's state.
     */
    public LinkedList<SleepStateRecord> getStates() {
        return states;
    }

    public LinkedList<SleepBpmSample> getBpms() {
        return bpms;
    }

    /**
     * Multi-line debug text that includes the state records but not the heart-rate samples.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Sleep=>");
        builder.append("start time: ").append(startTime).append("\n");
        builder.append("model: ").append(model).append("\n");
        builder.append("brand: ").append(brand).append("\n");
        builder.append("device id: ").append(deviceId).append("\n");
        builder.append("webstorage id: ").append(webstorageId).append("\n");
        builder.append("user id on device: ").append(userIdOnDevice).append("\n");
        builder.append("toal time: ").append(totalTime).append("\n");
        builder.append("light sleep time: ").append(lightSleepTime).append("\n");
        builder.append("deep sleep time: ").append(deepSleepTime).append("\n");
        builder.append("sober time: ").append(soberTime).append("\n");
        builder.append("wake up count: ").append(wakeUpCount).append("\n");
        builder.append("toss count: ").append(tossCount).append("\n");
        builder.append("records: ").append(states).append("\n");
        return builder.toString();
    }
}
