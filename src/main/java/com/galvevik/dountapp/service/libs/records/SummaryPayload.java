/*
 * Builds DailyInfo JSON for one day from a DailyStats. Step and calorie series are copied into
 * 97-slot arrays with the day's maxima at index 96. Each series becomes a JSON array of time and
 * value objects, with slot i stamped i quarter hours after the start. The active-minutes series is
 * sent under the key "hr" and the fourth array is empty. toJson returns "" when no payload exists
 * or serialization throws.
 */
package com.galvevik.dountapp.service.libs.records;

import com.a.b.DailyInfo;
import com.galvevik.dountapp.service.libs.health.DailyStats;
import com.galvevik.dountapp.service.libs.health.PacketCodec;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryPayload
{
    private String date = "";
    private String manufacturer = "asus";
    private String model = "VivoWatch";
    private String note = "none";

    private HashMap<String, Double> stepValues = new HashMap<>();
    private HashMap<String, Double> calorieValues = new HashMap<>();
    private HashMap<String, Double> hrValues = new HashMap<>();
    private DailyInfo payload = null;


    public SummaryPayload(){}


    public SummaryPayload(long time, String mac, String name, DailyStats value)
    {
        date = PacketCodec.getInstance().formatTime(time);

        // 96 quarter-hour slots plus one daily total at index 96
        double[] stepsList = new double[97];
        double[] caloriesList = new double[97];
        // A series shorter than 96 leaves the remaining slots at 0; arraycopy throws for a source
        // longer than 97.
        System.arraycopy(value.getQuarterSteps(), 0, stepsList, 0, value.getQuarterSteps().length);
        // Slot 96 takes getMaxSteps(). RecordEncoder.saveSteps uses index 96 as a floor for
        // the daily step total.
        stepsList[96] = value.getMaxSteps();

        System.arraycopy(value.getQuarterCalories(), 0, caloriesList, 0, value.getQuarterCalories().length);
        caloriesList[96] = value.getMaxCalories();

        payload = new DailyInfo(date, manufacturer, model, name, mac, note,
                this.toJsonArray(stepsList, time, "steps"),
                this.toJsonArray(caloriesList, time, "calories"),
                this.toJsonArray(value.getQuarterActiveMinutes(), time, "hr"),
                new JSONArray());
    }

    private JSONArray toJsonArray(double[] states, long time, String name)
    {
        JSONArray li = new JSONArray();

        for(int i=0; i<states.length; i++)
        {
            // Index 96 is stamped 96 × 15 minutes, a full day, after time.
            long t = i * 15 * 60 * 1000 + time;
            try
            {
                String info = PacketCodec.getInstance().formatTime(t);

                JSONObject obj = new JSONObject();
                obj.put("time", info);
                // Zero values are kept, unlike HrvPayload, which drops them.
                obj.put(name, states[i]);
                li.put(obj);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return li;
    }
    public String toJson(String user) {
        String json = "";
        try
        {
            // payload stays null only after the no-argument constructor.
            if (payload != null)
                json = payload.toJson(user);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

}
