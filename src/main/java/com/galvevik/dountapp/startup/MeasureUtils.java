/*
 * Converts between inch, foot, centimeter, pound and kilogram values, and crops a bitmap to a
 * centered square masked into a circle. The methods are static, independent and keep no state.
 */
package com.galvevik.dountapp.startup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class MeasureUtils {
    public static float inchesToFeet(float inches) {
        // The float operand keeps the division in floating point, so 30 inches gives 2.5 feet
        // rather than 2.
        return inches / 12;
    }

    public static float feetToCentimeters(float feet) {
        return 30.48f * feet;
    }

    public static float centimetersToInches(float cm) {
        // The factor is 1/2.54, so 254 cm gives about 100 inches.
        return cm * 0.3937007874f;
    }

    public static float poundsToKilograms(float pounds) {
        return pounds * 0.45359237f;
    }

    public static float kilogramsToPounds(float kg) {
        return kg * 2.20462250025f;
    }

    /**
     * Returns a new ARGB_8888 bitmap whose side equals the smaller of the input's width and
     * height; the input bitmap is only read.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int destWidth;
        final int destHeight;
        final Rect src;
        final Rect dest;
        float left;
        float top;
        float right;
        float bottom;
        float dst_left;
        float dst_top;
        float dst_right;
        float dst_bottom;
        float radius = 0;

        // Portrait or square input uses the top width-by-width square, e.g. 200x300 copies rows 0
        // to 200.
        if (width <= height) {
            radius  = (width / 2);
            destWidth = width;
            destHeight = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
            left = 0;
            top = 0;
            right = width;
            bottom = width;
        } else {
            // Integer division happens before the float conversion, so a height of 101 gives a
            // radius of 50.
            radius = height / 2;
            destWidth = height;
            destHeight = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
            // Centers the crop horizontally, e.g. width 300 and height 200 give left 50 and right
            // 250, a 200-pixel-wide source.
            left = (width - height) / 2;
            top = 0;
            right = width - left;
            bottom = height;
        }

        final Bitmap _bitmapDestCircle = Bitmap.createBitmap(destWidth, destHeight,
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(_bitmapDestCircle);
        final Paint paint = new Paint();
        src = new Rect((int)left, (int)top, (int)right, (int)bottom);
        dest = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);
        final RectF rectF = new RectF(dest);


        paint.setAntiAlias(true);

        // Starts from a fully transparent canvas, so everything outside the circle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // A rounded rectangle whose corner radius is half its side is a circle; its color only
        // serves as the mask shape.
        canvas.drawRoundRect(rectF, radius, radius, paint);


        // SRC_IN keeps source pixels only where the circle was drawn, so the cropped bitmap shows
        // through inside it alone.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dest, paint);
        return _bitmapDestCircle;
    }
}
