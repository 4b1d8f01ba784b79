package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import java.util.Calendar;

/**
 * Builds a week of exercise statistics starting at weekStart. For each of seven days it reads an
 * ExerciseReport, sums each interval's duration and active minutes into a DayStat with that day's
 * month and day of month, and accumulates steps and calories. Steps are averaged over the
 * intervals with nonzero steps and calories over those with nonzero calories, each counted
 * separately.
 */
public class WeeklySummary {

    private int averageCalories;
    private int averageSteps;

    private DayStat[] dailySummaries;

    private static int MILLIS_PER_DAY = (24 * 60 * 60 * 1000);


    public WeeklySummary() {
    }

    public WeeklySummary(Context context, long weekStart) {

        averageCalories = 0;
        averageSteps = 0;
        dailySummaries = new DayStat[7];

        int stepsCount = 0;
        int calorieCount = 0;

        for (int day = 0; day < 7; day++) {

            // Fixed 86400000 ms steps; the largest offset, 518400000, fits an int.
            long dayStart = weekStart + MILLIS_PER_DAY * day;
            Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.clear();
            dayCalendar.setTimeInMillis(dayStart);

            ExerciseReport exercises = new ExerciseReport(context, dayStart, false);

            int duration = 0;
            int activeDuration = 0;

            for ( int i = 0; i < exercises.getIntervalCount(); i++) {
                exercises.selectInterval( i);
                averageCalories += exercises.getCalories();
                averageSteps += exercises.getSteps();

                duration += exercises.getDurationMinutes();
                activeDuration += exercises.getActiveMinutes();

                // Zero intervals add nothing but are left out of the divisor: steps 100, 0 and 200
                // average to 300 / 2 = 150.
                if (exercises.getSteps() != 0) stepsCount += 1;
                if (exercises.getCalories() != 0) calorieCount += 1;
            }

            // Calendar.MONTH is zero-based, hence the plus one.
            dailySummaries[day] = new DayStat(duration, activeDuration,
                                                dayCalendar.get(Calendar.MONTH) + 1,
                                                dayCalendar.get(Calendar.DAY_OF_MONTH));
        }

        // With no nonzero interval the total is already 0, so skipping the division leaves the
        // average at 0.
        if (stepsCount != 0) {
            averageSteps /= stepsCount;
        }
        if (calorieCount != 0) {
            averageCalories /= calorieCount;
        }
    }

    public int getAverageCalories() {
        return averageCalories;
    }

    public int getAverageSteps() {
        return averageSteps;
    }

    public DayStat[] getDailySummaries() {
        return dailySummaries;
    }

}
