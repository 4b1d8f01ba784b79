package com.galvevik.dountapp.record;

import android.content.Context;

import com.galvevik.dountapp.service.libs.health.RecordParser;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Stores one day of watch packets through RecordParser, as the watch sync does: a night ending on
 * the day (23:07 the evening before, 420 min, 380 slept, quality 5, heart rates 62, 0, 0, 58, 50),
 * 800 steps / 32 kcal / HI 70, an exercise at 10:00 (20 min, 15 active, 2000 steps, 150 kcal,
 * heart rate 120 then 130) and an HRV reading at 11:00.
 */
public class WatchDay {

    public static long dayStart(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static void store(Context context, long day) {
        new RecordParser(context).processRecords(packets(day));
    }

    /** The day's packets, in the order the watch uploads them. */
    public static ArrayList<byte[]> packets(long day) {
        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(day);
        Calendar e = Calendar.getInstance();
        e.setTimeInMillis(day - 86400000L);
        ArrayList<byte[]> p = new ArrayList<>();
        p.add(time(e, 22));
        p.add(at(header(0x10, e, 23, 7), 6, 0x11, 0xA4, 0x7C, 0, 0, 0, 0, 0, 5));
        p.add(at(packet(0x10, 0x37, 0x55, 0x55, 0x55, 0x55), 12, 62));   // 23:00 light
        p.add(at(packet(0x10, 0x77, 0x55, 0x55, 0x55, 0x55), 12, 0));    // 23:15
        p.add(at(packet(0x10, 0xB7, 0x55, 0x55, 0x55, 0x55), 12, 0));    // 23:30
        p.add(at(packet(0x10, 0xF7, 0xAA, 0xAA, 0xAA, 0xAA), 12, 58));   // 23:45 deep
        p.add(time(d, 0));
        p.add(at(packet(0x10, 0x20, 0xAA, 0xAA, 0xAA, 0xAA), 12, 50));   // 00:00 deep
        p.add(packet(0x08, 0x29, 0x01, 0x2C, 0x00, 0x0C, 0x00, 88));     // 09:00 300 steps 12 kcal
        p.add(packet(0x08, 0x69, 0x01, 0xF4, 0x00, 0x14, 0x00, 95));     // 09:15 500 steps 20 kcal
        p.add(at(packet(0x20, 0x40, 0x03, 0x20, 0x00, 0x20), 15, 70));   // day total, HI 70
        p.add(time(d, 10));
        p.add(at(packet(0x18), 1, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120, 120));
        p.add(at(packet(0x18), 1, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130, 130));
        p.add(at(header(0x20, d, 10, 0), 6, 0, 20, 0x00, 15, 0x07, 0xD0, 0x00, 150));
        p.add(at(packet(0x28, 0x00, 0, 0, 0, 11, 0, 70, 45), 14, 60));  // HRV 11:00
        return p;
    }

    private static byte[] packet(int... bytes) {
        byte[] p = new byte[16];
        for (int i = 0; i < bytes.length; i++) p[i] = (byte) bytes[i];
        return p;
    }

    private static byte[] at(byte[] p, int index, int... values) {
        for (int i = 0; i < values.length; i++) p[index + i] = (byte) values[i];
        return p;
    }

    private static byte[] time(Calendar c, int hour) {
        int year = c.get(Calendar.YEAR);
        return packet(0x00, year >> 8, year & 0xFF, c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), hour, 0);
    }

    /** summary header: kind in the high nibble of byte 1, month in the low one, then year, day, hour, minute */
    private static byte[] header(int kind, Calendar c, int hour, int minute) {
        return packet(0x20, kind | (c.get(Calendar.MONTH) + 1), c.get(Calendar.YEAR) - 2000, c.get(Calendar.DATE), hour, minute);
    }
}
