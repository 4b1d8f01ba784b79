/*
 * Builds the HRV upload JSON for one day from the quarter-hour series of a DailyStats. The
 * constructor formats the start time and opens UserPreferences. It then passes three JSON arrays
 * to HrvReport.createHrvJson, each holding only the slots that are nonzero and later than the
 * stored last HRV download time. toJson hands back that prebuilt string, or "" when the report is
 * missing or the string is empty.
 */
package com.galvevik.dountapp.service.libs.records;

import android.content.Context;

import com.a.b.HrvReport;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.health.DailyStats;
import com.galvevik.dountapp.service.libs.health.PacketCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HrvPayload
{
    private HrvReport report = null;
    private String date = "";
    private String json = "";
    private UserPreferences dataStore = null;


    public HrvPayload(){}


    public HrvPayload(String address, String user, long time, DailyStats value, Context factory)
    {
        this.date = PacketCodec.getInstance().formatTime(time);
        this.report = new HrvReport();
        // Must be set before the toJsonArray calls below, because each call reads the last
        // download time from it.
        this.dataStore = new UserPreferences(factory);
        // The stress, HRV and heart-rate series become score, rmssd and sdnn.
        this.json = HrvReport.createHrvJson(address, user, this.date,
                                        this.toJsonArray(value.getQuarterStress(), time, "score"),
                                        this.toJsonArray(value.getQuarterHrv(), time, "rmssd"),
                                        this.toJsonArray(value.getQuarterHeartRates(), time, "sdnn"));
    }


    // skips empty slots and slots not newer than the last HRV download
    private JSONArray toJsonArray(double[] values, long time, String valueName)
    {
        JSONArray result = new JSONArray();
        // Read once per call, so every slot of one series is compared against the same cutoff.
        long lastDownload = this.dataStore.getLastDownloadHrvTime();
        for(int i=0; i<values.length; i++)
        {
            try
            {
                if (values[i] == 0)
                    continue;

                // Slot i lies i quarter hours after time, so slot 4 of a day starting at 00:00:00
                // is 01:00:00.
                long millis = i * 15 * 60 * 1000 + time;
                // The test is >=, so a slot exactly at the last download time is dropped too.
                if (lastDownload >= millis)
                    continue;

                String stamp = PacketCodec.getInstance().formatTime(millis);

                JSONObject item = new JSONObject();
                item.put("time", stamp);
                item.put(valueName, values[i]);
                result.put(item);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }



    public String toJson() {
        String json = "";
        try
        {
            // The no-argument constructor leaves report null, so toJson on such an object returns
            // "".
            if (this.report == null || this.json.equals(""))
                json = "";
            else
                json = this.json;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
