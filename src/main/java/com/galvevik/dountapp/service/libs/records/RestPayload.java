/*
 * Wraps one score into a SleepHqRecord stamped with the formatted time, and serializes it as JSON
 * for a user; toJson returns "" if serialization throws. The constructor is protected, so only
 * code in this package or a subclass can create one.
 */
package com.galvevik.dountapp.service.libs.records;

import com.a.b.SleepHqRecord;
import com.galvevik.dountapp.service.libs.health.PacketCodec;

import org.json.JSONException;

public class RestPayload
{
    private SleepHqRecord record = null;


    protected RestPayload(long millis, int score, String place, String mac)
    {
        String timestamp = PacketCodec.getInstance().formatTime(millis);
        record = new SleepHqRecord(timestamp, "asus", "VivoWatch", mac, place, "none", score);
    }


    public String toJson(String user) {
        String json = "";
        try
        {
            if (record != null)
                json = record.toJson(user);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
