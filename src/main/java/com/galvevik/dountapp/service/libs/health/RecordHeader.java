/*
 * Reads the common summary header: the low nibble of byte 1, 2000 plus signed byte 2, and signed
 * bytes 3 to 5. ExerciseReport reads these getters shifted, with getDay as the hour.
 */
package com.galvevik.dountapp.service.libs.health;

public class RecordHeader extends Frame
{
    public RecordHeader()
    {

    }

    public RecordHeader(byte[] framedata)
    {
        super(framedata);
    }

    public int getVersion()
    {
        return data[1] & 0xf;
    }

    public int getYear() { return 2000 + data[2]; }

    public int getMonth()
    {
        return data[3];
    }

    public int getDay()
    {
        return data[4];
    }

    public int getHour()
    {
        return data[5];
    }

}
