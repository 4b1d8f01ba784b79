/*
 * Writes one record of each kind through RecordEncoder into the local store, then reads them back
 * through the health report classes for the same day. This checks that values survive being stored
 * and then read back by those classes. Every record falls on the queried day, or on the evening
 * before it for the sleep session. The query day is that date's local midnight, built with
 * Calendar.
 */
package com.galvevik.dountapp.service.libs.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.a.b.ActivityBpmSample;
import com.a.b.ActivityData;
import com.a.b.DailyInfo;
import com.a.b.HrvReport;
import com.a.b.SleepBpmSample;
import com.a.b.SleepData;
import com.a.b.SleepHqRecord;
import com.a.b.SleepStateRecord;
import com.galvevik.dountapp.service.libs.health.DailyStats;
import com.galvevik.dountapp.service.libs.health.ExerciseReport;
import com.galvevik.dountapp.service.libs.health.SleepHistory;
import com.galvevik.dountapp.service.libs.health.SleepReport;
import com.galvevik.dountapp.service.libs.health.SleepStage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class RecordEncoderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cloudRecordsReadBackAsTheSameValues() {
        RecordEncoder encoder = new RecordEncoder(context);

        // An event at 07:30 with value 85, read back below as SleepReport's sleep minutes.
        encoder.saveEvent(new SleepHqRecord("2024-06-12 07:30:00", "", "", "dev", "", "", 85));

        // The session starts at 23:00 the evening before the queried day, yet SleepHistory for the
        // queried day finds it.
        SleepData night = new SleepData("2024-06-11 23:00:00", "", "", "dev", "", "", 420, 0, 380, 0, 0, 4);
        LinkedList<SleepBpmSample> sleepRates = new LinkedList<>();
        sleepRates.add(new SleepBpmSample("2024-06-11 23:00:00", 61));
        sleepRates.add(new SleepBpmSample("2024-06-11 23:15:00", 54));
        LinkedList<SleepStateRecord> states = new LinkedList<>();
        states.add(new SleepStateRecord("2024-06-11 23:00:00", 15, SleepStage.LIGHT_SLEEP.ordinal()));
        states.add(new SleepStateRecord("2024-06-11 23:15:00", 15, SleepStage.DEEP_SLEEP.ordinal()));
        night.setBpms(sleepRates);
        night.setStates(states);
        encoder.saveSleepSession(night);

        // Duration 30, 2400 steps, 180 calories and 20 active minutes, all checked on
        // ExerciseReport below.
        ActivityData run = new ActivityData("2024-06-12 10:07:00", "", "", "dev", "", "", 30, 2400, 180f, 20, 0, 0f);
        run.bpms = new LinkedList<>();
        run.bpms.add(new ActivityBpmSample("2024-06-12 10:07:00", 110));
        // The samples are at 10:07 and 10:37, 30 minutes apart. They read back as a 31-entry
        // array, one per minute counting both ends, with these two values at its first and last
        // slots.
        run.bpms.add(new ActivityBpmSample("2024-06-12 10:37:00", 140));
        encoder.saveHeartRate(run);

        DailyInfo daily = new DailyInfo();
        daily.startTime = "2024-06-12 00:00:00";
        // Quarter 36 is 09:00 and quarter 37 is 09:15; bpmValues[9][0] is hour 9, quarter 0, which
        // is quarter 36 again.
        daily.stepsValues = new double[96];
        daily.caloriesValues = new double[96];
        daily.bpmValues = new double[24][4];
        daily.stepsValues[36] = 300;
        daily.caloriesValues[36] = 12;
        daily.bpmValues[9][0] = 88;
        daily.stepsValues[37] = 500;
        daily.caloriesValues[37] = 20;
        encoder.saveSteps(daily);

        HrvReport hrv = new HrvReport();
        hrv.deviceId = "dev";
        hrv.startTime = "2024-06-12 00:00:00";
        hrv.scores = new double[]{60};
        hrv.rmssd = new double[]{45};
        hrv.sdnn = new double[]{70};
        // One shared time point at 11:00, which is quarter 44.
        hrv.scoresTimePoints = new String[]{"2024-06-12 11:00:00"};
        hrv.rmssdTimePoints = hrv.scoresTimePoints;
        hrv.sdnnTimePoints = hrv.scoresTimePoints;
        encoder.saveActivity(hrv);

        Calendar c = Calendar.getInstance();
        // clear() zeroes every field first, so the result is local midnight of the set date.
        c.clear();
        c.set(2024, Calendar.JUNE, 12);
        long june12 = c.getTimeInMillis();

        assertEquals(85, new SleepReport(context, june12, false).getSleepMinutes());

        SleepHistory sleep = new SleepHistory(context, june12, false);
        assertEquals(1, sleep.getSessionCount());
        // The start is given in 12-hour form with a lower-case pm.
        assertEquals("11:00 pm", sleep.getStartTime());
        assertEquals(420, sleep.getDurationMinutes());
        assertEquals(380, sleep.getTotalMinutes());
        assertEquals(4, sleep.getQuality());
        assertArrayEquals(new int[]{61, 54}, sleep.getHeartRates());
        assertArrayEquals(new int[]{SleepStage.LIGHT_SLEEP.ordinal(), SleepStage.DEEP_SLEEP.ordinal()},
                sleep.getStages());

        ExerciseReport exercise = new ExerciseReport(context, june12, false);
        assertEquals(1, exercise.getIntervalCount());
        assertEquals(30, exercise.getDurationMinutes());
        assertEquals(20, exercise.getActiveMinutes());
        assertEquals(2400, exercise.getSteps());
        assertEquals(180, exercise.getCalories());
        int[] rates = exercise.getHeartRates();
        assertEquals(31, rates.length);
        assertEquals(110, rates[0]);
        assertEquals(140, rates[30]);

        DailyStats stats = new DailyStats(context, june12, false);
        assertEquals(300.0, stats.getQuarterSteps()[36], 0);
        assertEquals(20.0, stats.getQuarterCalories()[37], 0);
        // The 88 stored in bpmValues[9][0] reads back in the active-minutes series at quarter 36.
        assertEquals(88.0, stats.getQuarterActiveMinutes()[36], 0);
        // The maxima are sums of the two quarters: 300 + 500 = 800 steps and 12 + 20 = 32
        // calories.
        assertEquals(800, stats.getMaxSteps());
        assertEquals(32, stats.getMaxCalories());
        // At quarter 44 the score reads back as stress, rmssd as HRV and sdnn as heart rate.
        assertEquals(60.0, stats.getQuarterStress()[44], 0);
        assertEquals(45.0, stats.getQuarterHrv()[44], 0);
        assertEquals(70.0, stats.getQuarterHeartRates()[44], 0);
    }
}
