/*
 * Holds one stored row of device data: the timestamp in milliseconds, a numeric type, the frame as
 * a hex string and an upload flag. DatabaseHelper writes and reads these fields. The no-argument
 * constructor yields 0, 0, "" and false, which partial reads such as getRecordsForDay leave in
 * place.
 */
package com.galvevik.dountapp.service.libs.health;

/**
 * 存在本地数据库DB操作
 */

public class DataRecord {
    private long timestamp;
    /**
     * RecordParser stores the DataType ordinal here, so rows from one frame kind share a value.
     */
    private int type;
    /**
     * Hex text of the raw frame bytes, produced by PacketCodec.toHex and turned back into bytes
     * with fromHex.
     */
    private String data;
    private boolean uploaded;

    public DataRecord(long _timestamp, int _type, String _data, boolean _uploaded) {
        timestamp = _timestamp;
        type = _type;
        data = _data;
        uploaded = _uploaded;
    }

    public DataRecord() {
        timestamp = 0;
        type = 0;
        data = "";
        uploaded = false;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long _timestamp) {
        timestamp = _timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int _type) {
        type = _type;
    }

    public String getData() {
        return data;
    }

    public void setData(String _data) {
        data = _data;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean _uploaded) {
        uploaded = _uploaded;
    }
}
