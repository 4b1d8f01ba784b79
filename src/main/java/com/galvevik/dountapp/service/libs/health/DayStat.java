package com.galvevik.dountapp.service.libs.health;

/**
 * One day of WeeklySummary: exercise minutes against the day's goal (the whole exercise duration),
 * with the 1-based month and day of month.
 */
public class DayStat {
    public int goal;
    public int value;
    public int score;
    public int month;
    public int day;

    public DayStat(int goal, int value, int month, int day) {
        this.goal = goal;
        this.value = value;
        this.month = month;
        this.day = day;
    }
}
