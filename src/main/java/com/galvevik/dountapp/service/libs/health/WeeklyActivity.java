/*
 * Builds a week of sleep statistics starting at weekStart. For each of seven days it reads a
 * SleepHistory, sums session durations into a DaySleep entry stamped with that day's month and day
 * of month, and adds every session's efficiency, quality and mean heart rate to running totals.
 * The totals are then divided by the number of sessions that had a nonzero duration or total.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import java.util.Calendar;

public class WeeklyActivity {

    private float averageEfficiency;
    private int averageQuality;
    private int averageHeartRate;

    /**
     * Seven entries, index 0 being weekStart's day.
     */
    private DaySleep[] dailySummaries;

    private static int MILLIS_PER_DAY = (24 * 60 * 60 * 1000);


    public WeeklyActivity() {
    }

    public WeeklyActivity(Context context, long weekStart) {

        averageEfficiency = 0;
        averageQuality = 0;
        averageHeartRate = 0;
        dailySummaries = new DaySleep[7];

        int rowsCount = 0;
        int daysCount = 0;

        for (int day = 0; day < 7; day++) {

            // Days are a fixed 86400000 ms apart, and the largest offset, 6 days or 518400000,
            // still fits an int.
            long dayStart = weekStart + MILLIS_PER_DAY * day;
            Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.clear();
            dayCalendar.setTimeInMillis(dayStart);

            SleepHistory sleep = new SleepHistory(context, dayStart, false);

            int duration = 0;
            int sleepDuration = 0;

            for ( int i = 0; i < sleep.getSessionCount(); i++) {
                sleep.selectSession( i);
                // Every session is summed, but only sessions with some duration count toward the
                // divisor, so an empty session's values still enter the totals.
                averageEfficiency += sleep.getSleepEfficiency();
                averageQuality += sleep.getQuality();
                averageHeartRate += sleep.getMeanHeartRate();

                duration += sleep.getDurationMinutes();
                sleepDuration += sleep.getTotalMinutes();

                // A session counts when either minute total is nonzero.
                if (sleep.getDurationMinutes() != 0 || sleep.getTotalMinutes() != 0) rowsCount++;
            }

            if (duration != 0 || sleepDuration != 0) {
                daysCount++;
            }

            // Calendar.MONTH is zero-based, hence the plus one.
            dailySummaries[day] = new DaySleep(sleepDuration,
                    duration,
                    dayCalendar.get(Calendar.MONTH) + 1,
                    dayCalendar.get(Calendar.DAY_OF_MONTH));
        }

        // A counted day needs a session with nonzero minutes, which also counted a row, so
        // rowsCount is at least 1 here and the division is safe.
        if (daysCount != 0) {
            averageEfficiency /= rowsCount;
            // Integer division truncates: a total of 250 over 3 gives 83; averageEfficiency is float
            // and keeps the fraction.
            averageQuality /= rowsCount;
            averageHeartRate /= rowsCount;
        }

        for (DaySleep dailySummary : dailySummaries) {
        }
    }

    public float getAverageEfficiency() {
        return averageEfficiency;
    }


    public int getAverageQuality() {
        return averageQuality;
    }


    public int getAverageHeartRate() {
        return averageHeartRate;
    }


    public DaySleep[] getDailySummaries() {
        return dailySummaries;
    }
}
