/*
 * Two 12-bit values share the nibbles of byte 6. The duration takes byte 6's low nibble with byte
 * 7, and the total takes its high nibble with byte 8. For example, byte 6 = 0x12 with bytes 7 and
 * 8 = 0x05 and 0x03 gives a duration of 517 and a total of 259.
 */
package com.galvevik.dountapp.service.libs.health;

public class SleepSummaryFrame extends RecordHeader
{
    public SleepSummaryFrame()
    {

    }

    public SleepSummaryFrame(byte[] framedata)
    {
        super(framedata);
    }

    public int getSleepTotal()
    {
        return ((data[6] >> 4) * 256) + (data[8] & 0xff);
    }

    public int getSleepDuration()
    {
        return ((data[6] & 0xf) * 256) + (data[7] & 0xff);
    }

    public int getSleepQuality()
    {
        return data[14];
    }
}
