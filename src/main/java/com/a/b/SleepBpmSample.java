/*
 * Holds one heart-rate reading taken during sleep, as a time string and a beats value.
 * SleepData.toJson writes each one as a {time, hr} element of its bpms array.
 */
package com.a.b;

public class SleepBpmSample {

    public String time;
    public int heartRate;

    public SleepBpmSample() {
    }

    public SleepBpmSample(String time, int heartRate) {
        this.time = time;
        this.heartRate = heartRate;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Activity Bpm=>");
        builder.append("time:").append(time).append("\n");
        builder.append("hr: ").append(heartRate).append("\n");
        return builder.toString();
    }
}
