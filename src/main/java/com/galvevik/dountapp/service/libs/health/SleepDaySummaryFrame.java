/*
 * Adds unsigned byte 13, which SleepReport keeps as its largest value below 240.
 */
package com.galvevik.dountapp.service.libs.health;

public class SleepDaySummaryFrame extends SleepSummaryFrame
{
    public SleepDaySummaryFrame()
    {

    }

    public SleepDaySummaryFrame(byte[] framedata)
    {
        super(framedata);
    }

    public int getSleepHeartRate()
    {
        return data[13] & 0xFF;
    }
}
