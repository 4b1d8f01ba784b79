package com.galvevik.dountapp.instructions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class RecordTutorialsTest {

    private void opensAndBackCloses(Activity host, Class<? extends AppCompatActivity> tutorial) {
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(tutorial.getName(), started.getComponent().getClassName());
        AppCompatActivity page = Robolectric.buildActivity(tutorial, started).setup().get();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_back));
        assertTrue(page.isFinishing());
    }

    @Test
    public void dailyPagesHelpIconsOpenTheirTutorials() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new DailyExercisePage(host).findViewById(R.id.imageView_showTutorial).performClick();
        opensAndBackCloses(host, ExerciseTutorialActivity.class);
        new DailySleepPage(host).findViewById(R.id.imageView_showTutorial).performClick();
        opensAndBackCloses(host, SleepTutorialActivity.class);
    }
}
