package com.galvevik.dountapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.healthDevice.HealthDeviceFragment;
import com.galvevik.dountapp.matrix.HrvFragment;
import com.galvevik.dountapp.matrix.RecordTabFragment;
import com.galvevik.dountapp.matrix.SettingsFragment;
import com.galvevik.dountapp.record.DailyRecordFragment;
import com.galvevik.dountapp.record.WeeklyHrvPage;
import com.galvevik.dountapp.service.GalveVikService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GalveVikService service = Robolectric.buildService(GalveVikService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalveVikService.class), service.onBind(null));
    }

    private Class<?> shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    @Test
    public void drawerSwitchesScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(RecordTabFragment.class, shown(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
                .findFragmentById(R.id.realtabcontent) instanceof DailyRecordFragment);

        ListView drawer = (ListView) ((NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).getView();
        drawer.performItemClick(null, 2, 2);
        assertEquals(HrvFragment.class, shown(activity));
        drawer.performItemClick(null, 3, 3);
        assertEquals(HealthDeviceFragment.class, shown(activity));
        drawer.performItemClick(null, 4, 4);
        assertEquals(SettingsFragment.class, shown(activity));
        assertEquals("Settings", activity.getTitle().toString());
    }

    @Test
    public void hrvRecordsShowTwelveWeeksEndingWithThisWeek() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) ((NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).getView()).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager weeks = (ViewPager) activity.findViewById(R.id.hrv_viewpager);
        assertEquals(12, weeks.getAdapter().getCount());
        assertEquals(11, weeks.getCurrentItem());
        Calendar sunday = Calendar.getInstance();
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        String from = new SimpleDateFormat("M/d").format(sunday.getTime());
        assertTrue(weeks.getAdapter().getPageTitle(11).toString().startsWith(from + "-"));
        // this week and the one before are built, each with its chart
        int built = 0;
        for (int i = 0; i < weeks.getChildCount(); i++) {
            if (weeks.getChildAt(i) instanceof WeeklyHrvPage) {
                WeeklyHrvPage week = (WeeklyHrvPage) weeks.getChildAt(i);
                assertTrue(week.recycleBitmap());
                assertEquals(1, ((ViewGroup) week.findViewById(R.id.chart_container)).getChildCount());
                built++;
            }
        }
        assertEquals(2, built);
    }
}
