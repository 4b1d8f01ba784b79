/*
 * Holds one sleep state entry (a time string, a period and a state code) behind setters and
 * getters. SleepData.toJson reads them through the getters to write each {time, period, state}
 * element of its records array. The constructor routes all three values through the setters.
 */
package com.a.b;

public class SleepStateRecord {
    private String time;
    private int period;
    private int state;

    public SleepStateRecord() {
    }

    /**
     * Delegates to the setters, so any rule later added to a setter also applies to construction.
     */
    public SleepStateRecord(String time, int period, int state) {
        setTime(time);
        setPeriod(period);
        setState(state);
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getTime() {
        return time;
    }

    public int getPeriod() {
        return period;
    }

    public int getState() {
        return state;
    }

    /**
     * Prints the three values on one comma-separated line ending in a newline, so a printed
     * records list breaks onto a new line after each entry.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Sleep Record=>");
        builder.append("time:").append(time).append(", ");
        builder.append("period:").append(period).append(", ");
        builder.append("state: ").append(state).append("\n");
        return builder.toString();
    }
}
