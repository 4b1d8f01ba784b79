/*
 * Base class for reports that decode stored frames. handleHex and handleRecord turn hex into bytes
 * and choose the frame class from the data type, and for summaries also from the summary type.
 * They then call the matching on... hook. The hooks do nothing by default, so a subclass overrides
 * only the ones it needs. handleRecord passes the record's timestamp as a Calendar to the summary
 * hooks, while handleHex calls the variants without it. Day-start and clock-formatting helpers are
 * shared by the reports.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import java.util.Calendar;

public abstract class RecordHandler
{
    private static String TAG = RecordHandler.class.getSimpleName();
    /**
     * Opened only in the context constructor, so an instance made with the no-argument constructor
     * has a null store.
     */
    protected DatabaseHelper store = null;

    private String datePrefix = "";

    private DataRecord lastRecord = null;

    public String label= "";
    public byte[] rawBytes = null;

    protected RecordHandler()
    {

    }

    protected RecordHandler(Context context)
    {
        if (store == null)
        {
            store = new DatabaseHelper(context);
            store.createTableIfNeeded();
        }

        datePrefix = "";
    }

    public String formatDay(int day)
    {
        return String.format("%s %02d", datePrefix, day);
    }

    /**
     * HrvReport uses this string as a map key, so it must be built the same way wherever that map
     * is written or read.
     */
    public String formatTime(int hour, int min)
    {
        return String.format("%s %02d:%02d", datePrefix, hour, min);
    }

    /**
     * m is Calendar's 0-based month, so 0 is January. The result is local midnight in epoch
     * milliseconds.
     */
    public long dayStartMillis(int y, int m, int d)
    {
        Calendar C = Calendar.getInstance();
        C.clear();
        C.set(y, m, d, 0, 0, 0);

        return C.getTimeInMillis();
    }

    /**
     * Maps any time in a Calendar to the start of its day in the default zone.
     */
    public long dayStartMillis(Calendar C)
    {
        return dayStartMillis(C.get(Calendar.YEAR), C.get(Calendar.MONTH), C.get(Calendar.DAY_OF_MONTH));
    }

    public void onActivity(ActivityFrame frame)
    {

    }
    public void onSleepDay(SleepDaySummaryFrame frame)
    {

    }

    public void onSleepDay(SleepDaySummaryFrame frame, Calendar c)
    {

    }

    public void onSleep(SleepFrame frame)
    {

    }

    public void onHrv(HrvFrame frame)
    {

    }

    public void onSummaryActivity(SummaryActivityFrame frame)
    {

    }

    public void onSummaryActivity(SummaryActivityFrame frame, Calendar c)
    {

    }

    public void onSleepQuality(SleepSummaryFrame frame)
    {

    }

    public void onSleepQuality(SleepSummaryFrame frame, Calendar c)
    {

    }

    public void onPeriodicExercise(ExerciseSummaryFrame frame)
    {

    }

    public void onPeriodicExercise(ExerciseSummaryFrame frame, Calendar c)
    {

    }

    /**
     * Summary hooks are called in their single-argument form here, so a subclass that overrides
     * only the Calendar variants gets nothing through this path.
     */
    public void handleHex(String hex)
    {
        byte[] chunk = PacketCodec.getInstance().fromHex(hex);
        DataType type = PacketCodec.getInstance().getDataType(chunk);

        switch (type)
        {
            case TIME:
            {
                // A TIME frame is built, but no hook is called.
                TimeFrame frame = new TimeFrame(chunk);
            }
            break;

            case ACTIVITY:
            {
                onActivity(new ActivityFrame(chunk));
            }
            break;

            case SLEEP:
            {
                onSleep(new SleepFrame(chunk));
            }
            break;

            case HRV:
            {
                onHrv(new HrvFrame(chunk));
            }
            break;

            case SUMMARY:
            {
                SummaryType stype = PacketCodec.getInstance().getSummaryType(chunk);
                // Summary types without a case, such as SUM_UNKNOWN, lead to no call. The same
                // holds in the outer switch for data types without a case.
                switch (stype)
                {
                    case SUM_ACTIVITY:
                    {
                        onSummaryActivity(new SummaryActivityFrame(chunk));
                    }
                    break;

                    case SUM_SLEEP_DAY:
                    {
                        onSleepDay(new SleepDaySummaryFrame(chunk));
                    }
                    break;

                    case SUM_PERIODIC_EXERCISE:
                    {
                        onPeriodicExercise(new ExerciseSummaryFrame(chunk));
                    }
                    break;

                    case SUM_PERIOD_SLEEP_QAUALITY:
                    {
                        onSleepQuality(new SleepSummaryFrame(chunk));
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * Same dispatch as handleHex, but it reads the hex from the record and, for summaries, adds
     * the record time.
     */
    public void handleRecord(DataRecord record)
    {
        byte[] chunk = PacketCodec.getInstance().fromHex(record.getData());
        DataType type = PacketCodec.getInstance().getDataType(chunk);

        switch (type)
        {
            case TIME:
            {
                TimeFrame frame = new TimeFrame(chunk);
            }
            break;

            case ACTIVITY:
            {
                onActivity(new ActivityFrame(chunk));
            }
            break;

            case SLEEP:
            {
                onSleep(new SleepFrame(chunk));
            }
            break;

            case HRV:
            {
                onHrv(new HrvFrame(chunk));
            }
            break;

            case SUMMARY:
            {
                SummaryType stype = PacketCodec.getInstance().getSummaryType(chunk);
                // The Calendar carries the record's stored timestamp. SleepReport's hooks read its
                // milliseconds.
                Calendar c = Calendar.getInstance();
                c.clear();
                c.setTimeInMillis(record.getTimestamp());
                switch (stype)
                {
                    case SUM_ACTIVITY:
                    {
                        onSummaryActivity(new SummaryActivityFrame(chunk), c);
                    }
                    break;

                    case SUM_SLEEP_DAY:
                    {
                        onSleepDay(new SleepDaySummaryFrame(chunk), c);
                    }
                    break;

                    case SUM_PERIODIC_EXERCISE:
                    {
                        onPeriodicExercise(new ExerciseSummaryFrame(chunk), c);
                    }
                    break;

                    case SUM_PERIOD_SLEEP_QAUALITY:
                    {
                        onSleepQuality(new SleepSummaryFrame(chunk), c);
                    }
                    break;

                }
            }
            break;
        }
    }

    /**
     * Converts minutes after midnight to a 12-hour label, wrapping past a day with % 24. For
     * example, 780 gives 01:00 pm, 1500 gives 01:00 am, 30 gives 00:30 am, and 720 gives 12:00 pm.
     */
    public String formatClock(int minutes)
    {
        int hours = (minutes / 60) % 24;
        minutes = minutes % 60;
        return String.format("%02d", hours > 12 ? hours - 12 : hours) +
                ":" + String.format("%02d", minutes) + (hours < 12 ? " am" : " pm");
    }
}
