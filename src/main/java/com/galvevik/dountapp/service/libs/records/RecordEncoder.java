/*
 * Converts parsed sleep, exercise, daily and HRV objects into 16-byte bodies and stores them
 * through DatabaseHelper as hex DataRecords keyed by time and a type number. Each body starts with
 * a kind byte and takes its date fields from "yyyy-MM-dd HH:mm:ss" strings. It is framed to 18
 * bytes by wrapPayload before hex encoding. Several methods first look up a stored record at the
 * same key and copy its body, so only the bytes they write replace the stored ones. Only saveEvent
 * returns the stored record; the other save methods return null.
 */
package com.galvevik.dountapp.service.libs.records;

import android.content.Context;

import com.a.b.ActivityBpmSample;
import com.a.b.ActivityData;
import com.a.b.DailyInfo;
import com.a.b.HrvReport;
import com.a.b.SleepBpmSample;
import com.a.b.SleepData;
import com.a.b.SleepHqRecord;
import com.a.b.SleepStateRecord;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.health.DataRecord;
import com.galvevik.dountapp.service.libs.health.DatabaseHelper;
import com.galvevik.dountapp.service.libs.health.ExerciseSummaryFrame;
import com.galvevik.dountapp.service.libs.health.PacketCodec;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class RecordEncoder
{
    /**
     * Every save method reads existing records from this store and writes new ones to it.
     */
    private DatabaseHelper recordStore = null;
    UserPreferences prefStore = null;
    
    
    
    public RecordEncoder(Context context)
    {
        this.recordStore = new DatabaseHelper(context);
        this.recordStore.createTableIfNeeded();
        this.prefStore = new UserPreferences(context);
    }
    
    
    private Calendar parseDate(String str){
        // Parsing uses the default time zone. With a ParsePosition, a string that does not match
        // returns null instead of throwing.
        SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = sfd.parse(str, new ParsePosition(0));
        if(date == null){
            return null;
        }

        Calendar tmp_calendar = Calendar.getInstance();
        tmp_calendar.clear();
        tmp_calendar.setTime(date);
        return tmp_calendar;
    }


    /**
     * Each of these five helpers reparses the string and returns -1 when it does not match the
     * pattern.
     */
    private int yearOf(String time)
    {
        Calendar tmp_calendar = parseDate(time);
        return tmp_calendar != null ? tmp_calendar.get(Calendar.YEAR) : -1;
    }

    private int monthOf(String time)
    {
        Calendar tmp_calendar = parseDate(time);
        // Calendar months count from 0, so a March date gives 3.
        return tmp_calendar != null ? tmp_calendar.get(Calendar.MONTH) + 1 : -1;
    }

    private int dayOf(String time)
    {
        Calendar tmp_calendar = parseDate(time);
        return tmp_calendar != null ? tmp_calendar.get(Calendar.DAY_OF_MONTH) : -1;
    }

    private int hourOf(String time)
    {
        Calendar tmp_calendar = parseDate(time);
        return tmp_calendar != null ? tmp_calendar.get(Calendar.HOUR_OF_DAY) : -1;
    }

    private int minuteOf(String time)
    {
        Calendar tmp_calendar = parseDate(time);
        return tmp_calendar != null ? tmp_calendar.get(Calendar.MINUTE) : -1;
    }

    private byte highByte(int value)
    {
        // The value is cut to 16 bits before the shift and keeps bits 8 to 15, so 500 (0x1F4)
        // gives 0x01.
        return (byte)((short)(value) >> 8);
    }

    private byte lowByte(int value)
    {
        // Keeps bits 0 to 7, so 500 gives 0xF4.
        return (byte)((short)(value));
    }

    // frames a 16-byte payload between a head and a tail marker byte
    private byte[] wrapPayload(byte[] payload)
    {
        // Other methods here copy from index 1 of a decoded record to get back exactly this
        // 16-byte body.
        byte[] val = new byte[18];
        val[0] = (byte)0xD5;
        val[17] = (byte)0xFF;
        System.arraycopy(payload, 0, val, 1, payload.length);
        return val;
    }

    /**
     * Stores a sleep-quality value as a type-4 record keyed one second before the parsed record
     * time. It returns null when the time does not parse.
     */
    public DataRecord saveEvent(SleepHqRecord rec)
    {
        byte[] val = new byte[16];
        Arrays.fill(val, (byte)0);
        val[0] = 0x20;
        // The high nibble 0x3 marks the kind and the low nibble holds the month, so month 11 gives
        // 0x3B. Byte 2 is the year minus 2000.
        val[1] |= 0x30 | (0x0F & monthOf(rec.recordTime));
        // If the time does not parse, these helpers give -1, but the null check below returns
        // before anything is stored.
        val[2] = (byte)(yearOf(rec.recordTime) - 2000);
        val[3] = (byte)dayOf(rec.recordTime);
        val[4] = (byte)hourOf(rec.recordTime);
        val[5] = (byte)minuteOf(rec.recordTime);

        Calendar tmp_calendar = parseDate(rec.recordTime);
        if (tmp_calendar == null)
            return null;

        long millis = tmp_calendar.getTimeInMillis() - 1000;
        // Rejects only the time one second after the epoch, whose shifted key would be 0.
        if (millis == 0)
            return null;

        DataRecord currentRecord = recordStore.findRecord(millis, 4, 3);
        if (currentRecord != null)
        {
            // A stored record at this key replaces the whole body built above, date bytes
            // included, so afterwards only byte 13 differs from it.
            System.arraycopy(PacketCodec.getInstance().fromHex(currentRecord.getData()), 1, val, 0, 16);
        }
        // Only the low 8 bits of hqValue are kept, so 300 stores 0x2C.
        val[13] = lowByte((int)rec.hqValue);

        DataRecord record = new DataRecord(millis,
                4, PacketCodec.getInstance().toHex(wrapPayload(val)), true);
        recordStore.saveRecord(record);
        return record;
    }

    /**
     * Saves a type-4 sleep summary at the session start. It then saves one type-2 record for each
     * heart-rate sample whose quarter-hour slot has no record yet. It returns null even on
     * success.
     */
    public DataRecord saveSleepSession(SleepData session)
    {
        byte[] val = new byte[16];
        Arrays.fill(val, (byte)0);
        val[0] = 0x20;
        val[1] |= 0x10 | (0x0F & monthOf(session.getStartTime()));
        val[2] = (byte)(yearOf(session.getStartTime()) - 2000);
        val[3] = (byte)dayOf(session.getStartTime());
        val[4] = (byte)hourOf(session.getStartTime());
        val[5] = (byte)minuteOf(session.getStartTime());

        // Total time is 12 bits: the low nibble of byte 6 plus byte 7 (500 = 0x1F4 gives 0x1 and
        // 0xF4). Deep sleep keeps bits 8 to 11 in the high nibble of byte 6 and bits 0 to 7 in
        // byte 8.
        val[6] = (byte)((0xF0 & (highByte(session.getDeepSleepTime()) << 4)) |
                (0x0F & highByte(session.getTotalTime())));
        val[7] = (byte)(0xFF & lowByte(session.getTotalTime()));
        val[8] = (byte)(0xFF & lowByte(session.getDeepSleepTime()));
        // Only the low 8 bits of the toss count are kept.
        val[14] = (byte)session.getTossCount();

        Calendar tmp_calendar = parseDate(session.getStartTime());
        if (tmp_calendar == null)
            return null;

        long millis = tmp_calendar.getTimeInMillis();
        DataRecord record = new DataRecord(millis,
                4, PacketCodec.getInstance().toHex(wrapPayload(val)), true);
        // Unlike saveEvent, this method does not look up a stored record before saving the
        // summary.
        recordStore.saveRecord(record);

        for(SleepBpmSample bpm:session.getBpms())
        {
            byte[] bpmvals = new byte[16];
            Arrays.fill(bpmvals, (byte)0);

            bpmvals[0] = 0x10;
            // The minute is rounded down to 0, 15, 30 or 45, and &0x7 then gives 0, 7, 6 or 5. At
            // 23:37 this is 6, so byte 1 becomes 0xC0 | 0x17 = 0xD7.
            int min = minuteOf(bpm.time)/15*15;
            min &= 0x7;

            bpmvals[1] = (byte)((byte)((min)<<5) | ((byte)hourOf(bpm.time)) & 0x1F);

            // align the sample time to its 15-minute slot
            millis = parseDate(bpm.time).getTimeInMillis() % (15*60*1000);
            // Slot boundaries are counted from the epoch, so 01:37:20 becomes 01:30:00.
            millis = parseDate(bpm.time).getTimeInMillis() - millis;

            DataRecord currentRecord = recordStore.findRecord(millis, 2, 0);

            // A slot that already has a type-2 record is skipped entirely, so the first record
            // written for a slot is kept.
            if (currentRecord != null)
                continue;

            int state = 0;
            // Times are matched by exact string equality. A sample with no matching state keeps 0,
            // and bytes 2 to 5 stay zero.
            for(SleepStateRecord rec:session.getStates())
            {
                if (rec.getTime().equals(bpm.time)){
                    state = rec.getState();
                    break;
                }
            }

            if (state != 0)
            {
                // repeat the 2-bit state across the whole byte
                byte stateBlock = (byte)((byte)state |
                        (((byte)state)<<2) |
                        (((byte)state)<<4) |
                        (((byte)state)<<6));
                for(int i=2; i<6; i++)
                    bpmvals[i] = stateBlock;
            }

            int lightsleep = session.getLightSleepTime();
            if (lightsleep != 0)
            {
                // Byte 10 keeps bits 12 to 15 of the light-sleep total in its high nibble and byte
                // 11 keeps bits 0 to 7, so 500 (0x1F4) gives 0x00 and 0xF4. The same session total
                // goes into every sample record.
                bpmvals[10] = (byte)((byte)(0xF0 & highByte(lightsleep)));
                bpmvals[11] = lowByte(lightsleep);
            }

            if (bpm.heartRate != 0)
                bpmvals[12] = (byte)bpm.heartRate;

            DataRecord record2 = new DataRecord(millis, 2,
                    PacketCodec.getInstance().toHex(wrapPayload(bpmvals)), true);
            recordStore.saveRecord(record2);
        }

        return null;
    }

    /**
     * Saves a type-4 exercise summary, decodes it again, and then writes type-3 records that each
     * hold 15 per-minute heart rates. The summary locals read ActivityData fields as shown: steps
     * becomes active time, effectiveTime becomes duration, and totalTime becomes average heart
     * rate.
     */
    public DataRecord saveHeartRate(ActivityData session)
    {
        String start_time = session.startTime;
        int summary_active_time = session.steps;
        int summary_duration = session.effectiveTime;
        int summary_average_heart_rate = session.totalTime;
        int specific_calories = (int)session.calories;

        byte[] summary_val = new byte[16];
        Arrays.fill(summary_val, (byte)0);
        summary_val[0] = 0x20;
        summary_val[1] |= 0x20 | (0x0F & monthOf(start_time));
        summary_val[2] = (byte)(yearOf(start_time) - 2000);
        summary_val[3] = (byte)dayOf(start_time);
        summary_val[4] = (byte)hourOf(start_time);
        summary_val[5] = (byte)minuteOf(start_time);
        summary_val[6] = highByte(summary_average_heart_rate);
        summary_val[7] = lowByte(summary_average_heart_rate);
        // The high nibble of byte 8 holds bits 16 to 19 of active time. The low nibble holds bits
        // 8 to 11 of duration, and byte 9 holds bits 0 to 7 of duration.
        summary_val[8] = (byte)((byte)((0xF0 & (summary_active_time >> 12))) | (0xF & highByte(summary_duration)));
        summary_val[9] = lowByte(summary_duration);
        // Active time is 20 bits: bits 16 to 19 in the high nibble of byte 8, bits 8 to 15 in byte
        // 10 and bits 0 to 7 in byte 11. For 70000 (0x11170) these are 0x1, 0x11 and 0x70.
        summary_val[10] = (byte)((0xFF & (summary_active_time >> 8)));
        summary_val[11] = (byte)((0xFF & summary_active_time));
        // Calories are 16 bits, with bits 8 to 15 in byte 12 and bits 0 to 7 in byte 13.
        summary_val[12] = (byte)((0xFF & (specific_calories >> 8)));
        summary_val[13] = (byte)(0xFF & specific_calories);

        Calendar tmp_calendar = parseDate(start_time);

        long millis = tmp_calendar.getTimeInMillis();
        DataRecord summary_record = new DataRecord(millis,
                4, PacketCodec.getInstance().toHex(wrapPayload(summary_val)), true);

        recordStore.saveRecord(summary_record);

        // Decoding the frame just built means the start minute and duration come from the packed
        // bytes, not from the object.
        ExerciseSummaryFrame summary = new ExerciseSummaryFrame(wrapPayload(summary_val));
        summary.decode();
        int start_offset_minutes = summary.getStartMinute();
        // The loop is lengthened by the start minute modulo 15. A start minute of 37 and a
        // 20-minute exercise give 7 + 20 = 27 steps.
        int duration_minutes = summary.getExerciseDuration() + (start_offset_minutes % 15);
        int i = 0;
        int offset = 0;

        // heart rates keyed by their whole-minute timestamp
        HashMap<String, Integer> bpmMap = new HashMap<>();
        for(ActivityBpmSample bpm:session.bpms)
        {
            long tmp = PacketCodec.getInstance().parseTime(bpm.time);
            // Samples are cut to the whole minute so that lookups by formatted minute match. A
            // later sample in the same minute replaces an earlier one.
            tmp = tmp - tmp % 60000;
            bpmMap.put(PacketCodec.getInstance().formatTime(tmp), bpm.heartRate);
        }
        Arrays.fill(summary_val, (byte)0);
        // The summary buffer is reused for the per-minute records, with kind byte 0x18.
        summary_val[0] = 0x18;

        tmp_calendar = parseDate(start_time);

        millis = tmp_calendar.getTimeInMillis();

        DataRecord currentRecord = recordStore.findRecord(millis, 3, 0);

        // If a type-3 record already exists at the start time, no per-minute records are written,
        // even though the summary above was already saved.
        if (currentRecord != null)
            return null;

        while(i < duration_minutes)
        {
            long tmp_time = offset*(1000*60) + millis;
            String time = PacketCodec.getInstance().formatTime(tmp_time);
            int heartRate = 0;
            if (bpmMap.containsKey(time)){
                heartRate = bpmMap.get(time);
            }

            if (heartRate != 0 ) {
                // Minute i goes into byte (i%15)+1, so minute 0 lands in byte 1 and minute 14 in
                // byte 15. Byte 0 stays the kind byte.
                summary_val[(i % 15) + 1] = (byte) heartRate;
            }

            // one record per 15 minutes, or for the last partial block
            if ((i%15) == 14 || i==duration_minutes-1){

                // Block i/15 is keyed 15·(i/15) minutes after the start, so i=14 uses the start
                // itself and i=29 uses start+15 minutes.
                DataRecord record = new DataRecord(millis + (i/15)*15*60*1000,
                        3, PacketCodec.getInstance().toHex(wrapPayload(summary_val)), true);
                recordStore.saveRecord(record);


                Arrays.fill(summary_val, (byte)0);
                summary_val[0] = 0x18;

                // After saving, the buffer is seeded from any record already stored at the next
                // block's key. Minutes with no heart rate then keep the stored bytes, including
                // that record's byte 0.
                long full_millis = millis + (i/15)*15*60*1000;
                DataRecord qrecord = recordStore.findRecord(full_millis+ 15*60*1000, 3, 0);

                if (qrecord != null){
                    System.arraycopy(PacketCodec.getInstance().fromHex(qrecord.getData()), 1, summary_val, 0, 16);
                }
            }

            i += 1;
            offset += 1;
        }

        return null;

    }

    /**
     * Writes up to 96 type-1 quarter-hour records for the day of startTime, then a type-4 daily
     * summary at that midnight. steps and calories need at least 96 entries, and bpmValues needs
     * at least 24 rows of 4.
     */
    public DataRecord saveSteps(DailyInfo session)
    {
        String mac = session.deviceId;
        String start_time = session.startTime;
        double[] calories = session.caloriesValues;
        double[] steps = session.stepsValues;
        double bpms[][] = session.bpmValues;

        // The current time is taken once; slots at or after it are built but not saved.
        Calendar tmp_calendar1 = Calendar.getInstance();

        PacketCodec codec = PacketCodec.getInstance();
        long base_millis = codec.parseTime(start_time);
        Calendar tmp_calendar = Calendar.getInstance();
        tmp_calendar.clear();
        tmp_calendar.setTimeInMillis(base_millis);
        tmp_calendar.set(Calendar.HOUR_OF_DAY, 0);
        tmp_calendar.set(Calendar.MINUTE, 0);
        tmp_calendar.set(Calendar.SECOND, 0);
        // Midnight of the start day, which is the key of slot 0.
        base_millis = tmp_calendar.getTimeInMillis();
        int base_steps = 0;
        int base_calories = 0;

        for(int i=0; i< 96; i++)
        {
            long millis = i*15*60*1000 + base_millis;
            byte[] val = new byte[16];
            Arrays.fill(val, (byte)0);

            DataRecord currentRecord = recordStore.findRecord(millis, 1, 0);

            if (currentRecord != null)
            {
                // A stored body is kept. Byte 0 and byte 1 are always rewritten, but the step,
                // calorie and heart-rate bytes change only when the new value is nonzero.
                System.arraycopy(PacketCodec.getInstance().fromHex(currentRecord.getData()), 1, val, 0, 16);
            }

            val[0] = 0x08;

            int step = (int)steps[i];
            int calorie = (int)calories[i];
            // Rows are hours and columns are quarters, so i=37 reads bpms[9][1].
            int bpm = (int)bpms[i/4][i%4];
            if (step != 0)
                base_steps += step;

            if (calorie != 0)
                base_calories += calorie;

            // i%4 from 0 to 3 maps to 1, 3, 5, 7. For i=37 this gives 3, so byte 1 is 0x60 | 9 =
            // 0x69.
            int t = ((i%4+1)*2-1) & 0x7;
            val[1] = (byte)((byte)(t<<5) | (((byte)(i/4) & 0x1F)));
            if (step != 0) {
                // Steps take 12 bits: bits 8 to 11 go in the low nibble of byte 2 and bits 0 to 7
                // in byte 3, so 1000 (0x3E8) gives 0x03 and 0xE8. Calories below use bytes 4 and 5
                // the same way.
                val[2] = (byte) ((0xF & highByte(step)));
                val[3] = (byte) (lowByte(step));
            }
            if (calorie != 0) {
                val[4] = (byte) ((0xF & highByte(calorie)));
                val[5] = (byte) (lowByte(calorie));
            }

            if (bpm != 0)
                val[7] = (byte) bpm;

            DataRecord record = new DataRecord(millis,
                    1, PacketCodec.getInstance().toHex(wrapPayload(val)), true);

            // only slots that have already passed are stored
            if (tmp_calendar1.getTimeInMillis() > millis){
                recordStore.saveRecord(record);
            }
        }


        // Index 96 holds the daily total from SummaryPayload. The sum of the quarters is raised to
        // it when that total is larger, so a sum of 8000 and a total of 8500 give 8500.
        if (steps.length > 96 && calories.length > 96){
            if (base_steps < steps[96]){
                base_steps = (int)steps[96];
            }

            if (base_calories < calories[96]){
                base_calories = (int)calories[96];
            }
        }

        //summary
        byte[] summary_val = new byte[16];
        Arrays.fill(summary_val, (byte)0);

        summary_val[0] = 0x20;

        // The day is added here and subtracted again for both the lookup and the key, so the
        // summary sits at the same midnight as slot 0.
        base_millis += 1000*3600*24;

        DataRecord tmp_summary_record = recordStore.findRecord(base_millis-1000*3600*24, 4, 4);

        if (tmp_summary_record!= null){
            System.arraycopy(PacketCodec.getInstance().fromHex(tmp_summary_record.getData()), 1, summary_val, 0, 16);
        }

        // Byte 1 has kind 0x4 in its high nibble and bits 16 to 19 of the step total in its low
        // nibble. Bytes 2 and 3 hold bits 8 to 15 and 0 to 7, so 70000 gives 0x41, 0x11 and 0x70.
        summary_val[1] = (byte)((0x40) | (0xF & (base_steps >> 16)));
        if (base_steps != 0) {
            summary_val[2] = (byte) (base_steps >> 8);
            summary_val[3] = (byte) (0xFF & base_steps);
        }

        if (base_calories != 0) {
            // The calorie total keeps 16 bits, in bytes 4 and 5.
            summary_val[4] = (byte) (base_calories >> 8);
            summary_val[5] = (byte) (0xFF & base_calories);
        }


        DataRecord summary_record = new DataRecord(base_millis-1000*3600*24,
                4, PacketCodec.getInstance().toHex(wrapPayload(summary_val)), true);

        recordStore.saveRecord(summary_record);

        return null;
    }

    /**
     * Writes type-5 records for the quarter-hour slots whose formatted time appears in any of the
     * three series. Each series is read at the index of its own time point; a series without the
     * slot gives 0.
     */
    public DataRecord saveActivity(HrvReport session)
    {
        String start_time = session.startTime;
        double[] rr = session.scores;
        double[] rmssd = session.rmssd;
        double[] sdnn = session.sdnn;
        String[] stamp = session.scoresTimePoints;
        String[] stamp_ddn = session.rmssdTimePoints;
        String[] stamp_rr = session.sdnnTimePoints;

        // Returns early only when all three value arrays are empty. Each time-point array must
        // line up index for index with its values.
        if (rr.length <=0 && rmssd.length <= 0 && sdnn.length <= 0)
            return null;

        int base_rr = 0;
        int base_rmssd = 0;
        int base_sdnn = 0;
        Calendar tmp_calendar2 = Calendar.getInstance();

        PacketCodec codec = PacketCodec.getInstance();
        long base_millis = codec.parseTime(start_time);
        Calendar tmp_calendar = Calendar.getInstance();
        tmp_calendar.clear();
        tmp_calendar.setTimeInMillis(base_millis);
        tmp_calendar.set(Calendar.HOUR_OF_DAY, 0);
        tmp_calendar.set(Calendar.MINUTE, 0);
        tmp_calendar.set(Calendar.SECOND, 0);
        // Midnight of the start day, from which the 96 slots are counted.
        base_millis = tmp_calendar.getTimeInMillis();

        for(int i=0; i< 96; i++)
        {
            //get stamp
            long millis = i*15*60*1000 + base_millis;
            // Slots are matched by exact string equality, so a time point with nonzero seconds
            // matches no slot.
            String stamp_str = PacketCodec.getInstance().formatTime(millis);
            int index = -1;
            for(int k=0; k<stamp.length; k++){
                if (stamp[k].equals(stamp_str)){
                    index = k;
                    break;
                }
            }
            int index_rmssd = Arrays.asList(stamp_ddn).indexOf(stamp_str);
            int index_sdnn = Arrays.asList(stamp_rr).indexOf(stamp_str);
            boolean ok = index >= 0 || index_rmssd >= 0 || index_sdnn >= 0;

            if (!ok)
                continue;

            byte[] val = new byte[16];
            Arrays.fill(val, (byte)0);

            DataRecord currentRecord = recordStore.findRecord(millis, 5, 0);

            if (currentRecord != null)
            {
                // A stored body is kept, and only the nonzero values below overwrite its bytes.
                System.arraycopy(PacketCodec.getInstance().fromHex(currentRecord.getData()), 1, val, 0, 16);
            }

            val[0] = 0x28;

            // Scores go to byte 14, rmssd to byte 8 and sdnn to byte 7, each cut to 8 bits.
            int tmp_rr = index < 0 ? 0 : (int)rr[index];
            int tmp_rmssd = index_rmssd < 0 ? 0 : (int)rmssd[index_rmssd];
            int tmp_sdnn = index_sdnn < 0 ? 0 : (int)sdnn[index_sdnn];
            if (tmp_rr != 0)
                base_rr += tmp_rr;

            if (tmp_rmssd != 0) {
                base_rmssd += tmp_rmssd;
            }

            if (tmp_sdnn != 0)
                base_sdnn += tmp_sdnn;

            if (tmp_rr != 0)
                val[14] = (byte)tmp_rr;

            if (tmp_rmssd != 0)
                val[8] = (byte)tmp_rmssd;

            if (tmp_sdnn != 0)
                val[7] = (byte)tmp_sdnn;

            // Bytes 5 and 6 hold the slot's hour and minute, so i=37 gives 9 and 15.
            val[6] = (byte)((i%4)*15);
            val[5] = (byte)(i/4);

            DataRecord record = new DataRecord(millis,
                    5, PacketCodec.getInstance().toHex(wrapPayload(val)), true);

            // ok is already true here, so every matched slot is saved whatever its time.
            if (tmp_calendar2.getTimeInMillis() > millis || ok){
                recordStore.saveRecord(record);
            }
        }

        return null;
    }
}
