/*
 * Derives one day's sleep figure from stored summary records. The constructor resets its state and
 * runs each summary record for the day through handleRecord. onSummaryActivity keeps the latest
 * status below 240, and onSleepDay keeps the largest sleep heart-rate byte below 240. Both store
 * the record time. getSleepMinutes then chooses between the two values.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import java.util.Calendar;

public class SleepReport extends RecordHandler
{
    private String lastClock = "";
    private int peakValue = 0;
    private int lastValue = 0;
    private long lastTimeMillis = 0;

    public SleepReport()
    {

    }

    public SleepReport(Context context, long queryTime, boolean newOnly)
    {
        super(context);

        peakValue = 0;
        lastValue = 0;
        lastClock = "";

        DataRecord[] records = store.getRecordsForDayAndType(queryTime, DataType.SUMMARY.ordinal());
        if (records != null) {
            for (DataRecord record : records) {
                if (newOnly && record.isUploaded())  // 已上传的记录不再取
                    continue;
                handleRecord(record);
            }
        }
    }

    @Override
    public void onSummaryActivity(SummaryActivityFrame frame, Calendar c)
    {
        int status = frame.getStatus();
        lastTimeMillis = c.getTimeInMillis();

        // A status of 240 or more leaves lastValue alone but still updates lastTimeMillis.
        if (status < 240)
        {
            lastValue = status;
            return;
        }
    }
    @Override
    public void onSleepDay(SleepDaySummaryFrame frame, Calendar c)
    {
        int hour = frame.getDay();
        int minute = frame.getHour();
        int sleepHeartRate = frame.getSleepHeartRate();

        // Only the largest value below 240 seen across the day's records is kept.
        if (sleepHeartRate > peakValue && sleepHeartRate < 240)
        {
            peakValue = sleepHeartRate;
        }

        lastClock = formatTime(hour, minute);
        lastTimeMillis = c.getTimeInMillis();
    }

    public long getLastTimeMillis()
    {
        return lastTimeMillis;
    }

    /**
     * Returns lastValue when it is below 240 and above the peak; otherwise it returns the peak.
     * For example, lastValue 90 with peak 70 gives 90, lastValue 50 with peak 70 gives 70, and
     * lastValue 50 with peak 0 gives 50.
     */
    public int getSleepMinutes()
    {
        if (lastValue < 240 && lastValue > peakValue)
            return lastValue;

        int minutes = peakValue;
        if (minutes == 0) {
            if (lastValue < 240) {
                minutes = lastValue;
            }
        }

        return minutes;
    }

}
