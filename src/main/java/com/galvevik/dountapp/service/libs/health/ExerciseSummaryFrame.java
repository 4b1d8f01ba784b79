package com.galvevik.dountapp.service.libs.health;

public class ExerciseSummaryFrame extends RecordHeader
{
    public ExerciseSummaryFrame()
    {

    }

    public ExerciseSummaryFrame(byte[] framedata)
    {
        super(framedata);
    }

    /**
     * The getters read the bytes directly, so there is nothing to decode ahead of them.
     */
    public void decode()
    {

    }

    /**
     * Byte 5, the minute of the start time (read as getHour by the shifted header fields).
     */
    public int getStartMinute()
    {
        return getHour();
    }

    public int getExerciseDuration()
    {
        return ((data[6] & 0xff) * 256) + (data[7] & 0xff);
    }

    /**
     * 20 bits from the high nibble of byte 8 and bytes 10 and 11; the low nibble of byte 8 goes to
     * the heart-rate field.
     */
    public int getExerciseSteps()
    {
        return (((data[8] >> 4) * 256)  + (data[10] & 0xff)) * 256 + (data[11] & 0xff);
    }

    public int getExerciseHeartRate()
    {
        return ((data[8] & 0xf) * 256) + (data[9] & 0xff);
    }

    public int getExerciseCalories()
    {
        return ((data[12] & 0xf) * 256) + (data[13] & 0xff);
    }
}
