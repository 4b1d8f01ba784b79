/*
 * Converts a SleepHistory session into SleepData JSON. The constructor fills the summary values
 * from the session. It then builds one stage record per stage and one heart-rate sample per index,
 * each 15 minutes after the previous one. Both lists are attached through setStates and setBpms.
 * toJson returns an empty string when serialization throws.
 */
package com.galvevik.dountapp.service.libs.records;

import com.a.b.SleepBpmSample;
import com.a.b.SleepData;
import com.a.b.SleepStateRecord;
import com.galvevik.dountapp.service.libs.health.PacketCodec;
import com.galvevik.dountapp.service.libs.health.SleepHistory;

import java.util.LinkedList;

import org.json.JSONException;

public class SleepPayload
{
    private SleepData sleepData = null;
    private String date = "";
    private String manufacturer = "asus";
    private String model = "VivoWatch";
    private String note = "none";

    private int totalSteps = 0;
    private int totalCalories = 0;
    private int totalDistance = 0;
    private int activeTime = 0;
    private int averageRate = 0;
    private int peakRate = 0;

    private LinkedList<SleepStateRecord> intervals = new LinkedList<>();
    private LinkedList<SleepBpmSample> samples = new LinkedList<>();

    public SleepPayload(long sessitonTime, String mac, String name, SleepHistory session)
    {
        date = PacketCodec.getInstance().formatTime(sessitonTime);

        // Duration minutes fills both totalSteps and totalCalories, total minutes fills
        // totalDistance and quality fills averageRate. activeTime and peakRate stay 0.
        totalSteps = session.getDurationMinutes();
        totalCalories = session.getDurationMinutes();
        totalDistance = session.getTotalMinutes();
        averageRate = session.getQuality();

        // The arguments follow the field order shown, so the quality value is passed last.
        sleepData = new SleepData(date, manufacturer, model, name, mac, note,
                                totalSteps, totalCalories, totalDistance, activeTime,
                                peakRate,averageRate);

        // one entry per 15-minute slot
        int[] states = session.getStages();
        for(int i=0; i<states.length; i++)
        {
            // Index 2 of a session starting at 23:00:00 is stamped 23:30:00.
            String timestamp = PacketCodec.getInstance().formatTime(i * 15 * 60 * 1000 + sessitonTime);
            int state = states[i];
            // The length of 15 on each record matches the quarter-hour spacing.
            intervals.add(new SleepStateRecord(timestamp,
                                                15,
                                                state));
        }

        int[] entries = session.getHeartRates();
        for(int i=0; i<entries.length; i++)
        {
            String timestamp = PacketCodec.getInstance().formatTime(i * 15 * 60 * 1000 + sessitonTime);
            int state = entries[i];
            samples.add(new SleepBpmSample(timestamp, state));
        }
        // Attached only after both loops have finished, so the lists are complete when toJson
        // reads them.
        sleepData.setStates(intervals);
        sleepData.setBpms(samples);
    }


    public String toJson(String user) {
        String json = "";
        try
        {
            if (sleepData != null)
                json = sleepData.toJson(user);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
