/*
 * Holds one heart-rate reading from an activity: a time string and a beats value.
 * ActivityData.toJson writes each one as a {time, hr} entry in its bpms array.
 */
package com.a.b;

public class ActivityBpmSample {

    public String time;
    public int heartRate;

    public ActivityBpmSample() {
    }

    public ActivityBpmSample(String time, int heartRate) {
        this.time = time;
        this.heartRate = heartRate;
    }

    /**
     * Single-entry debug text that ends with a newline, so a printed list of samples breaks onto a
     * new line after each one.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Activity Bpm=>");
        builder.append("time:").append(time).append("\n");
        builder.append("hr: ").append(heartRate).append("\n");
        return builder.toString();
    }
}
