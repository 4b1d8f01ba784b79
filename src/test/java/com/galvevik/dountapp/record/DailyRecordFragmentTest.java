package com.galvevik.dountapp.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyRecordFragmentTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GalveVikService service = Robolectric.buildService(GalveVikService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalveVikService.class), service.onBind(null));
        DailyRecordFragment.clearPages();
    }

    private void startRecords() {
        org.robolectric.android.controller.ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).create();
        activity = ac.get();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new DailyRecordFragment()).commit(); // TEMP
        ac.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinearLayout cards(int type, int index) {
        return (LinearLayout) DailyRecordFragment.obtainPage(type, index, false).findViewById(R.id.container);
    }

    @Test
    public void pickedDayShowsItsExerciseSummaryAndSleep() {
        long day = WatchDay.dayStart(3);
        WatchDay.store(app, day);
        startRecords();

        click(R.id.calendar_button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.today_button).getVisibility());

        // day summary: HI, steps, calories and the detail view with its four charts
        DailyMainPage summary = (DailyMainPage) DailyRecordFragment.obtainPage(1, 86, false);
        assertEquals("70", ((TextView) summary.findViewById(R.id.hi_value)).getText().toString());
        assertEquals("800", ((TextView) summary.findViewById(R.id.step_value)).getText().toString());
        assertEquals("32", ((TextView) summary.findViewById(R.id.calorie_value)).getText().toString());
        assertEquals(1, cards(1, 86).getChildCount());

        click(R.id.exercise_button);
        assertEquals(1, cards(0, 86).getChildCount());
        click(R.id.sleep_button);
        assertEquals(1, cards(2, 86).getChildCount());

        click(R.id.today_button);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.today_button).getVisibility());
        assertEquals(0, cards(2, 89).getChildCount());
    }
}
