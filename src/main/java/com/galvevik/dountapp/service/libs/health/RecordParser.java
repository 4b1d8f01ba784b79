/*
 * Decodes a batch of raw device frames in order and stores them in DatabaseHelper, keyed by a
 * computed timestamp and the DataType ordinal. A running clock in the year-to-second fields
 * carries time from frame to frame: TIME and non-activity summary frames set it, and activity,
 * sleep, heart-rate and HRV frames adjust it or read it. Each stored frame is its hex text with
 * the upload flag cleared. Because each timestamp depends on earlier frames, records must be
 * passed in the order the device sent them.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.util.ArrayList;
import java.util.Calendar;

public class RecordParser {

    /**
     * Log tag passed to FileLogger.
     */
    private static String TAG = RecordParser.class.getSimpleName();

    /**
     * The running clock that later frames take their timestamps from.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    /**
     * Target for every saveRecord; it is set in the constructor.
     */
    private DatabaseHelper database;

    /**
     * 对数据进行解析并保存
     * @param context context
     */
    public RecordParser(Context context) {
        // The clock starts at zero until the first TIME or summary frame sets it.
        year = 0;
        month = 0;
        day = 0;
        hour = 0;
        minute = 0;
        second = 0;
        database = null;

        database = new DatabaseHelper(context);
    }

    /**
     * 解析从手环中获取的数据
     * @param records dounts data
     */
    public void processRecords(ArrayList<byte[]> records) {

        if (database != null) {
            // Ensures the table exists before any frame is saved.
            database.createTableIfNeeded();
        }

        int overallLength = 0;

        // for each records解析
        for (byte[] record : records) {
            int recordLength = record.length;
            overallLength += recordLength;

            // 每一个数据包内容解析的类型
            DataType type = PacketCodec.getInstance().getDataType(record);
            // Each frame's decoded kind is logged before it is dispatched.
            FileLogger.getInstance().log(TAG, "******   " + type + "    ****** ");

            switch (type) {
                case TIME:
                    // 表示各空档期之后新的时间有效
                    TimeFrame time3Rec = new TimeFrame(record);

                    // setTime stores its five arguments into year, month, day, hour and minute in
                    // that order, rounding the minute down to a quarter hour and zeroing the
                    // seconds.
                    setTime(time3Rec.getCode(), time3Rec.getHour(),
                            time3Rec.getMinute(), time3Rec.getSecond(),
                            time3Rec.getDayOfWeek());

                    Calendar date = getCurrentCalendar();
                    FileLogger.getInstance().log(TAG, "TIME: parsing......" + PacketCodec.getInstance().formatTime(date.getTimeInMillis()));
                    break;

                case ACTIVITY:
                    ActivityFrame record4Act = new ActivityFrame(record);

                    // 时间分钟设置为15的倍数
                    setActivityTime(record4Act.getIndex(), record4Act.getOffset());
                    Calendar date4Act = getCurrentCalendar();

                    FileLogger.getInstance().log(TAG, "ACTIVITY: parsing......" + PacketCodec.getInstance().formatTime(date4Act.getTimeInMillis()));

                    if (database != null) {
                        DataRecord actRecord = new DataRecord();
                        actRecord.setTimestamp(date4Act.getTimeInMillis());
                        actRecord.setType(type.ordinal());
                        actRecord.setData(PacketCodec.getInstance().toHex(record));
                        actRecord.setUploaded(false);

                        // saveRecord replaces an earlier row with the same timestamp and type, so
                        // a repeat frame for a slot overwrites it.
                        database.saveRecord(actRecord);
                    }
                    break;

                case SLEEP:
                    SleepFrame sleepRecords = new SleepFrame(record);

                    // Keeps the minute as given and sets the second to -900, unlike activity
                    // frames.
                    setSleepTime(sleepRecords.getSleepIndex(), sleepRecords.getIntervalMinutes());
                    Calendar dateSleepRecords = getCurrentCalendar();

                    if (database != null) {
                        DataRecord sleepRecord = new DataRecord();
                        sleepRecord.setTimestamp(dateSleepRecords.getTimeInMillis());
                        sleepRecord.setType(type.ordinal());
                        sleepRecord.setData(PacketCodec.getInstance().toHex(record));
                        sleepRecord.setUploaded(false);

                        database.saveRecord(sleepRecord);
                        FileLogger.getInstance().log(TAG, "SLEEP: parsing......" + PacketCodec.getInstance().formatTime(dateSleepRecords.getTimeInMillis()));
                    }
                    break;

                case EXERCISE_HR:
                    // Returns the clock, then adds 900 seconds to the stored second, so
                    // consecutive heart-rate frames are stamped 15 minutes apart.
                    Calendar date4HR = getCalendarAndAdvance();
                    if (database == null) {
                        break;
                    }

                    byte[] masterRecord = null;
                    String where_clause = "_DateTime=" + date4HR.getTimeInMillis() + " and " + "_TYPE=" + type.ordinal();

                    // When a row already exists for this slot, the new frame is merged into it
                    // rather than replacing it.
                    if (database.countRows("_DailyTableName", where_clause) != 0) {
                        // A subtype of 0 equals SUM_UNKNOWN, so the first row for this timestamp
                        // and type is returned.
                        DataRecord recordHR = database.findRecord(date4HR.getTimeInMillis(), type.ordinal(), 0);

                        if (recordHR != null) {
                            masterRecord = PacketCodec.getInstance().fromHex(recordHR.getData());
                            // Bytes still zero in the stored frame are filled from the new frame
                            // at the same index; e.g. stored 05 00 07 and new 01 02 03 merge into
                            // 05 02 07. The stored frame must be at least as long as the new one.
                            for (int i = 0; i < record.length; i++) {
                                if (masterRecord[i] == 0) {
                                    masterRecord[i] = record[i];
                                }
                            }
                        }
                    }

                    DataRecord recordToSave = new DataRecord();
                    recordToSave.setTimestamp(date4HR.getTimeInMillis());
                    recordToSave.setType(type.ordinal());

                    if (masterRecord != null) {
                        recordToSave.setData(PacketCodec.getInstance().toHex(masterRecord));
                    } else {
                        recordToSave.setData(PacketCodec.getInstance().toHex(record));
                    }

                    recordToSave.setUploaded(false);

                    database.saveRecord(recordToSave);
                    break;

                case SUMMARY:
                    long dateSum;
                    FileLogger.getInstance().log(TAG, "SUMMARY: parsing............");

                    SummaryType sType = PacketCodec.getInstance().getSummaryType(record);
                    // Activity summaries skip this block and are stored by the inner switch below
                    // with their own timestamp.
                    if (sType != SummaryType.SUM_ACTIVITY) {
                        RecordHeader recordH = new RecordHeader(record);

                        if (sType == SummaryType.SUM_PERIOD_SLEEP_QAUALITY) {
                            Calendar sleepDate = Calendar.getInstance();
                            sleepDate.clear();
                            // Calendar months are zero-based, so the header's version field less
                            // one fills the month slot, and month, day and hour fill the date,
                            // hour and minute slots.
                            int monthOffset = recordH.getVersion() - 1;
                            sleepDate.set(recordH.getYear(), monthOffset,
                                    recordH.getMonth(), recordH.getDay(), recordH.getHour(), 0);
                            dateSum = sleepDate.getTimeInMillis();

                        } else if (sType == SummaryType.SUM_UV || sType == SummaryType.SUM_DISTANCE) {
                            // This break leaves the outer switch on type, so UV and distance
                            // summaries are neither stored nor passed to the inner switch.
                            break;
                        } else {
                            // Moves the whole running clock to the header values, and later frames
                            // are timed from it.
                            setSummaryTime(recordH.getYear(), recordH.getVersion(), recordH.getMonth(), recordH.getDay(), recordH.getHour());
                            int day = recordH.getDay();

                            int hour = recordH.getHour();
                            // calendarAt puts its first argument in the hour slot and its second
                            // in the minute slot.
                            dateSum = calendarAt(day, hour).getTimeInMillis();

                            if (day == 0 && hour == 0) {
                                // All summaries share the SUMMARY type, and saveRecord keys on
                                // timestamp and type, so subtypes at the same midnight stamp are
                                // pulled back by (ordinal + 1) seconds to keep distinct rows:
                                // SUM_SLEEP_DAY, ordinal 3, lands 4000 ms earlier.
                                dateSum -= (sType.ordinal() + 1) * 1000;
                            }
                        }
                        FileLogger.getInstance().log(TAG, String.format("Type %d (Summary table %d) %s",
                                                                        type.ordinal(), sType.ordinal(),
                                                                        PacketCodec.getInstance().formatTime(dateSum)));
                        if (database != null) {
                            DataRecord sumRecord = new DataRecord();
                            sumRecord.setTimestamp(dateSum);
                            sumRecord.setType(type.ordinal());
                            sumRecord.setData(PacketCodec.getInstance().toHex(record));
                            sumRecord.setUploaded(false);

                            database.saveRecord(sumRecord);
                        }
                    }

                    switch (sType) {
                        case SUM_ACTIVITY:
                            SummaryActivityFrame recAct = new SummaryActivityFrame(record);

                            Calendar currentTime = getCurrentCalendar();
                            // Stamped one second before the clock, so a midnight summary lands at
                            // 23:59:59 of the previous day.
                            long currentTimeMillis = currentTime.getTimeInMillis() - 1000;
                            // 当前时间所在的小时(24小时制)
                            int hour = currentTime.get(Calendar.HOUR_OF_DAY);
                            // 当前时间所在的分钟
                            int min = currentTime.get(Calendar.MINUTE);

                            // At exactly midnight a stored activity summary already at 23:59:59 is
                            // compared first.
                            if (hour == 0 && min == 0) {
                                DataRecord pDateRec = database.findRecord(currentTimeMillis, type.ordinal(), sType.ordinal());
                                if (pDateRec != null) {
                                    //у нас уже есть какая - то запись о SummaryActivity
                                    byte[] pRecord = PacketCodec.getInstance().fromHex(pDateRec.getData());
                                    SummaryActivityFrame pRecAct = new SummaryActivityFrame(pRecord);
                                    //если новая информация отличается от той, которая лежит в бд, то новую добавляем на время 00:15

                                    if (pRecAct.getTotalValue() != recAct.getTotalValue() || pRecAct.getEnergy() != recAct.getEnergy()) {
                                        // Different steps or energy mean a new reading, so it is
                                        // moved to 00:15 instead of overwriting the stored one.
                                        currentTimeMillis = currentTime.getTimeInMillis() + 15 * 60 * 1000;
                                    }
                                }
                            }

                            FileLogger.getInstance().log(TAG, String.format("Type %d (Summary table %d) %s, HI: %d, Steps: %d, Cal: %d",
                                    type.ordinal(), sType.ordinal(),
                                    PacketCodec.getInstance().formatTime(currentTimeMillis), recAct.getStatus(),
                                    recAct.getTotalValue(), recAct.getEnergy()));

                            if (database != null) {
                                DataRecord sumRecord = new DataRecord();
                                sumRecord.setTimestamp(currentTimeMillis);
                                sumRecord.setType(type.ordinal());
                                sumRecord.setData(PacketCodec.getInstance().toHex(record));
                                sumRecord.setUploaded(false);

                                database.saveRecord(sumRecord);
                            }
                            break;

                        case SUM_PERIODIC_EXERCISE:
                            break;

                        // Only logged: the sleep-day frame was already stored by the block above.
                        case SUM_SLEEP_DAY:
                            SleepDaySummaryFrame sleepSumRecord = new SleepDaySummaryFrame(record);

                            Calendar sleepTime = getCurrentCalendar();
                            FileLogger.getInstance().log(TAG,String.format("Type %d (Summary table %d) %s, HI: %d" ,
                                                                            type.ordinal(), sType.ordinal(),
                                                                            PacketCodec.getInstance().formatTime(sleepTime.getTimeInMillis()),
                                                                            sleepSumRecord.getSleepHeartRate()));
                            break;

                        case SUM_PERIOD_SLEEP_QAUALITY:
                        case SUM_UV:
                        case SUM_DISTANCE:
                            break;
                        default:
                            break;
                    }
                    break;

                case HRV:
                    HrvFrame record4HRV = new HrvFrame(record);
                    HrvStatus hType = PacketCodec.getInstance().getHrvType(record);
                    // 类型为正常时，只有在HRV_DEFAULT时是正常的，HRV_UNKNOWN是未知类型
                    if (hType == HrvStatus.HRV_DEFAULT) {
                        new TimeFrame(record);

                        int hPart = record4HRV.getHour();
                        int mPart = record4HRV.getMinute();

                        // Only the time of day changes, with the minute rounded down to a quarter
                        // hour, so the date comes from the last TIME or summary frame.
                        setActivityTime(hPart, mPart);

                        Calendar date4HRV = getCurrentCalendar();
                        FileLogger.getInstance().log(TAG, "HRV: parsing......" + PacketCodec.getInstance().formatTime(date4HRV.getTimeInMillis()));
                        if (database != null) {
                            DataRecord HRVRecord = new DataRecord();
                            HRVRecord.setTimestamp(date4HRV.getTimeInMillis());
                            HRVRecord.setType(type.ordinal());
                            HRVRecord.setData(PacketCodec.getInstance().toHex(record));
                            HRVRecord.setUploaded(false);

                            database.saveRecord(HRVRecord);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 返回当前时间
     * @return current time
     */
    private Calendar getCurrentCalendar() {
        // Builds a calendar from the current clock fields without changing them.
        return PacketCodec.getInstance().makeCalendar(year, month, day, hour, minute, second);
    }

    /**
     * 记录下当前时间, 并在秒中加上15分钟
     * @return  current time
     */
    private Calendar getCalendarAndAdvance() {
        Calendar calendar = PacketCodec.getInstance().makeCalendar(year, month, day, hour, minute, second);
        // Because the second field keeps growing, makeCalendar receives values beyond 59, e.g.
        // 1800 after two calls.
        second += 15 * 60;
        return calendar;
    }

    /**
     * 返回指定日期
     * @param hour hour
     * @param minute minute
     * @return  返回指定日期
     */
    private Calendar calendarAt(int hour, int minute) {
        // Takes the date from the clock fields, with the second fixed at 0.
        return PacketCodec.getInstance().makeCalendar(year, month, day, hour, minute, 0);
    }

    /**
     * 根据数据及使用情况进行时间设置
     * @param year 年
     * @param month 月
     * @param day 日
     * @param hour 时
     * @param minute 分
     */
    private void setTime(int year, int month, int day, int hour, int minute) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        // Integer division rounds down to a quarter hour: minute 37 becomes 30.
        this.minute = (minute / 15) * 15;
        this.second = 0;
    }

    /**
     * Unlike setTime, the minute is kept as given.
     */
    private void setSummaryTime(int year, int month, int day, int hour, int minute) {
        this.year = year;
        this.month = month;
        this.hour = hour;
        this.day = day;
        this.minute = minute;
        // Minus 900 seconds, which is 15 minutes' worth, while the minute is unchanged.
        this.second = -900;
    }

    private void setActivityTime(int hour, int minute) {
        this.hour = hour;
        // Same quarter-hour rounding as setTime, leaving the date fields untouched.
        this.minute = (minute / 15) * 15;
        this.second = 0;
    }

    private void setSleepTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        // Minus 15 minutes' worth of seconds, matching setSummaryTime.
        this.second = -15*60;
    }
}
