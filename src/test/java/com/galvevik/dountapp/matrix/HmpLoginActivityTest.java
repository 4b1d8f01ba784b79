/*
 * Checks that HmpLoginActivity starts an authorization activity for a result as soon as it is set
 * up, and that a RESULT_OK reply stores the logged-in flag in UserPreferences and finishes the
 * screen.
 */
package com.galvevik.dountapp.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HmpLoginActivityTest {

    @Test
    public void signInStoresTheLoggedInFlag() {
        HmpLoginActivity screen = Robolectric.buildActivity(HmpLoginActivity.class).setup().get();
        // Setup alone starts the authorization, so the first activity started for a result is the
        // one to answer, and its request code is checked before the reply is fed back.
        ShadowActivity.IntentForResult auth = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(0x1234, auth.requestCode);
        shadowOf(screen).receiveResult(auth.intent, Activity.RESULT_OK, new Intent());
        assertTrue(new UserPreferences(screen).isHmpLoggedIn());
        assertTrue(screen.isFinishing());
    }
}
