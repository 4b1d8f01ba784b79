/*
 * Collects seven consecutive days of sleep minutes starting at start, building a SleepReport for
 * each day and storing its minutes with that day's month and day of month.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import java.util.Calendar;

public class WeekData {
    private static int millisPerDay = 86400000;
    private DayEntry[] days;

    public WeekData() {
    }

    public WeekData(Context context, long start) {
        this.days = new DayEntry[7];
        for (int i = 0; i < 7; i++) {
            // The int product fits: at most 6 × 86,400,000 = 518,400,000.
            long dayMillis = ((long) (millisPerDay * i)) + start;
            Calendar c = Calendar.getInstance();
            c.clear();
            c.setTimeInMillis(dayMillis);
            SleepReport report = new SleepReport(context, dayMillis, false);
            // Calendar field 2 is the zero-based MONTH, hence the +1; field 5 is DAY_OF_MONTH.
            this.days[i] = new DayEntry(report.getSleepMinutes(), c.get(2) + 1, c.get(5));
        }
        DayEntry[] entries = this.days;
        for (DayEntry entry : entries) {
        }
    }

    /**
     * Null after the no-argument constructor.
     */
    public DayEntry[] getDays() {
        return this.days;
    }
}
