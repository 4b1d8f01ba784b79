/*
 * Holds one activity state entry: a time string, a period and a state code. ActivityData.toJson
 * writes each one as a {time, period, state} element of its records array.
 */
package com.a.b;

public class ActivityStateRecord {

    public String time;
    public int period;
    public int state;

    public ActivityStateRecord() {
    }

    public ActivityStateRecord(String time, int period, int state) {
        this.time = time;
        this.period = period;
        this.state = state;
    }

    /**
     * Multi-line debug text with one labelled line per field.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Activity Bpm=>");
        builder.append("time:").append(time).append("\n");
        builder.append("period: ").append(period).append("\n");
        builder.append("state: ").append(state).append("\n");
        return builder.toString();
    }
}
