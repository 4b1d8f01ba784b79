/*
 * Reads a sleep frame: a 5-bit index and a 3-bit interval code in byte 1, a score in byte 12, and
 * 2-bit states packed four per byte, counting down from byte 5.
 */
package com.galvevik.dountapp.service.libs.health;

public class SleepFrame extends Frame
{
    public SleepFrame()
    {

    }

    public SleepFrame(byte[] framedata)
    {
        super(framedata);
    }

    public int getSleepIndex()
    {
        return data[1] & 0x1f;
    }

    // 每个sleepstatus节点对应的分钟数
    public int getIntervalMinutes()
    {
        // Code 0 gives 7 minutes (7.5 truncated) and code 7 gives 60.
        return (int)((((data[1] >> 5) & 7) + 1) * 7.5);
    }

    // 得到一个点的睡眠情况（2位），从data[5]找起
    public byte getNibble(byte idx)
    {
        return readNibble(idx);
    }

    /**
     * Index 5 reads bits 2 and 3 of byte 4. Indices above 23 give a negative byte index and throw.
     */
    private byte readNibble(byte value)
    {
        byte nibble = (byte)(5 - (value / 4)); // 每4个点占一个byte，从data[5]往前找
        byte position = (byte)(value % 4); // 每个有2位有效数据，因此对4取余

        return (byte)((data[nibble] >> position*2) & 3);  // 右移 position * 2 位，再取末2位
    }

    public int getSleepScore()
    {
        return data[12] & 0xff;
    }
}
