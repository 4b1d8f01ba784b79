package com.galvevik.dountapp.service.libs.health;

/**
 * One day of WeeklyActivity: slept minutes and whole sleep duration, with the 1-based month and
 * day of month.
 */
public class DaySleep {
    public int value;
    public int secondaryValue;
    public int average;
    public int month;
    public int day;

    public DaySleep(int value, int secondaryValue, int month, int day) {
        this.value = value;
        this.secondaryValue = secondaryValue;
        this.month = month;
        this.day = day;
    }
}
