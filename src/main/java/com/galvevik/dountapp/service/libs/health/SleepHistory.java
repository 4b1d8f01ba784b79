/*
 * Reconstructs the sleep sessions that end on one day. The constructor scans SUMMARY records
 * around the day and hands only sleep-quality ones to the inherited handler, and onSleepQuality
 * keeps each session whose end falls on dayMillis. parseSleepStages then loads the SLEEP records
 * covering each session, reduces each record to one heart-rate value and one stage, and selects
 * session 0. selectSession copies one session's series into the shared heartRates and stages lists
 * and fills the time, duration, quality and average fields, so every getter reflects the session
 * selected last.
 */
package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class SleepHistory extends RecordHandler {
    private int averageHeartRate;
    private int quality;
    private int durationMinutes;
    private int totalMinutes;
    private String startTime;
    private String midTime;
    private String endTime;
    private long startOffsetMillis;
    private long startMillis;
    /**
     * Sessions are kept in the order their summary frames arrive; heartRates and stages hold
     * copies of the selected session's series.
     */
    ArrayList<SleepSession> sessions = new ArrayList<>();
    ArrayList<Integer> heartRates = new ArrayList<>();
    ArrayList<Integer> stages = new ArrayList<>();
    long dayMillis;

    class SleepSession {
        public int startHour;
        public int startMinute;
        public int durationMinutes;
        public int sleep_total_mins;
        public long startMillis;
        public ArrayList<Integer> heartRates = new ArrayList<>();
        public int quality;
        public int reserved;
        public ArrayList<Integer> stages = new ArrayList<>();

        public SleepSession() {
        }
    }

    public SleepHistory() {
    }

    public SleepHistory(Context context, long dayMillis, boolean onlyNew) {
        super(context);
        this.dayMillis = dayMillis;
        DataRecord[] records = store.getRecordsAround(dayMillis, DataType.SUMMARY.ordinal());
        if (records != null) {
            for (DataRecord r : records) {
                if (!onlyNew || !r.isUploaded()) {
                    byte[] bytes = PacketCodec.getInstance().fromHex(r.getData());
                    if (PacketCodec.getInstance().getSummaryType(bytes) == SummaryType.SUM_PERIOD_SLEEP_QAUALITY) {
                        handleRecord(r);
                    }
                }
            }
        }
        // Runs after all summaries are handled, because it needs the full session list.
        parseSleepStages();
    }

    private void parseSleepStages() {
        for (int i = 0; i < this.sessions.size(); i++) {
            SleepSession s = this.sessions.get(i);
            // Sleep records are read up to 15 minutes past the end of the session
            DataRecord[] records = store.getRecordsBetween(s.startMillis, s.startMillis + s.durationMinutes * 60000 + 900000L, DataType.SLEEP.ordinal());
            if (records != null) {
                for (DataRecord r : records) {
                    byte[] bytes = PacketCodec.getInstance().fromHex(r.getData());
                    SleepFrame frame = new SleepFrame(bytes);
                    int heartRate = frame.getSleepScore();
                    SleepStage stage = SleepStage.NOT_SLEEP;
                    int nCount = 0;
                    int dCount = 0;
                    int i2 = 0;
                    // Deep and light nibbles are counted; any other non-NOT_SLEEP nibble sets the
                    // stage directly, and the last such nibble wins.
                    while (i2 < 16) {
                        byte nibble = frame.getNibble((byte) i2);
                        if (nibble != SleepStage.NOT_SLEEP.ordinal()) {
                            if (nibble == SleepStage.DEEP_SLEEP.ordinal()) {
                                dCount++;
                            } else if (nibble == SleepStage.LIGHT_SLEEP.ordinal()) {
                                nCount++;
                            } else {
                                stage = SleepStage.values()[nibble];
                            }
                        }
                        i2++;
                    }
                    // Seven or more deep nibbles mean DEEP_SLEEP. Otherwise any deep or light
                    // nibble means LIGHT_SLEEP: 3 deep and 2 light give LIGHT_SLEEP, 8 deep give
                    // DEEP_SLEEP. With neither, the stage stays NOT_SLEEP or the last other stage
                    // seen.
                    if (dCount >= 7) {
                        stage = SleepStage.DEEP_SLEEP;
                    } else if (nCount != 0 || dCount != 0) {
                        stage = SleepStage.LIGHT_SLEEP;
                    }
                    // Each record adds one heart-rate and stage pair, so both series keep the same
                    // length and the order in which the store returned the records.
                    s.heartRates.add(Integer.valueOf(heartRate));
                    s.stages.add(Integer.valueOf(stage.ordinal()));
                    this.sessions.set(i, s);
                }
            }
        }
        // With no sessions this does nothing, leaving the times null and the numbers 0.
        selectSession(0);
    }

    public int getSessionCount() {
        return this.sessions.size();
    }

    public void selectSession(int session) {
        // An index at or past the session count is ignored and keeps the previous selection.
        if (session < this.sessions.size()) {
            this.heartRates.clear();
            this.stages.clear();
            SleepSession s = this.sessions.get(session);
            Iterator it = s.heartRates.iterator();
            while (it.hasNext()) {
                this.heartRates.add(Integer.valueOf(((Integer) it.next()).intValue()));
            }
            it = s.stages.iterator();
            while (it.hasNext()) {
                this.stages.add(Integer.valueOf(((Integer) it.next()).intValue()));
            }
            // For a session starting 23:37 lasting 480 minutes, the start is 1417, the end 1897
            // and the middle 1417 + 240 = 1657 minutes.
            int startMinutes = (s.startHour * 60) + s.startMinute;
            this.startTime = formatClock(startMinutes);
            this.startOffsetMillis = (long) ((60 * startMinutes) * 1000);
            int timeEnd = startMinutes + s.durationMinutes;
            this.endTime = formatClock(timeEnd);
            int mid = startMinutes + ((timeEnd - startMinutes) / 2);
            this.midTime = formatClock(mid);
            this.durationMinutes = s.durationMinutes;
            this.totalMinutes = s.sleep_total_mins;
            this.quality = s.quality;
            int sum = 0;
            int count = 0;
            Iterator it2 = this.heartRates.iterator();
            while (it2.hasNext()) {
                int v = ((Integer) it2.next()).intValue();
                if (v != 0) {
                    sum += v;
                    count++;
                }
            }
            // Zero heart rates are skipped, and the average uses integer division.
            this.averageHeartRate = 0;
            if (count != 0) {
                this.averageHeartRate = sum / count;
            }
            // Adds back the minutes dropped by the quarter-hour rounding in onSleepQuality: a
            // 23:37 start stored as 23:30 becomes 23:30 + 7 minutes.
            this.startMillis = s.startMillis + (s.startMinute % 15) * 60 * 1000;
        }
    }

    @Override
    public void onSleepQuality(SleepSummaryFrame frame, Calendar calendar) {
        int year = frame.getYear();
        int month = frame.getVersion();
        int day = frame.getMonth();
        int hour = frame.getDay();
        int minute = frame.getHour();
        formatTime(hour, minute);
        String.format("%4d-%2d-%2d", new Object[]{Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day)});
        int duration = frame.getSleepDuration();
        int total = frame.getSleepTotal();
        int quality = frame.getSleepQuality();
        SleepSession session = new SleepSession();
        session.startHour = hour;
        session.startMinute = minute;
        session.durationMinutes = duration;
        session.sleep_total_mins = total;
        session.reserved = 0;
        session.quality = quality;
        session.startMillis = dayStartMillis(year, month - 1, day);
        // start time rounded down to the quarter hour
        session.startMillis += (long) (hour * 60 * 60 * 1000 + minute / 15 * 15 * 60 * 1000);
        long timeEnd = session.startMillis + duration * 60 * 1000;
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.clear();
        endCalendar.setTimeInMillis(timeEnd);
        // A session starting 23:30 the previous day and lasting 480 minutes ends 07:30 on this day
        // and is kept; one ending on another day is dropped.
        if (dayStartMillis(endCalendar) == this.dayMillis) {
            this.sessions.add(session);
        }
    }

    public int[] getHeartRates() {
        int[] rates = new int[this.heartRates.size()];
        for (int i = 0; i < rates.length; i++) {
            rates[i] = this.heartRates.get(i).intValue();
        }
        return rates;
    }

    public int[] getStages() {
        int[] sages = new int[this.stages.size()];
        for (int i = 0; i < sages.length; i++) {
            sages[i] = this.stages.get(i).intValue();
        }
        return sages;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public String getMidTime() {
        return this.midTime;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public long getStartMillis() {
        return this.startMillis;
    }

    /**
     * Truncates the percentage, e.g. 420 of 480 minutes gives 87. With a duration of 0, a positive
     * total gives Integer.MAX_VALUE and a zero total gives 0 (NaN cast to int).
     */
    public int getSleepEfficiency() {
        return (int) (this.totalMinutes * 100.0 / this.durationMinutes);
    }

    public String getDurationText() {
        int hours = this.durationMinutes / 60;
        int minutes = this.durationMinutes % 60;
        // Width 2 pads with spaces, so 485 minutes gives " 8h  5m".
        return String.format("%2dh %2dm", Integer.valueOf(hours), Integer.valueOf(minutes));
    }

    public int getDurationMinutes() {
        return this.durationMinutes;
    }

    public int getTotalMinutes() {
        return this.totalMinutes;
    }

    public int getAverageHeartRate() {
        return this.averageHeartRate;
    }

    public int getQuality() {
        return this.quality;
    }

    /**
     * Returns the same zero-skipping average as getAverageHeartRate.
     */
    public int getMeanHeartRate() {
        return this.averageHeartRate;
    }
}
