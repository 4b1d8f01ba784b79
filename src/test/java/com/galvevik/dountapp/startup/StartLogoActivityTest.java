/*
 * Covers three startup paths from the splash screen. On first use it goes to sign-in after the
 * splash delay. A signed-in user's profile and targets are fetched from the local cloud server
 * before the main screen opens. Legacy preferences are migrated into UserPreferences before
 * sign-in is asked for again. nextScreen is shared with the other startup tests to wait for the
 * next started activity while background threads run.
 */
package com.galvevik.dountapp.startup;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.healthsync.server.HealthCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartLogoActivityTest {
    /**
     * Every test uses the Robolectric application, so preferences written here and by the screen
     * go to the same store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserPreferences prefs = new UserPreferences(app);

    /** Runs the main looper and waits for the app's background threads until it starts a screen. */
    static Intent nextScreen(Application app, int seconds) throws InterruptedException {
        // Each round advances the main looper by 100 ms of clock time, checks for a started
        // activity, then sleeps 100 ms of real time so other threads can progress. A value of 10
        // seconds gives 100 rounds. A null return on timeout makes the callers' getComponent()
        // throw.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Started activities are read from the application, so a screen started by the
            // activity under test shows up here.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void firstUseShowsTheSplashThenSignIn() throws Exception {
        Robolectric.buildActivity(StartLogoActivity.class).setup();
        // Nothing is started after 1900 ms of looper time, so the splash waits longer than that.
        // The following nextScreen allows at most another 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(SignInActivity.class.getName(), nextScreen(app, 1).getComponent().getClassName());
    }

    @Test
    public void signedInUserGetsProfileAndTargetsFromTheCloudThenMain() throws Exception {
        HealthCloudServer cloud = HealthCloudServer.start();
        try {
            // The profile's gender "M" becomes sex 0, the height and weight strings become 181 and
            // 77, and the birth year is taken from the birthday field.
            cloud.put("USER_PROFILE", "{\"CusID\":\"C1\",\"NickName\":\"Ann\",\"gender\":\"M\",\"birthday\":\"1985/4/12\","
                    + "\"BodyMeasurement\":[{\"height\":\"181\",\"weight\":\"77\"}],\"Time\":\"2024/01/02 10:00:00\"}");
            // Exercise type 2 carries the step target and type 1 the calorie target.
            cloud.put("TARGET", "{\"CusID\":\"C1\",\"Time\":\"2024/01/02 10:00:00\",\"Set\":[{\"Exercise_type\":\"2\",\"Value\":\"9000\"},"
                    + "{\"Exercise_type\":\"1\",\"Value\":\"450\"}]}");
            prefs.setFirstUse(false);
            prefs.setCustomId("C1");
            prefs.setAccountTicket("T1");
            // With first use off and an id, an account value and a paired device stored, the
            // stored profile must be in place once the main screen is started.
            prefs.setPairedDeviceId("SN1");

            Robolectric.buildActivity(StartLogoActivity.class).setup();

            assertEquals(MainActivity.class.getName(), nextScreen(app, 10).getComponent().getClassName());
            assertEquals("Ann", prefs.getUserName());
            assertEquals(0, prefs.getUserSex());
            assertEquals(181f, prefs.getUserHeight(), 0f);
            assertEquals(77f, prefs.getUserWeight(), 0f);
            assertEquals(1985, prefs.getUserBirthYear());
            assertEquals(9000, prefs.getTargetDailyStep());
            assertEquals(450, prefs.getTargetDailyCalories());
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void legacyPreferencesAreMigrated() throws Exception {
        // commit() writes synchronously, so the old values exist before the splash starts.
        app.getSharedPreferences("DountApp", Context.MODE_PRIVATE).edit()
                .putString("username", "old@example.com").putString("password", "secret12")
                .putString("nickname", "Bo").putString("gender", "Female").putString("height", "5'10")
                .putString("weight", "150,LB").putString("birth", "6/9/1990").putString("m_alarm_time", "7:30")
                .putString("m_exercise_target", "1,1,8000,500").putString("m_device_address", "AA:BB")
                .commit();
        // Only the custom id is set in the new store.
        prefs.setCustomId("C1");

        Robolectric.buildActivity(StartLogoActivity.class).setup();

        // These checks do not wait, so the migration has already run by the time setup() returns.
        assertEquals("old@example.com", prefs.getLoginEmail());
        assertEquals("secret12", prefs.getLoginPassword());
        assertEquals("AA:BB", prefs.getPairedMacAddress());
        // The legacy gender Female becomes sex 1.
        assertEquals(1, prefs.getUserSex());
        // 5'10 is 70 inches, and 70 * 2.54 = 177.8 is stored as 178. Likewise 150 LB times 0.4536
        // is about 68.04, stored as 68.
        assertEquals(178f, prefs.getUserHeight(), 0f);
        assertEquals(68f, prefs.getUserWeight(), 0f);
        assertEquals(1990, prefs.getUserBirthYear());
        // The legacy birth text is read day first: its first number becomes the day and its second
        // the month.
        assertEquals(9, prefs.getUserBirthMonth());
        assertEquals(6, prefs.getUserBirthDay());
        // The legacy text 7:30 is packed as hour << 8 | minute = 1822, read raw from the default
        // preference file.
        assertEquals((7 << 8) | 30, app.getSharedPreferences(UserPreferences.DEFAULT_PREF_NAME, 0)
                .getInt(UserPreferences.PREF_CLOCK_ALARM_TIME, 0));
        // The third and fourth fields of the old target list become the step and calorie targets.
        assertEquals(8000, prefs.getTargetDailyStep());
        assertEquals(500, prefs.getTargetDailyCalories());
        assertFalse(prefs.isFirstUse());
        // After migration, the old store's username reads back empty.
        assertEquals("", app.getSharedPreferences("DountApp", Context.MODE_PRIVATE).getString("username", ""));
        // no ticket yet: sign in again
        assertEquals(SignInActivity.class.getName(), nextScreen(app, 5).getComponent().getClassName());
    }
}
