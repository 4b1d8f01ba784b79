/*
 * Tests the profile screens with MainActivity already built, a simulated watch and a local cloud.
 * MainProfileEdit must store edits in prefs, upload them under customer id cus-1, push them to the
 * watch and finish. A cropped photo must be saved with a thumbnail beside it and then shown by
 * MainProfile. setUp fills prefs with a known profile, so each change and each displayed value can
 * be checked against it. The real TabHost shadows are applied to the whole class because
 * MainActivity is built in setUp.
 */
package com.galvevik.dountapp.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.main.RealTabHost;
import com.galvevik.dountapp.service.WatchRig;
import com.healthsync.server.HealthCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MainProfileEditTest {
    private WatchRig rig;
    private HealthCloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = HealthCloudServer.start();
        // The "3.0.0" watch is in range, so profile writes can reach it.
        rig = new WatchRig("3.0.0");
        rig.prefs.setCustomId("cus-1");
        rig.prefs.setUserName("Ann");
        rig.prefs.setUserBirth(1990, 4, 12);
        rig.prefs.setUserSex(0);
        rig.prefs.setUserHeight(0, 170f);
        rig.prefs.setUserWeight(0, 60f);
        // the main screen the profile screens are opened from
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        rig.close();
        cloud.stop();
    }

    @Test
    public void changedProfileIsStoredAndPushedToTheCloudAndTheWatch() {
        MainProfileEdit edit = Robolectric.buildActivity(MainProfileEdit.class).setup().get();
        edit.findViewById(R.id.sexView).performClick();
        // Item 1 of the sex list sets sex 1, which the cloud record then shows as gender f.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // typed without pressing Enter
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Bea");
        // Back saves the changes, including a name typed without Enter, before the screen leaves.
        edit.findViewById(R.id.backbtn).performClick();

        assertEquals(1, rig.prefs.getUserSex());
        assertEquals("Bea", rig.prefs.getUserName());
        // Finishing follows asynchronous work, so the test polls for it before reading the cloud.
        rig.until(() -> edit.isFinishing());
        assertTrue(edit.isFinishing());
        // The first USER_PROFILE record for cus-1 is compared in lower case.
        assertTrue(cloud.records("USER_PROFILE", "cus-1").get(0).toString().toLowerCase().contains("\"gender\":\"f\""));
        rig.until(() -> rig.watch.profile != null);
        // the watch counts sex the other way round
        assertArrayEquals(new int[] {1990, 4, 12, 0, 170, 60}, rig.watch.profile);
    }

    @Test
    public void backWithoutChangesLeavesTheScreen() {
        MainProfileEdit edit = Robolectric.buildActivity(MainProfileEdit.class).setup().get();
        // With nothing changed, back finishes the screen at once with no waiting.
        edit.findViewById(R.id.backbtn).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void croppedPhotoIsSavedAndShownOnTheProfile() throws Exception {
        // External storage must read as mounted before the photo flow is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainProfileEdit edit = Robolectric.buildActivity(MainProfileEdit.class).setup().get();
        edit.findViewById(R.id.imageView).performClick();
        // Item 1 of the photo dialog starts a picker for a result; answering it with a content URI
        // makes the screen start a crop.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // what the crop screen writes
        File dir = edit.getExternalFilesDir(Environment.MEDIA_MOUNTED);
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(dir, "GalvevikUserProfile.jpg").toPath(), png.toByteArray());
        // The crop result carries no data. The screen works from the file and writes the thumbnail
        // beside it, and the test polls for that thumbnail.
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, null);
        File thumbnail = new File(dir, "GalvevikUserProfile_Thumbnail.jpg");
        rig.until(() -> thumbnail.exists() && thumbnail.length() > 0);
        assertTrue(thumbnail.length() > 0);

        MainProfile profile = Robolectric.buildActivity(MainProfile.class).setup().get();
        // The passes give the profile screen time to load the image before it is read.
        rig.pass(5);
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // The shown bitmap is created from the full-size file, not from the thumbnail.
        assertEquals(new File(dir, "GalvevikUserProfile.jpg").getPath(), shadowOf(shown).getCreatedFromPath());
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.NameTextView)).getText().toString());
        // The birth date is shown as year/month/day with zero padding and the height with its cm
        // unit, both from the prefs set in setUp.
        assertEquals("1990/04/12", ((TextView) profile.findViewById(R.id.BirthValTextView)).getText().toString());
        assertEquals("170 cm", ((TextView) profile.findViewById(R.id.HeightValTextView)).getText().toString());
    }
}
