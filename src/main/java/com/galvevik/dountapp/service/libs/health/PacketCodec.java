/*
 * Converts between stored hex strings and raw frame bytes and decodes a frame's data type, summary
 * type and HRV status from bit fields. It also formats and parses "yyyy-MM-dd HH:mm:ss" times in
 * the default time zone. Callers reach it through a lazily created shared instance. The type
 * decoders drop a leading byte from input longer than 16 bytes, as Frame.setData does. They log
 * any code outside their enum and return its UNKNOWN value instead.
 */
package com.galvevik.dountapp.service.libs.health;

import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class PacketCodec
{
    private static PacketCodec instance = null;
    public PacketCodec()
    {
    }
    /**
     * Synchronized so that concurrent first calls create a single shared instance.
     */
    public static synchronized PacketCodec getInstance()
    {
        if (instance == null) {
            instance = new PacketCodec();
        }
        return instance;
    }

    public Calendar makeCalendar(int year, int mon, int date, int hour, int min, int sec)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // mon is 1-based and becomes Calendar's 0-based month. Because the calendar was cleared
        // first, the milliseconds are zero.
        cal.set(year, mon - 1, date, hour, min, sec);
        return cal;
    }

    public long parseTime(String timestring)
    {
        long t= 0;
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // With a ParsePosition, parse returns null on bad input instead of throwing.
            // cal.setTime(null) then throws, and the catch turns that into a result of 0.
            Date date = sdf.parse(timestring, new ParsePosition(0));

            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.setTime(date);

            t = cal.getTimeInMillis();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return t;
    }

    public String formatTime(long t)
    {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTimeInMillis(t);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The default time zone is used, so the same instant can format to different keys on
        // devices in different zones.
        return sdf.format(cal.getTime());
    }

    public String toHex(final byte[] data)
    {
        final int len = data.length;

        String out_string = new String();
        for (int k = 0; k < len; ++k)
        {
            // Two lowercase hex digits per byte, high nibble first: byte -1 gives "ff" and 10
            // gives "0a". The mask after the shift drops sign extension.
            out_string += Integer.toHexString((data[k] >> 4) & 0x0F);
            out_string += Integer.toHexString(data[k] & 0x0F);
        }

        return out_string;
    }

    public byte[] fromHex(String data)
    {
        int len = data.length();
        byte[] buf = new byte[len/2];
        for (int k=0;k<len;k+=2)
        {
            // Expects an even-length string. An odd length makes charAt(k + 1) throw. A non-hex
            // character gives a digit of -1, and the byte is still built from it without error.
            buf[k/2] = (byte)((Character.digit(data.charAt(k), 16) << 4) + Character.digit(data.charAt(k+1), 16));
        }

        return buf;
    }

    public DataType getDataType(byte[] framedata)
    {
        final byte[] data;
        if (framedata.length>16)
        {
            data = Arrays.copyOfRange(framedata,1,17);
        } else {
            data = framedata;
        }

        // The type is bits 3 to 5 of byte 0: 0x28 gives (0x28 >> 3) & 7 = 5, the sixth DataType
        // constant.
        final int typeint = (data[0] >> 3) & 0x07;
        DataType retType;
        try
        {
            retType = DataType.values()[typeint];
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            FileLogger.getInstance().log("[ERATYPE]", "get type error: " + ex.toString());
            retType= DataType.UNKNOWN;
        }

        return retType;
    }

    public SummaryType getSummaryType(byte[] framedata)
    {
        if (framedata.length<16)
            return SummaryType.SUM_UNKNOWN;

        final byte[] data;
        if (framedata.length>16)
        {
            data = Arrays.copyOfRange(framedata,1,17);
        } else {
            data = framedata;
        }

        // The high nibble is shifted without masking, so 0x35 gives 3. A byte of 0x80 or above
        // gives a negative index, which the catch maps to SUM_UNKNOWN.
        final int typeint = data[1] >> 4;
        SummaryType retType = null;
        try
        {
            retType = SummaryType.values()[typeint];
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            FileLogger.getInstance().log("[SUMMARYTYPE]", "get type error: " + ex.toString());
            retType = SummaryType.SUM_UNKNOWN;
        }

        return retType;
    }

    public HrvStatus getHrvType(byte[] framedata)
    {
        if (framedata.length<16)
            return HrvStatus.HRV_UNKNOWN;

        final byte[] data;
        if (framedata.length>16)
        {
            data = Arrays.copyOfRange(framedata,1,17);
        } else {
            data = framedata;
        }

        // Same nibble as getSummaryType, looked up in the HrvStatus constants.
        final int typeint = data[1] >> 4;
        HrvStatus retType = null;
        try
        {
            retType = HrvStatus.values()[typeint];
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            FileLogger.getInstance().log("[HRVTYPE]", "get type error: " + ex.toString());
            retType = HrvStatus.HRV_UNKNOWN;
        }

        return retType;
    }
}
