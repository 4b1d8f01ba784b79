/*
 * Checks the privacy screen's gating: the agree box must become enabled after setup, and done
 * stays disabled until agree is ticked. Tapping done records consent on the cloud server and opens
 * the profile screen. An OK result handed back from the profile screen then finishes this screen.
 */
package com.galvevik.dountapp.startup;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.google.gson.JsonObject;
import com.healthsync.server.HealthCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void agreeingWritesTheConsentToTheCloudThenOpensTheProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HealthCloudServer cloud = HealthCloudServer.start();
        try {
            UserPreferences prefs = new UserPreferences(app);
            // The custom id set here is the key the agreement record is looked up by below.
            prefs.setCustomId("C2");
            prefs.setAccountTicket("T2");
            PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
            CheckBox agree = (CheckBox) activity.findViewById(R.id.cb_agree);
            Button done = (Button) activity.findViewById(R.id.btn_done);
            // The box is polled for up to about five seconds of real sleep, idling the main looper
            // each round so posted work can run.
            for (int i = 0; i < 100 && !agree.isEnabled(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(agree.isEnabled());
            // Done must still be disabled while agree is enabled but not ticked.
            assertFalse(done.isEnabled());

            agree.performClick();
            assertTrue(done.isEnabled());
            done.performClick();

            Intent profile = StartLogoActivityTest.nextScreen(app, 10);
            assertEquals(PersonalActivity.class.getName(), profile.getComponent().getClassName());
            // the finished profile (and tutorial) closes this screen too
            shadowOf(activity).receiveResult(profile, Activity.RESULT_OK, null);
            assertTrue(activity.isFinishing());
            List<JsonObject> agreements = cloud.records("USER_AGREE", "C2");
            assertEquals(1, agreements.size());
            // The consent flag is uploaded as the string "true".
            assertEquals("true", agreements.get(0).get("PrivacyAgree").getAsString());
        } finally {
            cloud.stop();
        }
    }
}
