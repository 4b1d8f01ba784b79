/*
 * Robolectric tests that drive the two tutorial activities through their buttons. They check the
 * pager position, the indicator dots and what each tutorial does after its last page. The health
 * tutorial starts device pairing with RESULT_OK and finishes. The device tutorial opens the main
 * screen and records in UserPreferences that the tutorial is done.
 */
package com.galvevik.dountapp.startup;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialsTest {

    @Test
    public void healthTutorialPagesToItsEndThenPairing() {
        TutorialHealthActivity activity = Robolectric.buildActivity(TutorialHealthActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_health_tutorial_viewpager);
        ViewGroup indicator = (ViewGroup) activity.findViewById(R.id.activity_health_tutorial_indicator);
        View next = activity.findViewById(R.id.activity_health_tutorial_button_next);
        // There are two dots, so the health tutorial has two pages and the second click below is
        // made on the last one.
        assertEquals(2, indicator.getChildCount());

        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(indicator.getChildAt(1).isSelected());
        assertFalse(indicator.getChildAt(0).isSelected());
        // This click is on the last page, so it leaves the tutorial instead of paging.
        next.performClick();

        assertEquals(DevicePairUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceTutorialPagesToItsEndThenMainAndTheNextStartSkipsSignIn() {
        TutorialDeviceActivity activity = Robolectric.buildActivity(TutorialDeviceActivity.class).setup().get();
        // The device tutorial uses the same view ids as the health tutorial's layout.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_health_tutorial_viewpager);
        View next = activity.findViewById(R.id.activity_health_tutorial_button_next);
        // Previous on the first page leaves the pager at 0 instead of moving below it.
        activity.findViewById(R.id.activity_health_tutorial_button_previous).performClick();
        assertEquals(0, pager.getCurrentItem());
        for (int page = 1; page < 5; page++) {
            next.performClick();
            assertEquals(page, pager.getCurrentItem());
        }
        // The pager now stands at index 4, so this click goes past the last page and leaves.
        next.performClick();

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Together these flags start the main screen at the root of a fresh task, with the
        // tutorial's task cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        // A new UserPreferences over the activity reads the stored flags back.
        UserPreferences prefs = new UserPreferences(activity);
        assertTrue(prefs.isTutorialCompleted());
        assertFalse(prefs.isFirstUse());
    }
}
