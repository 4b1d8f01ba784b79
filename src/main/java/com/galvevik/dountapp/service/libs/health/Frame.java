/*
 * Holds the bytes a frame's getters read. Input longer than 16 bytes is taken to carry one leading
 * byte, which is dropped, keeping bytes 1 to 16.
 */
package com.galvevik.dountapp.service.libs.health;

import java.util.Arrays;

public class Frame
{
    protected byte[] data = new byte[16];

    protected Frame()
    {

    }

    protected Frame(byte[] framedata)
    {
        super();
        setData(framedata);
    }

    public void setData(byte[] framedata)
    {
        if (framedata.length>16)
        {
            data = Arrays.copyOfRange(framedata,1,17);
        } else {
            // Arrays of 16 bytes or fewer are used as given, without copying.
            data = framedata;
        }
    }
}
