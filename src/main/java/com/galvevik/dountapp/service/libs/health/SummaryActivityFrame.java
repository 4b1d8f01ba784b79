/*
 * Reads a 20-bit total from byte 1's low nibble and bytes 2 to 3, a 16-bit energy value from bytes
 * 4 to 5 with a signed high byte, and signed byte 15 as the status.
 */
package com.galvevik.dountapp.service.libs.health;

public class SummaryActivityFrame extends Frame
{
    public SummaryActivityFrame()
    {

    }

    public SummaryActivityFrame(byte[] framedata)
    {
        super(framedata);
    }

    public int getTotalValue()
    {
        return ((((data[1] & 0xf) * 256) + (data[2] & 0xff)) * 256) + (data[3] & 0xff);
    }

    public int getEnergy()
    {
        return (data[4] * 256) + (data[5] & 0xff);
    }

    public int getStatus()
    {
        return data[15];
    }

}
