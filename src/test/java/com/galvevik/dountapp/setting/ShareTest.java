/*
 * Runs the share screen's photo path with native graphics, so real pixel values can be read. Share
 * data is set statically and the camera button's capture request is answered. The crop request
 * that follows is answered by writing a one-colour square PNG to the file it names. The composed
 * picture and the send intent are then checked.
 */
package com.galvevik.dountapp.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.galvevik.dountapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes getPixel on the composed bitmap return the colours actually drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @Test
    public void cameraPictureIsCroppedAndGetsTheTemplateAndTexts() throws Exception {
        Bitmap chart = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The texts, a second 40 by 40 bitmap, the chart and the value 1 are passed through a
        // static setter before the activity is built.
        Share.setShareData(new String[]{"2017-03-05", "8000 steps", "320 kcal", "HI 70"},
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), chart, 1);
        // visible() attaches the window, so the views get laid out.
        Share share = Robolectric.buildActivity(Share.class).setup().visible().get();

        share.findViewById(R.id.cameraBtn).performClick();
        Intent camera = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A null data intent is enough for the camera result, and the screen then follows with a
        // crop request.
        shadowOf(share).receiveResult(camera, Activity.RESULT_OK, null);

        // the crop app writes its square where the screen asked
        Intent crop = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        cropped.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cropped);
        // The square's side comes from the crop request's outputX extra. Without that extra the
        // side would be 0 and createBitmap would throw.
        int side = crop.getIntExtra("outputX", 0);
        Bitmap photo = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 160, 40));
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(share).receiveResult(crop, Activity.RESULT_OK, null);

        // the daily template's band behind the texts, the photo below it
        Bitmap composed = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        // Point (5, 5) must hold the template colour and point (5, side - 5) the photo colour,
        // which places the photo below the band.
        assertEquals(Color.rgb(0x7F, 0x58, 0xB0), composed.getPixel(5, 5));
        assertEquals(Color.rgb(200, 160, 40), composed.getPixel(5, side - 5));
        assertTrue(share.findViewById(R.id.shareBtn).isEnabled());

        share.findViewById(R.id.shareBtn).performClick();
        // The share button starts a chooser that wraps the real send intent in EXTRA_INTENT. Its
        // stream must be the URI of the cropped file.
        Intent send = shadowOf(share).getNextStartedActivity();
        Intent chosen = send.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(cropped), chosen.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
