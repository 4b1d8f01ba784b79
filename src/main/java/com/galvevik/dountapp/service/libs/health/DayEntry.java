package com.galvevik.dountapp.service.libs.health;

/**
 * One day of WeekData: the day's value and its 1-based month and day of month.
 */
public class DayEntry {
    public int value;
    public int month;
    public int day;

    public DayEntry(int value, int month, int day) {
        this.value = value;
        this.month = month;
        this.day = day;
    }
}
