package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

/**
 * Class provides sleep stats for one day
 */

public class SleepStats {
    /**
     * Stays null when the day's report has a zero start time.
     */
    HrvReport sleepDay = null;

    public SleepStats() {
    }

    /**
     * Constructor for sleep statistics
     * @param context context
     * @param dayStart start of day for report
     */
    public SleepStats(Context context, long dayStart) {
        HrvReport sr = new HrvReport(context, dayStart, false);
        // 开始时间为0表示没有数据
        if (sr.getStartTime() != 0L) {
            sleepDay = sr;
        }
    }

    /**
     * Get sleep total for the day
     * @return total sleep in minutes
     */
    public int getSleepTotal() {
        // Reports the HRV report's average as the total; 0 without data.
        int value;

        if (sleepDay != null) {
            value = sleepDay.getAverage(); // sleep in minutes
        } else {
            value = 0;
        }
        return value;
    }
}
