/*
 * Checks that the tutorial, opened with its parent extra set to the settings screen, finishes
 * after five taps of next without setting a result and without starting another screen.
 */
package com.galvevik.dountapp.setting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galvevik.dountapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void fromSettingsItPagesToItsEndAndOnlyCloses() {
        // Only the settings value of the parent extra is exercised here.
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class,
                new Intent().putExtra("parent", "settingsactivity")).setup().get();
        View next = activity.findViewById(R.id.activity_health_tutorial_button_next);
        // Five taps of next are enough to reach the point where the activity finishes.
        for (int i = 0; i < 5; i++)
            next.performClick();

        assertTrue(activity.isFinishing());
        // RESULT_CANCELED matches both a result that was never set and an explicit cancel.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
