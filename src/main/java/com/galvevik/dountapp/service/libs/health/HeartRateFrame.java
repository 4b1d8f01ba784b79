/*
 * Reads per-minute heart-rate values 0 to 14 as unsigned bytes 1 to 15. Any index above 14 returns
 * -1.
 */
package com.galvevik.dountapp.service.libs.health;

public class HeartRateFrame extends Frame
{
    public HeartRateFrame()
    {

    }

    public HeartRateFrame(byte[] framedata)
    {
        super(framedata);
    }

    int getValueAt(byte i)
    {
        if (i > 14)
            return -1;
        return data[i + 1] & 0xFF;
    }
}
