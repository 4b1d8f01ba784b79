/*
 * Runs pairing from an empty stored MAC. The pair button's scan is given rig.pass steps until a
 * device dialog appears, and the single listed device is picked and confirmed. The flow is then
 * stepped until the device tutorial starts. The test checks the stored MAC and device name, a bind
 * key on the fake watch, and one device profile uploaded to the local cloud server under the
 * custom id.
 */
package com.galvevik.dountapp.startup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.WatchRig;
import com.google.gson.JsonObject;
import com.healthsync.server.HealthCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicePairUpActivityTest {

    @Test
    public void scanPickBindThenDeviceProfileInTheCloudAndDeviceTutorial() throws Exception {
        HealthCloudServer cloud = HealthCloudServer.start();
        WatchRig rig = new WatchRig("3.0.0");
        try {
            // Pairing starts from an empty stored MAC, and the custom id set next is what the
            // uploaded profile is looked up by.
            rig.prefs.setPairedMacAddress("");
            rig.prefs.setCustomId("C4");
            DevicePairUpActivity activity = Robolectric.buildActivity(DevicePairUpActivity.class).setup().get();
            rig.idle();

            activity.findViewById(R.id.btn_pair).performClick();
            // Up to 400 rig.pass(1) steps are allowed for the list to appear. If none appears,
            // devices stays null and the next lines throw.
            for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                rig.pass(1);
            }
            AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = SignInActivityTest.find(devices.getWindow().getDecorView(), ListView.class).get(0);
            assertEquals(1, list.getAdapter().getCount());
            // A null view is accepted by performItemClick. Index 0 is the only entry, and its MAC
            // is later expected to equal WatchRig.MAC.
            list.performItemClick(null, 0, 0);
            devices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Intent next = null;
            // A larger budget of 2000 steps is given for the next screen to start after the device
            // is confirmed.
            for (int i = 0; i < 2000 && next == null; i++) {
                rig.pass(1);
                next = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals(TutorialDeviceActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(WatchRig.MAC, rig.prefs.getPairedMacAddress());
            assertEquals(rig.watch.name, rig.prefs.getPairedDeviceName());
            assertNotNull(rig.watch.bindKey);
            // Exactly one record is expected, so a repeated upload would fail the test as well.
            List<JsonObject> profiles = cloud.records("DEVICE_PROFILE", "C4");
            assertEquals(1, profiles.size());
        } finally {
            // Closing the rig and stopping the server in finally keeps a failed assertion from
            // leaving them running.
            rig.close();
            cloud.stop();
        }
    }
}
