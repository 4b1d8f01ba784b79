/*
 * Feeds hand-built 16-byte watch packets through RecordParser.processRecords, as a sync would. The
 * data is read back through DailyStats, SleepHistory, ExerciseReport, WeekData, WeeklySummary and
 * WeeklyActivity. The first test traces one night, two step quarters, a day total, an exercise
 * with its heart rates and an HRV reading into per-quarter, per-hour, per-session and per-week
 * figures. The second checks that UV and distance summaries leave the packets after them stored
 * and are not kept themselves.
 */
package com.galvevik.dountapp.service.libs.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RecordParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A 16-byte watch packet; unlisted bytes are 0. */
    private static byte[] packet(int... bytes) {
        byte[] p = new byte[16];
        for (int i = 0; i < bytes.length; i++) p[i] = (byte) bytes[i];
        return p;
    }

    /** TIME packet: year in bytes 1-2, then month, day, hour, minute. */
    private static byte[] time(int month, int day, int hour, int minute) {
        // The year bytes are fixed; only month, day, hour and minute vary between TIME packets
        // here.
        return packet(0x00, 0x07, 0xE8, month, day, hour, minute);
    }

    /**
     * Local midnight of the given day: clear() zeroes the time fields before the date is set.
     */
    private static long day(int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, dayOfMonth);
        return c.getTimeInMillis();
    }

    private static byte[] at(byte[] p, int index, int... values) {
        for (int i = 0; i < values.length; i++) p[index + i] = (byte) values[i];
        return p;
    }

    private void store(byte[]... packets) {
        new RecordParser(context).processRecords(new ArrayList<>(Arrays.asList(packets)));
    }

    @Test
    public void watchPacketsComeBackAsDayAndWeekFigures() {
        // Records are listed after the TIME packet of the day they belong to, in the order the
        // watch uploads them.
        store(time(6, 11, 22, 0),
                // sleep session 2024-06-11 23:07, 420 min, 380 min slept (0x17C), quality 5
                at(packet(0x20, 0x16, 24, 11, 23, 7, 0x11, 0xA4, 0x7C), 14, 5),
                at(packet(0x10, 0x37, 0x55, 0x55, 0x55, 0x55), 12, 62),   // 23:00 light
                at(packet(0x10, 0x77, 0xAA, 0xAA, 0xAA, 0xAA), 12, 55),   // 23:15 deep
                time(6, 12, 0, 0),
                at(packet(0x10, 0x20, 0xAA, 0xAA, 0xAA, 0xAA), 12, 50),   // 00:00 deep
                packet(0x08, 0x29, 0x01, 0x2C, 0x00, 0x0C, 0x00, 88),     // 09:00 300 steps 12 kcal
                packet(0x08, 0x69, 0x01, 0xF4, 0x00, 0x14, 0x00, 95),     // 09:15 500 steps 20 kcal
                at(packet(0x20, 0x40, 0x03, 0x20, 0x00, 0x20), 15, 70),   // day: 800 steps 32 kcal HI 70
                time(6, 12, 10, 0),
                at(packet(0x18), 1, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120),
                at(packet(0x18), 1, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130),
                // exercise 10:00, 20 min, 15 active, 2000 steps, 150 kcal
                packet(0x20, 0x26, 24, 12, 10, 0, 0, 20, 0x00, 15, 0x07, 0xD0, 0x00, 150),
                at(packet(0x28, 0x00, 0, 0, 0, 11, 0, 70, 45), 14, 60)); // HRV 11:00

        long june12 = day(6, 12);
        DailyStats stats = new DailyStats(context, june12, false);
        // Quarter arrays hold one slot per 15 minutes: 09:00 is slot 9 × 4 = 36, 09:15 is 37, and
        // 11:00 is 44.
        assertEquals(300.0, stats.getQuarterSteps()[36], 0);
        assertEquals(500.0, stats.getQuarterSteps()[37], 0);
        // Hourly calories add both quarters of hour 9: 12 + 20 = 32.
        assertEquals(32.0, stats.getHourlyCalories()[9], 0);
        // The last value of the 09:15 steps packet, 95, is stored as that quarter's active
        // minutes.
        assertEquals(95.0, stats.getQuarterActiveMinutes()[37], 0);
        assertEquals(800, stats.getMaxSteps());
        assertEquals(32, stats.getMaxCalories());
        // The HRV packet at 11:00 fills slot 44 with stress 60, HRV 45 and heart rate 70.
        assertEquals(60.0, stats.getQuarterStress()[44], 0);
        assertEquals(45.0, stats.getQuarterHrv()[44], 0);
        assertEquals(70.0, stats.getQuarterHeartRates()[44], 0);

        SleepHistory sleep = new SleepHistory(context, june12, false);
        assertEquals(1, sleep.getSessionCount());
        // The start time is the session header's 23:07, shown in 12-hour form.
        assertEquals("11:07 pm", sleep.getStartTime());
        assertEquals(420, sleep.getDurationMinutes());
        assertEquals(380, sleep.getTotalMinutes());
        assertEquals(5, sleep.getQuality());
        // One heart rate and one stage per sleep record, in upload order.
        assertArrayEquals(new int[]{62, 55, 50}, sleep.getHeartRates());
        assertArrayEquals(new int[]{SleepStage.LIGHT_SLEEP.ordinal(), SleepStage.DEEP_SLEEP.ordinal(),
                SleepStage.DEEP_SLEEP.ordinal()}, sleep.getStages());
        // the night belongs to the day it ends on
        assertEquals(0, new SleepHistory(context, day(6, 11), false).getSessionCount());

        ExerciseReport exercise = new ExerciseReport(context, june12, false);
        assertEquals(1, exercise.getIntervalCount());
        assertEquals(20, exercise.getDurationMinutes());
        assertEquals(15, exercise.getActiveMinutes());
        assertEquals(2000, exercise.getSteps());
        assertEquals(150, exercise.getCalories());
        int[] rates = exercise.getHeartRates();
        // The 20-minute session yields 21 entries; the first 0x18 packet's 15 readings end at
        // index 14, and the second's begin at 15.
        assertEquals(21, rates.length);
        assertEquals(120, rates[14]);
        assertEquals(130, rates[15]);

        long monday = day(6, 10);
        // Index 2 is two days after the week's start day, which is the day the data was stored on.
        DayEntry hi = new WeekData(context, monday).getDays()[2];
        assertEquals(70, hi.value);
        assertEquals(6, hi.month);
        assertEquals(12, hi.day);
        WeeklySummary week = new WeeklySummary(context, monday);
        // Per day, goal holds the exercise's 20 minutes and value its 15 active minutes.
        assertEquals(20, week.getDailySummaries()[2].goal);
        assertEquals(15, week.getDailySummaries()[2].value);
        // The week holds one exercise, so the averages equal its 150 kcal and 2000 steps.
        assertEquals(150, week.getAverageCalories());
        assertEquals(2000, week.getAverageSteps());
        WeeklyActivity nights = new WeeklyActivity(context, monday);
        // Per day, value is minutes slept and secondaryValue is the session length; the day before
        // has 0 because the night counts on the day it ends.
        assertEquals(380, nights.getDailySummaries()[2].value);
        assertEquals(420, nights.getDailySummaries()[2].secondaryValue);
        assertEquals(0, nights.getDailySummaries()[1].value);
    }

    @Test
    public void packetsAfterUvOrDistanceSummaryAreStillStored() {
        // Each summary sits right before a step record, so a record follows a summary of each
        // kind.
        store(time(6, 20, 0, 0),
                packet(0x20, 0x56, 24, 20, 8, 0),                      // UV summary
                packet(0x08, 0x29, 0x01, 0x2C, 0x00, 0x0C),            // 09:00 300 steps
                packet(0x20, 0x66, 24, 20, 9, 0),                      // distance summary
                packet(0x08, 0x69, 0x01, 0xF4, 0x00, 0x14));           // 09:15 500 steps

        DailyStats stats = new DailyStats(context, day(6, 20), false);
        // Both quarters land in hour 9 as 300 + 500 = 800, so the record after each summary was
        // stored.
        assertEquals(800.0, stats.getHourlySteps()[9], 0);
        // neither summary is kept
        assertEquals(null, new DatabaseHelper(context).getRecordsBetween(day(6, 20), day(6, 21),
                DataType.SUMMARY.ordinal()));
    }
}
