/*
 * Checks the daily record screen end to end under Robolectric. setUp binds a created
 * GalveVikService into the shadow application and clears DailyRecordFragment's cached pages. Each
 * test then stores watch data through WatchDay or serves it from HealthCloudServer, starts
 * MainActivity and moves through it with clicks and the date picker. Every UI step is followed by
 * idling the main looper, so posted work has run before a page is read back through
 * DailyRecordFragment.obtainPage by page type and day index. The cloud test also accepts a
 * download prompt and polls until the saved download range moves.
 */
package com.galvevik.dountapp.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.b.SleepHqRecord;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.service.GalveVikService;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.healthsync.server.HealthCloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DailyRecordFragmentTest {
    /**
     * Set in setUp. The activity is built only in startRecords, after a test has stored or served
     * its data, so the first load of the pages already sees that data.
     */
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GalveVikService service = Robolectric.buildService(GalveVikService.class).create().get();
        // From here on, bindService for GalveVikService hands back this created service's binder,
        // so MainActivity connects to a running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalveVikService.class), service.onBind(null));
        // Pages are kept in DailyRecordFragment's static state; clearing it keeps a page built by
        // an earlier test from being read here.
        DailyRecordFragment.clearPages();
    }

    private void startRecords() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted while the activity and its fragments start, so the first pages are
        // filled before any lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling after each click lets the handlers the click posted run before the caller reads the
     * screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(long day) {
        click(R.id.calendar_button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        // DatePickerDialog takes the zero-based Calendar.MONTH and the day of month from
        // Calendar.DATE, the same fields the Calendar was read in.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        // The positive button reports the chosen date to the app; idling afterwards lets the page
        // switch finish before the test looks.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Type 0 is read after the exercise button and type 2 after the sleep button; the container
     * holds one child view per card.
     */
    private LinearLayout cards(int type, int index) {
        return (LinearLayout) DailyRecordFragment.obtainPage(type, index, false).findViewById(R.id.container);
    }

    private String hi(int index) {
        return ((TextView) DailyRecordFragment.obtainPage(1, index, false).findViewById(R.id.hi_value)).getText().toString();
    }

    @Test
    public void pickedDayShowsItsExerciseSummaryAndSleep() {
        // Page indexes run one per day: the day three days back is page 86, three below page 89,
        // which the today button returns to.
        long day = WatchDay.dayStart(3);
        WatchDay.store(app, day);
        startRecords();

        pick(day);
        // The today button is visible only while a day other than today is shown, and hides again
        // once pressed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.today_button).getVisibility());
        // day summary: HI, steps, calories and the detail view with its four charts
        DailyMainPage summary = (DailyMainPage) DailyRecordFragment.obtainPage(1, 86, false);
        assertEquals("70", hi(86));
        // 800 steps and 32 kcal are the two quarter records added up, 300 + 500 and 12 + 20; the
        // 70 above is the day total's HI.
        assertEquals("800", ((TextView) summary.findViewById(R.id.step_value)).getText().toString());
        assertEquals("32", ((TextView) summary.findViewById(R.id.calorie_value)).getText().toString());
        int[] charts = {R.id.fragment_main_page_daily_statistics1_linearLayout_chart1, R.id.fragment_main_page_daily_statistics2_linearLayout_chart1,
                R.id.fragment_main_page_daily_statistics3_hr_chart, R.id.fragment_main_page_daily_statistics4_hrv_chart};
        // Each of the four summary charts must have been set as a drawable on its ImageView.
        for (int chart : charts) {
            assertNotNull(((ImageView) summary.findViewById(chart)).getDrawable());
        }
        summary.findViewById(R.id.chart1DetailBtn).performClick();
        // The detail button starts DailyDetailActivity; the intent taken from the shadow builds
        // that activity directly, and its first content child is the steps chart.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        DailyDetailActivity.DetailChart steps = (DailyDetailActivity.DetailChart) ((ViewGroup) Robolectric
                .buildActivity(DailyDetailActivity.class, detail).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        // One value per hour: both step records fall between 09:00 and 10:00, so index 9 holds 300
        // + 500 = 800.
        assertEquals(24, steps.values.length);
        assertEquals(800, steps.values[9], 0);

        // one exercise card: the heart-rate chart under its route button
        click(R.id.exercise_button);
        // The single stored exercise gives one card, and the image checked next is that card's
        // first child.
        assertEquals(1, cards(0, 86).getChildCount());
        assertNotNull(((ImageView) ((ViewGroup) cards(0, 86).getChildAt(0)).getChildAt(0)).getDrawable());
        // the night holds two heart-rate samples of 0 in a row
        click(R.id.sleep_button);
        // The zero samples do not break the night into more than one session: the page shows
        // exactly one card.
        assertEquals(1, cards(2, 86).getChildCount());

        click(R.id.today_button);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.today_button).getVisibility());
        // Nothing was stored for today, so the sleep page at index 89 has no cards.
        assertEquals(0, cards(2, 89).getChildCount());
    }

    @Test
    public void olderDayComesDownFromTheCloudOnceAgreedAndShowsOnItsPage() throws Exception {
        // Stopped in finally, so a failed assertion does not leave the server running for later
        // tests.
        HealthCloudServer cloud = HealthCloudServer.start();
        try {
            UserPreferences prefs = new UserPreferences(app);
            // An account, a paired device and a finished migration, with a download range from 40
            // down to 10 days back, give the app a pending cloud range that holds the day picked
            // below.
            prefs.setCustomId("cus-1");
            prefs.setAccountTicket("ticket-1");
            prefs.setPairedDeviceId("dev-1");
            prefs.setCloudMigrationDone(true);
            prefs.setStartDownloadTime(WatchDay.dayStart(40));
            prefs.setEndDownloadTime(WatchDay.dayStart(10));
            long day = WatchDay.dayStart(20);
            // The record's time is 07:00 on the picked day, in the local zone and the format the
            // record takes.
            String morning = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(day + 7 * 3600000L));
            cloud.put("HQ", new SleepHqRecord(morning, "", "", "dev-1", "", "", 80).toJson("cus-1"));
            startRecords();

            pick(day);
            // Page 69 is the day 20 days back, 89 − 20.
            TextView shown = (TextView) DailyRecordFragment.obtainPage(1, 69, false).findViewById(R.id.hi_value);
            // Nothing is stored locally for that day, so HI shows "-" until the download lands.
            assertEquals("-", shown.getText().toString());
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            String from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(WatchDay.dayStart(40)));
            // The prompt's message names the pending range, starting at its saved start time.
            assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains(" for " + from + " ~ "));
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Up to 1500 rounds of idling the looper and sleeping 20 ms of real time, about 30 s
            // at most, until the saved start time changes.
            for (int i = 0; i < 1500 && prefs.getStartDownloadTime() == WatchDay.dayStart(40); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // the 30 days from the start of the pending range came down; the range moves on
            assertEquals(WatchDay.dayStart(40) + 30 * 86400000L, prefs.getStartDownloadTime());
            // The same TextView read before the download now shows the record's 80, so the open
            // page is updated in place.
            assertEquals("80", shown.getText().toString());
        } finally {
            cloud.stop();
        }
    }
}
