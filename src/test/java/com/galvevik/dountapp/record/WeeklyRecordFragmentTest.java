/*
 * Checks the weekly tab. setUp binds a created GalveVikService, clears WeeklyRecordFragment's page
 * cache and sets the canvas compatibility level. The test then stores one watch day in the current
 * week, opens MainActivity on tab 1 and reads the HI, exercise and sleep pages. For each mode,
 * detail() draws the main window, presses the page's detail button and builds
 * WeeklyRecordExerciseSleepDetail from the intent that click started, and charts() counts the
 * charts shown in the detail screen's containers.
 */
package com.galvevik.dountapp.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.service.GalveVikService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WeeklyRecordFragmentTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GalveVikService service = Robolectric.buildService(GalveVikService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalveVikService.class), service.onBind(null));
        // Pages live in WeeklyRecordFragment's static state; clearing it keeps pages from an
        // earlier test out of this one.
        WeeklyRecordFragment.clearPages();
        // the clip rules the platform applies to an app that targets SDK 34
        Method compat = Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class);
        // setCompatibilityVersion is hidden, so it is reached by reflection as a static call; it
        // has to run before the draws in detail().
        compat.setAccessible(true);
        compat.invoke(null, 34);
    }

    private String text(ShareableChartView page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString().trim();
    }

    private static void draw(android.app.Activity screen) {
        View decor = screen.getWindow().getDecorView();
        // Draws the whole window into a bitmap of the decor view's own size, so drawing code runs
        // as it would on screen; Bitmap.createBitmap throws if either size is 0, so the window
        // must already be laid out.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Draws the week page on screen, then opens and draws the detail screen from its detail button. */
    private WeeklyRecordExerciseSleepDetail detail(ShareableChartView page) {
        draw(activity);
        page.findViewById(R.id.detail_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        WeeklyRecordExerciseSleepDetail screen = Robolectric.buildActivity(WeeklyRecordExerciseSleepDetail.class, intent).setup().get();
        draw(screen);
        return screen;
    }

    private int charts(WeeklyRecordExerciseSleepDetail screen, int id) {
        View chart = screen.findViewById(id);
        // A hidden container counts as zero charts, so a sum over containers counts only the ones
        // on screen.
        return chart.getVisibility() == View.VISIBLE ? ((LinearLayout) chart).getChildCount() : 0;
    }

    @Test
    public void weekPagesShowTheWeekAndOpenItsDetailInThreeModes() {
        Calendar sunday = Calendar.getInstance();
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // The division truncates to whole days between now and this week's Sunday, for example 2.5
        // days gives 2, so the watch day is stored on that Sunday.
        WatchDay.store(app, WatchDay.dayStart((int) ((System.currentTimeMillis() - sunday.getTimeInMillis()) / 86400000L)));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();

        ShareableChartView hi = WeeklyRecordFragment.obtainPage(1, 11, false);
        // 70 is the stored day's HI, the only one in the week.
        assertEquals("70", text(hi, R.id.tvWeekMaxHi));
        WeeklyRecordExerciseSleepDetail screen = detail(hi);
        assertEquals(app.getString(R.string.detailed_information), screen.getSupportActionBar().getTitle());
        // In HI mode, the detail screen shows two charts across containers 2 and 3 together.
        assertEquals(2, charts(screen, R.id.activity_exercise_detail_linearLayout_chart_2) + charts(screen, R.id.activity_exercise_detail_linearLayout_chart_3));

        activity.findViewById(R.id.exercise_button).performClick();
        ShareableChartView exercise = WeeklyRecordFragment.obtainPage(0, 11, false);
        // 75% is 15 active out of 20 exercise minutes; 2000 steps and 150 kcal are that exercise's
        // own figures.
        assertEquals("75%", text(exercise, R.id.fragment_weekly_view_linearLayout_textView3));
        assertEquals("2000", text(exercise, R.id.fragment_weekly_view_TextView_info_2));
        assertEquals("150 kcal", text(exercise, R.id.fragment_weekly_view_TextView_info_3));
        screen = detail(exercise);
        assertEquals("Weekly exercise", screen.getSupportActionBar().getTitle());
        assertEquals(2, charts(screen, R.id.activity_exercise_detail_linearLayout_chart_2) + charts(screen, R.id.activity_exercise_detail_linearLayout_chart_3));

        activity.findViewById(R.id.sleep_button).performClick();
        ShareableChartView sleep = WeeklyRecordFragment.obtainPage(2, 11, false);
        // 90% comes from 380 minutes slept out of 420, about 90.5; the 5 below is the night's
        // quality.
        assertEquals("90%", text(sleep, R.id.fragment_weekly_view_linearLayout_textView3));
        assertEquals("5", text(sleep, R.id.fragment_weekly_view_TextView_info_2));
        screen = detail(sleep);
        assertEquals("Weekly sleep", screen.getSupportActionBar().getTitle());
        // Sleep mode counts containers 1 and 3 instead of 2 and 3.
        assertEquals(2, charts(screen, R.id.activity_exercise_detail_linearLayout_chart_1) + charts(screen, R.id.activity_exercise_detail_linearLayout_chart_3));
    }
}
