/*
 * Holds one sleep-quality value for a device, stamped with a record time, and turns it into a flat
 * JSON object for upload. The constructor's first argument is stored as recordTime and written
 * under record_time. There are no nested lists, so toJson needs only the caller's CusID on top of
 * the fields.
 */
package com.a.b;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepHqRecord {
    public String recordTime;
    public String brand;
    public String model;
    public String deviceId;
    public String webstorageId;
    public String userIdOnDevice;
    /**
     * Written to JSON as a string through String.valueOf: for example, 0.75f becomes "0.75".
     */
    public float hqValue;

    public SleepHqRecord() {
    }

    /**
     * The parameter named startTime is stored in recordTime.
     */
    public SleepHqRecord(String startTime, String brand, String model,
                        String deviceId, String webstorageId, String userIdOnDevice, float hqValue) {
        this.recordTime = startTime;
        this.brand = brand;
        this.model = model;
        this.deviceId = deviceId;
        this.webstorageId = webstorageId;
        this.userIdOnDevice = userIdOnDevice;
        this.hqValue = hqValue;
    }

    /**
     * Writes CusID, brand, device_id, hq_value, model, record_time and user_id_on_device.
     * webstorageId is left out of the JSON and appears only in toString. Null string fields are
     * dropped by JSONObject.put.
     */
    public String toJson(String CusID) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        String[] rowsId = {
                "asusaccount",
                "brand",
                "model",
                "record_time",
                "device_id",
                "user_id_on_device",
                "hq_value"
        };
        String[] rowsData = {
                webstorageId,
                brand,
                model,
                recordTime,
                deviceId,
                userIdOnDevice,
                String.valueOf(hqValue)
        };

        JSONObject hqJsonObject = new JSONObject();
        hqJsonObject.put("CusID", CusID);
        hqJsonObject.put("brand", brand);
        hqJsonObject.put("device_id", deviceId);
        hqJsonObject.put("hq_value", String.valueOf(hqValue));
        hqJsonObject.put("model", model);
        hqJsonObject.put("record_time", recordTime);
        hqJsonObject.put("user_id_on_device", userIdOnDevice);

        return hqJsonObject.toString();
    }

    /**
     * Multi-line debug text that, unlike toJson, includes webstorageId.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Sleep=>");
        builder.append("record time: ").append(recordTime).append("\n");
        builder.append("model: ").append(model).append("\n");
        builder.append("brand: ").append(brand).append("\n");
        builder.append("device id: ").append(deviceId).append("\n");
        builder.append("webstorage id: ").append(webstorageId).append("\n");
        builder.append("user id on device: ").append(userIdOnDevice).append("\n");
        builder.append("hq value: ").append(hqValue).append("\n");
        return builder.toString();
    }
}
