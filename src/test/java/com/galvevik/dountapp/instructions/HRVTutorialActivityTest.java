/*
 * Opens HRVTutorialActivity and checks that the back menu item finishes it.
 */
package com.galvevik.dountapp.instructions;

import com.galvevik.dountapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HRVTutorialActivityTest {

    @Test
    public void backClosesTheTutorial() {
        HRVTutorialActivity activity = Robolectric.buildActivity(HRVTutorialActivity.class).setup().get();
        // The menu item is passed straight to the handler; no action bar is involved.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_back));
        assertTrue(activity.isFinishing());
    }
}
