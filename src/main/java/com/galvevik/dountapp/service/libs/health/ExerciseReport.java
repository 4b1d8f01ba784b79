/*
 * Builds a report of one day's timed exercise sessions from stored summary records. The
 * constructor scans summary records around the query time and passes each periodic-exercise record
 * to handleRecord. handleRecord calls back onPeriodicExercise, which adds an interval only if it
 * ends on the query day. loadHeartRates then attaches per-minute heart rates and aerobic levels to
 * each interval and selects the first one. selectInterval copies one interval into the
 * report-level fields that every getter reads, so the getters reflect whichever interval was
 * selected last.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ExerciseReport extends RecordHandler
{

    /**
     * One session. startHour and startMinute are the clock time within dayStart's day, and
     * duration is in minutes. heartRates and aerobicLevels grow together, with one entry for each
     * minute that had a stored reading.
     */
    class ExerciseInterval
    {
        public int startHour;
        public int startMinute;
        public int duration;
        public int activeMinutes;
        public int steps;
        public int calories;

        public long dayStart;
        public long startTime;
        public ArrayList<Integer> heartRates = new ArrayList<>();
        public ArrayList<Integer> aerobicLevels = new ArrayList<>();

        public ExerciseInterval()
        {

        }
    }

    /**
     * These fields hold the selected interval's figures. They keep their defaults when there is no
     * interval, because selectInterval then changes nothing.
     */
    int averageHr = 0;
    int duration = 0;
    int activeMinutes = 0;
    int steps = 0;
    int calories = 0;

    /**
     * Start of the selected interval in milliseconds after midnight, set by selectInterval.
     */
    private long intervalOffset = 0;

    String startText = "";
    String endText = "";
    String midText = "";
    ArrayList<Integer> heartRates = new ArrayList<>();
    ArrayList<ExerciseInterval> intervals = new ArrayList<>();
    ArrayList<Integer> aerobicLevels = new ArrayList<>();

    private Context context = null;

    /**
     * onPeriodicExercise keeps an interval only when the start of its end day equals this value,
     * so intervals are kept only if queryTime is itself the start of a day.
     */
    long day;
    private long intervalStart;
    public ExerciseReport(Context context, long queryTime, boolean newOnly)
    {
        super(context);

        this.context = context;

        day = queryTime;
        DataRecord[] records = store.getRecordsAround(queryTime, DataType.SUMMARY.ordinal());

        if (records != null)
        {
            for (DataRecord record : records)
            {
                // With newOnly set, records already marked uploaded are skipped.
                if (newOnly && record.isUploaded())
                    continue;

                byte[] chunk = PacketCodec.getInstance().fromHex(record.getData());

                // Only periodic-exercise summaries go on. handleRecord decodes the type again and
                // dispatches to onPeriodicExercise with the record's timestamp as a Calendar.
                if (PacketCodec.getInstance().getSummaryType(chunk) == SummaryType.SUM_PERIODIC_EXERCISE)
                {
                    handleRecord(record);
                }
            }

            loadHeartRates();
        }
    }

    /**
     * For each interval, gathers the stored exercise heart-rate records covering it and keeps the
     * highest value for each wall-clock minute. It then walks the session minute by minute,
     * appending each found value and its level. Minutes with no value are skipped, so the lists
     * can be shorter than duration + 1.
     */
    public void loadHeartRates()
    {
        for (ExerciseInterval I : intervals)
        {
            HashMap<String, Integer> tempHeartrateData = new LinkedHashMap<>();

            // 填tempHeartrateData：每分钟只保留最大的心跳值
            // 1. 获取运动对应时间段内存储的心跳条目
            long startTime = I.dayStart + I.startHour * 60 * 60 * 1000 + I.startMinute / 15 * 15 * 60 * 1000;
            // This is the exact start, while startTime is rounded down to a quarter hour: for a
            // start at 10:37, startTime is 10:30 and this value is 10:37.
            long halfHourBeforeStart = I.dayStart + I.startHour * 60 * 60 * 1000 + I.startMinute * 60 * 1000;
            // The search window ends 15 minutes after the session ends, so a 40-minute session
            // from 10:37 is searched from 10:30 to 11:32.
            long endTime = halfHourBeforeStart + I.duration * 60 * 1000 + 15 * 60 * 1000;
            DataRecord[] records = store.getRecordsBetween(startTime, endTime, DataType.EXERCISE_HR.ordinal());

            if (records != null) {
                for (DataRecord record : records) {
                    long stamp = record.getTimestamp();  // record时间戳记录的是一刻钟的心跳数据，这里根据索引确定具体时间
                    byte[] chunk = PacketCodec.getInstance().fromHex(record.getData());

                    HeartRateFrame frame = new HeartRateFrame(chunk);
                    for (int i = 0; i < 15; ++i) {
                        int value = frame.getValueAt((byte)i);
                        long currentMinute = stamp + i * 60 * 1000;
                        // Truncating to the whole minute makes these keys match the ones built in
                        // the loop below, which steps from a whole-minute start.
                        currentMinute = currentMinute - currentMinute % (60 * 1000);

                        String key = PacketCodec.getInstance().formatTime(currentMinute);
                        // When records overlap on a minute, the larger value is kept.
                        if (tempHeartrateData.get(key) != null) {
                            int integer = tempHeartrateData.get(key);
                            value = (value > integer ? value : integer);
                        }
                        tempHeartrateData.put(key, value);
                    }
                }

                // The loop is inclusive, so a 40-minute session looks up 41 minutes, from the
                // start through the end.
                for (int i = 0; i <= I.duration; ++i) {
                    long currentMinute = halfHourBeforeStart + i * 60 * 1000;
                    String key = PacketCodec.getInstance().formatTime(currentMinute);
                    Integer value = tempHeartrateData.get(key);
                    if (value != null) {
                        I.heartRates.add(value);
                        int level = aerobicLevelFor(value).ordinal();
                        I.aerobicLevels.add(level);
                    }
                }
            }
        }

        // Shows the first interval. With no intervals this has no effect.
        selectInterval(0);
    }

    public int getIntervalCount()
    {
        return intervals.size();
    }

    /**
     * An index at or past the count is ignored. A negative index makes intervals.get throw.
     */
    public void selectInterval(int idx)
    {
        if (idx < intervals.size())
        {
            ExerciseInterval ei = intervals.get(idx);

            duration = ei.duration;
            activeMinutes = ei.activeMinutes;
            steps = ei.steps;
            calories = ei.calories;
            // The report shares these lists with the interval; they are not copied.
            heartRates = ei.heartRates;
            aerobicLevels = ei.aerobicLevels;

            int c = 0;
            int t = 0;
            // Zero readings are left out of the average: 0, 80 and 100 give 180 / 2 = 90.
            for (int hr : heartRates) {
                if(hr!=0) {
                    t += hr;
                    ++c;
                }
            }

            averageHr = 0;
            if (c!=0) averageHr = t/c;

            // Labels come from minutes after midnight. A start at 10:37 lasting 40 minutes gives s
            // = 637 and e = 677, so the labels are 10:37 am, 11:17 am and a midpoint of 657, which
            // is 10:57 am.
            int s = ei.startHour * 60 + ei.startMinute;
            startText = formatClock(s);
            intervalOffset = s * 60 * 1000;
            int e = (int)(s + ei.duration);
            endText = formatClock(e);
            midText = formatClock(s + (int)((e-s)/2));

            intervalStart = ei.startTime;
        }
    }

    @Override
    public void onPeriodicExercise(ExerciseSummaryFrame frame, Calendar c)
    {
        ExerciseInterval et = new ExerciseInterval();

        // The header getters are read shifted: byte 2 holds the year, the low nibble of byte 1 the
        // month, byte 3 the day, byte 4 the hour and byte 5 the minute.
        int year = frame.getYear();
        int month = frame.getVersion();
        int day = frame.getMonth();
        int hour = frame.getDay();
        int minute = frame.getHour();

        et.startHour = frame.getDay();
        et.startMinute = frame.getHour();

        et.duration = frame.getExerciseDuration();
        et.activeMinutes = frame.getExerciseHeartRate();
        et.steps = frame.getExerciseSteps();
        et.calories = frame.getExerciseCalories();

        // Calendar months are zero-based, hence month - 1.
        et.dayStart = dayStartMillis(year, month - 1, day);
        et.startTime = et.dayStart + (60 * hour + minute) * 60 * 1000;
        int end = 60 * hour + minute;
        end += et.duration;
        // The end day decides membership. A session from 23:30 lasting 45 minutes ends the next
        // day, so it is kept only in the next day's report.
        long z = et.dayStart + end * 60 * 1000;
        Calendar end_c = Calendar.getInstance();
        end_c.clear();
        end_c.setTimeInMillis(z);

        if (dayStartMillis(end_c) == this.day) {
            intervals.add(et);
        }
    }

    /**
     * Maximum heart rate is 205 minus half the user's age. For age 40 the maximum is 185, so 150
     * gives AEROBATIC_NO (over 148), 120 gives AEROBATIC_YES (over 111) and 100 gives
     * AEROBATIC_NORMAL.
     */
    private AerobaticLevel aerobicLevelFor(int heartrate)
    {
        UserPreferences prefs = new UserPreferences(context);
        float age = prefs.getUserAge();
        float maxHr = 205f - (age / 2f);

        if (heartrate > maxHr * 0.8)
            return AerobaticLevel.AEROBATIC_NO;
        else if (heartrate > maxHr * 0.6)
            return AerobaticLevel.AEROBATIC_YES;

        return AerobaticLevel.AEROBATIC_NORMAL;
    }

    public String getDurationText()
    {
        int d = duration / 60;
        int m = (duration % 60);
        // Both numbers are space-padded to width 2: 95 minutes gives " 1h 35m".
        return String.format("%2dh %2dm", d, m);
    }
    public int getDurationMinutes()
    {
        return duration;
    }

    public int getActiveMinutes()
    {
        return activeMinutes;
    }

    public int getActivePercent()
    {
        // The division is floating point, so a zero duration gives Infinity or NaN, which the int
        // cast turns into Integer.MAX_VALUE or 0. For example, 30 active minutes of 40 gives 75.
        return (int)(activeMinutes * 100.0 / duration);
    }

    public String getStepsText()
    {
        return String.format("%d", steps);
    }
    public String getCaloriesText()
    {
        return String.format("%d", calories) + "Kcal";
    }

    public int getCalories() { return calories; }

    public int getSteps()
    {
        return steps;
    }

    public int getAverageHr()
    {
        return averageHr;
    }

    public int[] getHeartRates()
    {
        int[] vals = new int[heartRates.size()];
        for (int k=0;k<vals.length;k++)
        {
            vals[k] = heartRates.get(k);
        }

        return vals;
    }

    public int[] getAerobicLevels()
    {
        int[] vals = new int[aerobicLevels.size()];
        for (int k=0;k<vals.length;k++)
        {
            vals[k] = aerobicLevels.get(k);
        }

        return vals;
    }

    public String getStartText()
    {
        return startText;
    }

    public String getMidText()
    {
        return midText;
    }

    public String getEndText()
    {
        return endText;
    }

    /**
     * Epoch milliseconds of the selected interval's start, or 0 before any interval is selected.
     */
    public long getStartTime()
    {
        return intervalStart;
    }
}
