/*
 * Fills only the name and gender on the profile screen, opened with the extra first, then taps
 * done. It checks that the health tutorial starts next, that default and derived values are
 * stored, and that one user profile record was uploaded under the custom id.
 */
package com.galvevik.dountapp.startup;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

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

@RunWith(RobolectricTestRunner.class)
public class PersonalActivityTest {

    @Test
    public void doneStoresTheProfileUploadsItAndOpensTheHealthTutorial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HealthCloudServer cloud = HealthCloudServer.start();
        try {
            UserPreferences prefs = new UserPreferences(app);
            prefs.setCustomId("C3");
            PersonalActivity activity = Robolectric.buildActivity(PersonalActivity.class,
                    new Intent().putExtra("first", "First")).setup().get();
            ((EditText) activity.findViewById(R.id.activity_personal_inforation_editText_name)).setText("Cy");
            ((Spinner) activity.findViewById(R.id.activity_personal_inforation_spinner_gender)).setSelection(0);
            // Gender position 0 is stored as sex 0 and uploaded as "M", as the assertions below
            // check.
            activity.findViewById(R.id.activity_personal_information_button_done).performClick();

            // nextScreen polls for up to 10 seconds for the tutorial to be started.
            assertEquals(TutorialHealthActivity.class.getName(),
                    StartLogoActivityTest.nextScreen(app, 10).getComponent().getClassName());
            assertEquals("Cy", prefs.getUserName());
            assertEquals(0, prefs.getUserSex());
            // Height, weight and stride were never entered, so 170, 60 and 70 are the values the
            // screen stores without them.
            assertEquals(170f, prefs.getUserHeight(), 0f);
            assertEquals(60f, prefs.getUserWeight(), 0f);
            assertEquals(70, prefs.getUserStride());
            int age = prefs.getUserAge();
            // The limit is 0.8 times (205 minus half the age), cut to int. At age 30, 0.8 * 190 =
            // 152.
            assertEquals((int) (0.8 * (205 - 0.5 * age)), prefs.getHrHazardBond());
            // Uses the default height and weight with the stored age. At age 30: 600 + 1062.5 -
            // 150 + 5 + 240 = 1757.5, cast to 1757.
            assertEquals((int) (10 * 60 + 6.25 * 170 - 5 * age + 5 + 4 * 60), prefs.getTargetDailyCalories());
            List<JsonObject> profiles = cloud.records("USER_PROFILE", "C3");
            assertEquals(1, profiles.size());
            assertEquals("Cy", profiles.get(0).get("NickName").getAsString());
            assertEquals("M", profiles.get(0).get("gender").getAsString());
        } finally {
            // The server is stopped even when an assertion fails.
            cloud.stop();
        }
    }
}
