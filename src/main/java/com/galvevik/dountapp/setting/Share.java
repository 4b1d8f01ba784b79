/*
 * Lets the user build a square share image and send it through the system share chooser. Static
 * state set by setShareData supplies a ready bitmap, an overlay bitmap, four caption strings and a
 * template index. Choosing default shows and saves the ready bitmap at once. Choosing camera or
 * gallery goes through onActivityResult to a crop step; composeShareImage then decodes the crop
 * output, layers the template, overlay and captions on it, and saves the result over the same
 * file. photoUri and shareUri are parsed from one path in the public Pictures folder, so every
 * stage reads and writes that file, and shareBtnClick attaches it.
 */
package com.galvevik.dountapp.setting;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ga.AnalyticsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class Share extends AppCompatActivity {

    /**
     * Static, so the values are shared by every instance and must be set through setShareData
     * before composeShareImage runs; overlayTexts needs at least four entries because indexes 0 to
     * 3 are drawn.
     */
    static String[] overlayTexts = new String[4];
    static Bitmap baseBitmap;
    static Bitmap overlayBitmap;
    /**
     * Selects the template drawn beneath the overlay: 0, 1 and 2 each pick one drawable, and any
     * other value draws no template.
     */
    static int templateIndex = 0;

    ImageView imageView;
    Button defaultButton;
    Button cameraButton;
    Button galleryButton;
    Button shareButton;

    Uri photoUri;
    Uri shareUri;
    final int cameraRequestCode = 100;
    final int galleryRequestCode = 101;
    final int cropRequestCode = 102;
    boolean imageReady = false;

    /**
     * Stores the given references as they are, with no copy made here, so the bitmaps and array
     * stay shared with the caller.
     */
    public static void setShareData(String[] overlayTexts, Bitmap baseBitmap, Bitmap overlayBitmap, int templateIndex) {
        Share.overlayTexts = overlayTexts;
        Share.baseBitmap = baseBitmap;
        Share.overlayBitmap = overlayBitmap;
        Share.templateIndex = templateIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        imageView = (ImageView) findViewById(R.id.imageView1);
        defaultButton = (Button) findViewById(R.id.defaultBtn);
        cameraButton = (Button) findViewById(R.id.cameraBtn);
        galleryButton = (Button) findViewById(R.id.galleryBtn);
        shareButton = (Button) findViewById(R.id.shareBtn);

        // Both URIs name the same file, so the camera writes where the crop reads, and the crop
        // and saveBitmap write where the share intent reads.
        String outfilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        photoUri = Uri.parse("file://" + outfilePath + "/p_GalvevikImg.jpg");
        shareUri = Uri.parse("file://" + outfilePath + "/p_GalvevikImg.jpg");
    }

    /**
     * Once an image is ready, tapping it reopens the source choice. Dialog positions 0, 1 and 2
     * map to default, camera and gallery, so share_option_strarray must list them in that order.
     */
    public void imvClick(View v) {
        if (imageReady) {
            String[] shareOptionValue = getResources().getStringArray(R.array.share_option_strarray);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.activity_title_9)
                    .setItems(shareOptionValue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    defaultBtnClick(null);
                                    break;
                                case 1:
                                    cameraBtnClick(null);
                                    break;
                                case 2:
                                    galleryBtnClick(null);
                                    break;
                            }
                        }
                    })
                    .setNegativeButton(R.string.m_btn_cancel, null);

            dialog.show();
        }
    }

    /**
     * Does nothing when no ready bitmap was supplied. Otherwise it skips cropping, shows the
     * bitmap and saves it to shareUri so shareBtnClick has a file to send.
     */
    public void defaultBtnClick(View v) {
        if (baseBitmap != null) {
            shareButton.setEnabled(true);
            defaultButton.setVisibility(View.INVISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
            galleryButton.setVisibility(View.INVISIBLE);
            imageReady = true;
            imageView.setImageBitmap(baseBitmap);
            saveBitmap(baseBitmap);
            trackSelection("default");
        }
    }

    public void cameraBtnClick(View v) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture app writes the full photo to photoUri instead of returning a thumbnail;
        // startCrop later reads that file.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(cameraIntent, cameraRequestCode);
        trackSelection("camera");
    }

    public void galleryBtnClick(View v) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, galleryRequestCode);
        trackSelection("photo");
    }

    /**
     * Sends whatever file was last written to shareUri; if saveBitmap failed, this button was
     * disabled.
     */
    public void shareBtnClick(View v) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, shareUri);
        startActivity(Intent.createChooser(share, "Share"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. A cancelled capture, pick or crop falls to the else branch and
        // only shows a warning.
        if (resultCode == -1) {
            // The buttons are hidden and imageReady is set before dispatching, so even a crop that
            // cannot start leaves the screen in the chosen-image state.
            shareButton.setEnabled(true);
            defaultButton.setVisibility(View.INVISIBLE);
            cameraButton.setVisibility(View.INVISIBLE);
            galleryButton.setVisibility(View.INVISIBLE);
            imageReady = true;

            switch (requestCode) {
                case cameraRequestCode:
                    startCrop();
                    break;
                case galleryRequestCode:
                    // Replaces photoUri, so from here on crops read the gallery file instead of
                    // the camera path.
                    photoUri = resolveUri(data.getData());
                    startCrop();
                    break;
                case cropRequestCode:
                    composeShareImage();
                    break;
            }
        } else {
            Toast.makeText(this, R.string.warning_no_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void startCrop() {
        try {
            // Uses an implicit crop action that may have no handler on a device, hence the
            // ActivityNotFoundException catch.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(photoUri, "image/*");
            cropIntent.putExtra("crop", "true");
            // A 1:1 crop sized to the view width matches the width-by-width square that
            // composeShareImage scales the template and overlay to.
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", imageView.getWidth());
            cropIntent.putExtra("outputY", imageView.getWidth());
            // With return-data false the cropper writes to EXTRA_OUTPUT, the shareUri file, and
            // composeShareImage decodes it from there.
            cropIntent.putExtra("return-data", false);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri);
            startActivityForResult(cropIntent, cropRequestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.warning_crop, Toast.LENGTH_SHORT).show();
        }
    }

    private void composeShareImage() {
        // Reads the cropped file. copy makes a mutable bitmap because a Canvas can only draw into
        // a mutable one, and the ARGB_8888 fallback covers a null config, which copy cannot take.
        Bitmap source = BitmapFactory.decodeFile(shareUri.getPath());
        Bitmap.Config config = source.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap combine = source.copy(config, true);
        Canvas canvas = new Canvas(combine);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        // Text size scales with screen density: at density 2.0 the 15 becomes 30 px.
        float textSize = 15;
        float scale = this.getResources().getDisplayMetrics().density;
        paint.setTextSize((int) (textSize * scale));

        Bitmap overlay = null;
        switch (templateIndex) {
            case 0:
                overlay = BitmapFactory.decodeResource(getResources(), R.drawable.share_android_2400_exercise);
                break;
            case 1:
                overlay = BitmapFactory.decodeResource(getResources(), R.drawable.share_android_2400_daily);
                break;
            case 2:
                overlay = BitmapFactory.decodeResource(getResources(), R.drawable.share_android_2400_sleep);
                break;
        }

        if (overlay != null) {
            // The template is stretched to a width-by-width square drawn from the top-left, and
            // the decoded original is recycled once it has been scaled.
            Bitmap n_overlay = Bitmap.createScaledBitmap(overlay, imageView.getWidth(), imageView.getWidth(), false);
            overlay.recycle();
            canvas.drawBitmap(n_overlay, 0, 0, paint);
        }

        if (overlayBitmap != null) {
            Bitmap dog = Bitmap.createScaledBitmap(overlayBitmap, imageView.getWidth(), imageView.getWidth(), false);
            canvas.drawBitmap(dog, 0, 0, paint);
        }

        // four text lines, 30dp apart
        float textX = 35 * scale;
        // With density 2.0, x is 70 px and the baselines fall at 60, 120, 180 and 240 px. Entries
        // are drawn in the order 0, 2, 1, 3 from top to bottom.
        float textY = textSize * scale;
        canvas.drawText(overlayTexts[0], textX, textY + (textSize * scale), paint);
        canvas.drawText(overlayTexts[2], textX, textY + (45 * scale), paint);
        canvas.drawText(overlayTexts[1], textX, textY + (75 * scale), paint);
        canvas.drawText(overlayTexts[3], textX, textY + (105 * scale), paint);
        // The composite overwrites the cropped file at shareUri, which the share intent then
        // sends.
        saveBitmap(combine);
        imageView.setImageBitmap(combine);
    }

    /**
     * A URI starting with content is looked up in the MediaStore DATA column and turned into a
     * file URI; any other URI is returned unchanged.
     */
    Uri resolveUri(Uri selectedImage) {
        Uri uri = selectedImage;
        if (selectedImage.toString().substring(0, 7).equals("content")) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            String picturePath = cursor.getString(0);
            cursor.close();
            uri = Uri.parse("file://" + picturePath);
        }
        return uri;
    }

    /**
     * Writes the bitmap as PNG over the file behind shareUri. Any exception is logged and disables
     * the share button; a failure on close is only logged.
     */
    public void saveBitmap(Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            URI myshare = new URI(shareUri.toString());
            out = new FileOutputStream(new File(myshare));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            shareButton.setEnabled(false);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one analytics event per source choice, with category share, action select and the
     * given label. The application object must be an AnalyticsApplication, or the cast throws.
     */
    void trackSelection(String label) {
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker tracker = application.getTracker();
        HitBuilders.EventBuilder builder =
                new HitBuilders.EventBuilder()
                        .setCategory("share")
                        .setAction("select")
                        .setLabel(label)
                        .setValue(1);
        tracker.send(builder.build());
    }
}
