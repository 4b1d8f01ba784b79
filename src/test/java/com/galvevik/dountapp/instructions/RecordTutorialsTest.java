/*
 * Builds DailyExercisePage and DailySleepPage on a plain Activity and clicks each page's help
 * icon. It then checks that the matching tutorial activity was started and can itself be set up
 * from that intent.
 */
package com.galvevik.dountapp.instructions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.record.DailyExercisePage;
import com.galvevik.dountapp.record.DailySleepPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordTutorialsTest {

    private void opens(Activity host, Class<? extends AppCompatActivity> tutorial) {
        // The pages were built with the host as their context, so the host's shadow holds the
        // started intent. Building the tutorial from that intent checks that it starts with it.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(tutorial.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(tutorial, started).setup();
    }

    @Test
    public void dailyPagesHelpIconsOpenTheirTutorials() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new DailyExercisePage(host).findViewById(R.id.imageView_showTutorial).performClick();
        opens(host, ExerciseTutorialActivity.class);
        new DailySleepPage(host).findViewById(R.id.imageView_showTutorial).performClick();
        opens(host, SleepTutorialActivity.class);
    }
}
