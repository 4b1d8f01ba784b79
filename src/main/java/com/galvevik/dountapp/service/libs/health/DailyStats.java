/*
 * Builds one day's activity and heart-rate picture from stored device records. The constructor
 * pulls that day's ACTIVITY and HRV hex strings and its SUMMARY records from the store and passes
 * them to the inherited handlers; the overridden callbacks then record running totals and per-slot
 * entries keyed by formatted time. aggregateQuarterHours walks 96 fixed quarter-hour slots to
 * build aligned quarter lists and 24 hourly sums, which the getters copy into arrays. Aggregation
 * runs only from the data-loading constructor, so an instance made with the no-argument
 * constructor returns empty arrays and zero totals.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DailyStats extends RecordHandler {
    private int latestSteps;
    private int latestCalories;
    private int midnightSteps;
    private int midnightCalories;
    /**
     * Set to the day's start millis, not the frame's own time, by every summary callback; it stays
     * 0 when no summary frame arrives.
     */
    private long xtime;
    private ArrayList<Double> hourlySteps = new ArrayList();
    private ArrayList<Double> hourlyCalories = new ArrayList();
    /**
     * Running sums per formatDay(index) key across all activity frames that share that key.
     */
    private HashMap<String, ActivityEntry> dailyActivity = new HashMap();
    private ArrayList<Double> quarterCalories = new ArrayList();
    private ArrayList<Double> quarterSteps = new ArrayList();
    private ArrayList<Double> quarterActiveMinutes = new ArrayList();
    private ArrayList<Integer> quarterHeartRates = new ArrayList();
    private ArrayList<Integer> quarterHrv = new ArrayList();
    private ArrayList<Integer> quarterStress = new ArrayList();
    private ArrayList<Integer> hourlyHeartRates = new ArrayList();
    private ArrayList<Integer> hourlyHrv = new ArrayList();
    private ArrayList<Integer> hourlyStress = new ArrayList();
    /**
     * Keyed by formatTime(hour, minute); a later frame with the same key replaces the earlier
     * entry.
     */
    private HashMap<String, HrvEntry> quarterHrvEntries = new HashMap();
    private HashMap<String, ActivityEntry> quarterActivity = new HashMap();
    private long dayMillis;

    class HrvEntry {
        public int hrvRate = 0;
        public int heartRate = 0;
        public int stress = 0;
    }

    class ActivityEntry {
        public double calories = 0.0d;
        public double steps = 0.0d;
        public double activeMinutes = 0.0d;
    }

    public DailyStats() {
    }

    /**
     * For ACTIVITY and HRV the onlyNew flag goes to the store query, while SUMMARY records are
     * filtered here by isUploaded.
     */
    public DailyStats(Context context, long dayMillis, boolean onlyNew) {
        super(context);
        this.dayMillis = dayMillis;
        String[] activityHex = store.getDataForDayAndType(dayMillis, DataType.ACTIVITY.ordinal(), onlyNew);
        if (activityHex != null) {
            for (String hex : activityHex) {
                handleHex(hex);
            }
        }
        String[] hrvHex = store.getDataForDayAndType(dayMillis, DataType.HRV.ordinal(), onlyNew);
        if (hrvHex != null) {
            for (String hex2 : hrvHex) {
                handleHex(hex2);
            }
        }
        DataRecord[] records = store.getRecordsForDayAndType(dayMillis, DataType.SUMMARY.ordinal());
        if (records != null) {
            for (DataRecord r : records) {
                if (!onlyNew || !r.isUploaded()) {
                    handleRecord(r);
                }
            }
        }
        // Must run after every record has been handled, because it reads the quarter maps exactly
        // once.
        aggregateQuarterHours();
    }

    @Override
    public void onSummaryActivity(SummaryActivityFrame frame, Calendar calendar) {
        int stepValue = frame.getTotalValue();
        int calorieValue = frame.getEnergy();
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, so the midnight values are taken
        // only from a summary stamped exactly 00:00.
        if (hour == 0 && minute == 0) {
            this.midnightSteps = stepValue;
            this.midnightCalories = calorieValue;
        }
        // Each call overwrites these, so the last summary frame delivered wins.
        this.latestSteps = stepValue;
        this.latestCalories = calorieValue;
        this.xtime = this.dayMillis;
    }

    @Override
    public void onActivity(ActivityFrame frame) {
        int tmDay = frame.getIndex();
        int tmHalfHour = frame.getOffset();
        int ss = frame.getSteps();
        int cl = frame.getCalories();
        int hr = frame.getHeartRate();
        String aKey = formatDay(tmDay);
        // Daily totals accumulate while the quarter entry is replaced: two frames for the same
        // slot with 100 steps each give 200 daily steps but 100 in that slot.
        ActivityEntry s = this.dailyActivity.get(aKey);
        if (s != null) {
            s.steps += (double) ss;
            s.calories += (double) cl;
        } else {
            ActivityEntry s2 = new ActivityEntry();
            s2.steps += (double) ss;
            s2.calories += (double) cl;
            this.dailyActivity.put(aKey, s2);
        }
        ActivityEntry x = new ActivityEntry();
        x.steps = (double) ss;
        x.calories = (double) cl;
        x.activeMinutes = (double) hr;
        String hkey = formatTime(tmDay, tmHalfHour);
        this.quarterActivity.put(hkey, x);
    }

    @Override
    public void onHrv(HrvFrame frame) {
        int tmDay = frame.getHour();
        int tmHalfHour = frame.getMinute();
        int hr = frame.getHeartRate();
        int hrv = frame.getStress();
        int stress = frame.getCount();
        HrvEntry s2 = new HrvEntry();
        s2.heartRate = hr;
        s2.hrvRate = hrv;
        s2.stress = stress;
        // A repeated key keeps only the newest HRV frame.
        this.quarterHrvEntries.put(formatTime(tmDay, tmHalfHour), s2);
    }

    private void aggregateQuarterHours() {
        this.hourlySteps.clear();
        this.hourlyCalories.clear();
        this.hourlyHeartRates.clear();
        this.hourlyHrv.clear();
        this.hourlyStress.clear();
        int allSteps = 0;
        int allCalories = 0;
        // The slots run 00:00, 00:15, … 23:45, so slot index = hour × 4 + quarter, e.g. 13:30 is
        // 13 × 4 + 2 = 54. A missing slot adds zeros so each quarter list grows by exactly 96
        // entries and indices stay aligned across lists.
        for (int i = 0; i < 24; i++) {
            double hourSteps = 0.0d;
            double hourCalories = 0.0d;
            double hourStress = 0.0d;
            double hourHrv = 0.0d;
            double hourHr = 0.0d;
            for (int j = 0; j < 4; j++) {
                String key = formatTime(i, j * 15);
                ActivityEntry s = this.quarterActivity.get(key);
                if (s != null) {
                    this.quarterCalories.add(Double.valueOf(s.calories));
                    this.quarterSteps.add(Double.valueOf(s.steps));
                    this.quarterActiveMinutes.add(Double.valueOf(s.activeMinutes));
                    hourSteps += s.steps;
                    hourCalories += s.calories;
                } else {
                    this.quarterCalories.add(Double.valueOf(0.0d));
                    this.quarterSteps.add(Double.valueOf(0.0d));
                    this.quarterActiveMinutes.add(Double.valueOf(0.0d));
                }
                HrvEntry h = this.quarterHrvEntries.get(key);
                if (h != null) {
                    this.quarterHeartRates.add(Integer.valueOf(h.heartRate));
                    this.quarterHrv.add(Integer.valueOf(h.hrvRate));
                    this.quarterStress.add(Integer.valueOf(h.stress));
                    // Heart rate, HRV and stress are summed over the four quarters rather than
                    // averaged, e.g. 60, 62, 0, 0 gives an hourly value of 122.
                    hourStress += (double) h.stress;
                    hourHrv += (double) h.hrvRate;
                    hourHr += (double) h.heartRate;
                } else {
                    this.quarterHeartRates.add(Integer.valueOf(0));
                    this.quarterHrv.add(Integer.valueOf(0));
                    this.quarterStress.add(Integer.valueOf(0));
                }
            }
            this.hourlySteps.add(Double.valueOf(hourSteps));
            this.hourlyCalories.add(Double.valueOf(hourCalories));
            this.hourlyHeartRates.add(Integer.valueOf((int) hourHr));
            this.hourlyHrv.add(Integer.valueOf((int) hourHrv));
            this.hourlyStress.add(Integer.valueOf((int) hourStress));
            allCalories = (int) (allCalories + hourCalories);
            allSteps = (int) (allSteps + hourSteps);
        }
    }

    /**
     * After construction each quarter getter returns 96 values in slot order.
     */
    public double[] getQuarterSteps() {
        double[] steps = new double[this.quarterSteps.size()];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = this.quarterSteps.get(i).doubleValue();
        }
        return steps;
    }

    public double[] getQuarterCalories() {
        double[] calories = new double[this.quarterCalories.size()];
        for (int i = 0; i < calories.length; i++) {
            calories[i] = this.quarterCalories.get(i).doubleValue();
        }
        return calories;
    }

    public double[] getQuarterActiveMinutes() {
        double[] actives = new double[this.quarterActiveMinutes.size()];
        for (int i = 0; i < actives.length; i++) {
            actives[i] = this.quarterActiveMinutes.get(i).doubleValue();
        }
        return actives;
    }

    public double[] getQuarterStress() {
        double[] stresses = new double[this.quarterStress.size()];
        for (int i = 0; i < stresses.length; i++) {
            stresses[i] = (double) this.quarterStress.get(i).intValue();
        }
        return stresses;
    }

    public double[] getQuarterHrv() {
        double[] hrvs = new double[this.quarterHrv.size()];
        for (int i = 0; i < hrvs.length; i++) {
            hrvs[i] = (double) this.quarterHrv.get(i).intValue();
        }
        return hrvs;
    }

    public double[] getQuarterHeartRates() {
        double[] heartRates = new double[this.quarterHeartRates.size()];
        for (int i = 0; i < heartRates.length; i++) {
            heartRates[i] = (double) this.quarterHeartRates.get(i).intValue();
        }
        return heartRates;
    }

    /**
     * Zero slots are treated as missing, so stresses of 0, 30 and 45 average to 37.
     */
    public int getAverageStress() {
        return averageNonZero(getQuarterStress());
    }

    /**
     * Returns the larger of the last summary count and the 00:00 count, e.g. midnight 0 and latest
     * 5000 give 5000.
     */
    public int getMaxSteps() {
        if (this.latestSteps >= this.midnightSteps) {
            return this.latestSteps;
        }
        return this.midnightSteps;
    }

    /**
     * Holds 24 values, one per hour starting at 00:00.
     */
    public double[] getHourlySteps() {
        double[] steps = new double[this.hourlySteps.size()];
        for (int i = 0; i < steps.length; i++) {
            steps[i] = this.hourlySteps.get(i).doubleValue();
        }
        return steps;
    }

    public double[] getHourlyCalories() {
        double[] calories = new double[this.hourlyCalories.size()];
        for (int i = 0; i < calories.length; i++) {
            calories[i] = this.hourlyCalories.get(i).doubleValue();
        }
        return calories;
    }

    /**
     * Uses the same larger-of-two rule as getMaxSteps.
     */
    public int getMaxCalories() {
        if (this.latestCalories >= this.midnightCalories) {
            return this.latestCalories;
        }
        return this.midnightCalories;
    }

    public long getLatestTimeMillis() {
        return this.xtime;
    }

    /**
     * Each non-zero value is truncated to int before summing, and the sum is divided with integer
     * division: {0, 30.9, 45} gives (30 + 45) / 2 = 37. A null array or one with only zeros gives
     * 0.
     */
    public int averageNonZero(double[] data) {
        int average;
        if (data != null) {
            int valid = 0;
            int total = 0;
            for (double value : data) {
                if (value != 0.0d) {
                    valid++;
                    total += (int) value;
                }
            }
            average = valid != 0 ? total / valid : 0;
        } else {
            average = 0;
        }
        return average;
    }
}
