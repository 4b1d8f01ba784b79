/*
 * Reads a time frame: bytes 3 to 6 as hour, minute, second and day of week, and bytes 1 and 2 as
 * one code.
 */
package com.galvevik.dountapp.service.libs.health;

public class TimeFrame extends Frame
{
    public TimeFrame()
    {

    }

    public TimeFrame(byte[] framedata)
    {
        super(framedata);
    }

    public int getCode()
    {
        // %02x prints each byte as two unsigned digits, and the short cast makes codes of 0x8000
        // and above negative: bytes 0xFF and 0x80 give -128.
        return (short)Integer.parseInt(String.format("%02x%02x", data[1], data[2]),16);
    }

    public int getHour()
    {
        return data[3];
    }

    public int getMinute()
    {
        return data[4];
    }

    public int getSecond()
    {
        return data[5];
    }

    public int getDayOfWeek()
    {
        return data[6];
    }
}
