/*
 * Turns one ExerciseReport into an ActivityData object and serializes it as JSON for a user. The
 * constructor copies the report's totals and formats the start time. It then builds one
 * aerobic-state record and one heart-rate sample per array index, each stamped one minute after
 * the previous one, and attaches both lists to the ActivityData. toJson returns an empty string
 * when the no-argument constructor was used or when serialization throws.
 */
package com.galvevik.dountapp.service.libs.records;

import com.a.b.ActivityBpmSample;
import com.a.b.ActivityData;
import com.a.b.ActivityStateRecord;
import com.galvevik.dountapp.service.libs.health.ExerciseReport;
import com.galvevik.dountapp.service.libs.health.PacketCodec;

import java.util.LinkedList;

import org.json.JSONException;

public class ActivityPayload
{
    private String date = "";
    private String manufacturer = "asus";
    private String model = "VivoWatch";
    private String note = "none";

    private int durationMinutes = 0;
    private int activeMinutes = 0;
    private int calories = 0;
    private int steps = 0;


    private LinkedList<ActivityBpmSample> stepEntries = new LinkedList<>();
    private LinkedList<ActivityStateRecord> intervalEntries = new LinkedList<>();
    private ActivityData activityData = null;



    public ActivityPayload(){}
    public ActivityPayload(long time, String mac, String name, ExerciseReport value)
    {
        date = PacketCodec.getInstance().formatTime(time);
        durationMinutes = value.getDurationMinutes();
        activeMinutes = value.getActiveMinutes();
        calories = value.getCalories();
        steps = value.getSteps();

        // The eleventh argument is the sum of duration and active minutes, so 30 and 12 give 42.
        // The last argument is a fixed 0.0.
        activityData = new ActivityData(date, manufacturer, model, name, mac,
                                        note, durationMinutes, steps, calories, activeMinutes, durationMinutes+activeMinutes,
                                        0.0f);

        // one entry per minute
        int[] states = value.getAerobicLevels();
        for(int i=0; i<states.length; i++)
        {
            // Index i is stamped i minutes after the start, so index 3 of a session starting at
            // 10:00:00 becomes 10:03:00.
            String timestamp = PacketCodec.getInstance().formatTime(i * 60 * 1000 + time);
            int state = states[i];
            // The length of 1 on each record matches the one-minute spacing of the stamps.
            intervalEntries.add(new ActivityStateRecord(timestamp,
                    1,
                    state));
        }

        int[] entries = value.getHeartRates();
        for(int i=0; i<entries.length; i++)
        {
            String timestamp = PacketCodec.getInstance().formatTime(i * 60 * 1000 + time);
            int state = entries[i];
            stepEntries.add(new ActivityBpmSample(timestamp, state));
        }
        activityData.records = intervalEntries;
        activityData.bpms = stepEntries;
    }

    public String toJson(String user) {
        String json = "";
        try
        {
            // activityData stays null only after the no-argument constructor, so that path yields
            // "".
            if (activityData != null)
                json = activityData.toJson(user);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
