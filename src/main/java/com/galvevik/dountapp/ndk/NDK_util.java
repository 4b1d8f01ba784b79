/*
 * Forwards a string to a native function loaded from native-lib and returns its string result.
 */
package com.galvevik.dountapp.ndk;

public class NDK_util {

    public native String stringFromJNI(String hdmi);

    static {
        System.loadLibrary("native-lib");
    }

    public NDK_util(){

    }

    public String process(String input) {

        return stringFromJNI(input);
    }


}
