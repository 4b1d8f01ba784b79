/*
 * Decodes one 16-byte activity frame: a 5-bit index and a 3-bit interval code in byte 1, two
 * 12-bit counts split across bytes 2 to 5, and byte 7 read unsigned.
 */
package com.galvevik.dountapp.service.libs.health;

public class ActivityFrame extends Frame
{
    public ActivityFrame()
    {

    }

    public ActivityFrame(byte[] framedata)
    {
        super(framedata);
    }

    public int getIndex()
    {
        return data[1] & 0x1f;
    }

    public int getOffset()
    {
        // The top three bits of byte 1 give a step of 7.5 minutes, minus 15: code 0 gives 7 - 15 =
        // -8, and code 7 gives 60 - 15 = 45.
        return (int)((((data[1] >> 5) & 7) + 1) * 7.5) - 15;
    }

    public int getSteps()
    {
        return (data[2] & 0x0f)* 256 + (data[3] & 0xff);
    }

    public int getCalories()
    {
        return (data[4] & 0x0f)* 256 + (data[5] & 0xff);
    }

    public int getHeartRate()
    {
        return data[7] & 0xff;
    }
}
