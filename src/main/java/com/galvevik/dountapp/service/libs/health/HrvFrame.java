/*
 * Reads an HRV sample: the hour from byte 5, the minute from byte 6 rounded down to a quarter hour
 * (37 gives 30), and signed bytes 7, 8 and 14 as its three values.
 */
package com.galvevik.dountapp.service.libs.health;

public class HrvFrame extends Frame
{
    public HrvFrame()
    {

    }

    public HrvFrame(byte[] framedata)
    {
        super(framedata);
    }

    public int getHour()
    {
        return data[5];
    }

    public int getMinute()
    {
        return (data[6] / 15) * 15;
    }

    public int getHeartRate()
    {
        return data[7];
    }

    public int getStress()
    {
        return data[8];
    }

    public int getCount()
    {
        return data[14];
    }
}
