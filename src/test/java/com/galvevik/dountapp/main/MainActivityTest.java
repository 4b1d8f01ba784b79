/*
 * Exercises MainActivity with GalveVikService's binder wired in for every test. It covers the
 * navigation drawer's switching of the container fragment, the HRV weekly pager, and a full sync
 * against a WatchRig, a HealthCloudServer and a FirmwareServer. startWithWatch loads the watch
 * with a day of step records, publishes a firmware image, builds the activity and returns today's
 * step field. The two sync tests then advance the rig and check what reached prefs, the page, the
 * cloud and the watch. tearDown stops the rig and servers only when a test created them.
 */
package com.galvevik.dountapp.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.healthDevice.HealthDeviceFragment;
import com.galvevik.dountapp.matrix.HrvFragment;
import com.galvevik.dountapp.matrix.RecordTabFragment;
import com.galvevik.dountapp.matrix.SettingsFragment;
import com.galvevik.dountapp.record.DailyRecordFragment;
import com.galvevik.dountapp.record.WeeklyHrvPage;
import com.galvevik.dountapp.service.GalveVikService;
import com.galvevik.dountapp.service.WatchRig;
import com.healthsync.server.FirmwareServer;
import com.healthsync.server.HealthCloudServer;

import org.junit.After;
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
        // bindService calls for GalveVikService are answered with this instance's binder, so the
        // activity binds without the service being started for real.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalveVikService.class), service.onBind(null));
    }

    private Class<?> shown(MainActivity activity) {
        // Idling first lets fragment transactions queued by a drawer click commit.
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
        // Drawer positions 2, 3 and 4 map to the HRV, health device and settings screens.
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
        // Page 11 of 12 is current, so the newest week shows first and the older weeks lie to its
        // left.
        assertEquals(11, weeks.getCurrentItem());
        Calendar sunday = Calendar.getInstance();
        // Setting DAY_OF_WEEK to Sunday moves to the Sunday of the current calendar week. Its M/d
        // date must begin the last page's title.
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
        // Only the current page and its one neighbour, page 10, are built, since page 11 has
        // nothing to its right.
        assertEquals(2, built);
    }

    // The listed values are cast into a zeroed 16-byte array. Values above 127 wrap to negative
    // bytes, and unlisted positions stay 0.
    private static byte[] packet(int... bytes) {
        byte[] p = new byte[16];
        for (int i = 0; i < bytes.length; i++) p[i] = (byte) bytes[i];
        return p;
    }

    private HealthCloudServer cloud;
    private FirmwareServer firmware;
    private WatchRig rig;
    // This image is published on the server and compared with what the watch receives.
    private final byte[] image = {9, 8, 7, 6, 5, 4, 3, 2, 1};

    @After
    public void tearDown() {
        // Only startWithWatch sets rig, cloud and firmware, and it sets all three, so a null rig
        // means the test used none of them.
        if (rig != null) {
            rig.close();
            cloud.stop();
            firmware.stop();
        }
    }

    /** A watch on firmware 230 holding today's 800 steps, the cloud, and firmware 231 or 230 on the server. */
    private TextView startWithWatch(boolean autoSync, int onlineFirmware) throws Exception {
        cloud = HealthCloudServer.start();
        firmware = FirmwareServer.start();
        rig = new WatchRig("0.2.30");
        rig.prefs.setCustomId("cus-1");
        rig.prefs.setAccountTicket("ticket-1");
        rig.prefs.setAutoSyncOn(autoSync);
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        // The first packet carries today's date: the year is split into high and low bytes, and
        // the month is made one-based from Calendar's zero-based value.
        rig.watch.holdRecords(packet(0x00, year >> 8, year & 0xFF, today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE), 9, 0),
                packet(0x08, 0x29, 0x01, 0x2C, 0x00, 0x0C, 0x00, 88),      // 09:00 300 steps 12 kcal
                packet(0x08, 0x69, 0x01, 0xF4, 0x00, 0x14, 0x00, 95),      // 09:15 500 steps 20 kcal
                packet(0x20, 0x40, 0x03, 0x20, 0x00, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70));  // day total, HI 70
        firmware.publish(onlineFirmware, "fw" + onlineFirmware + ".bin", image, false);

        DailyRecordFragment.clearPages();
        Robolectric.buildActivity(MainActivity.class).setup();
        rig.idle();
        TextView todaySteps = (TextView) DailyRecordFragment.obtainPage(1, 89, false).findViewById(R.id.step_value);
        // Before any rig pass the page still shows zero steps, so any later value comes from the
        // sync.
        assertEquals("0", todaySteps.getText().toString());
        return todaySteps;
    }

    @Test
    public void syncReadsTheWatchPullsItsRecordsThenUsesTheCloudAndUpdatesTheFirmware() throws Exception {
        long before = System.currentTimeMillis();
        TextView todaySteps = startWithWatch(true, 231);
        // Up to 1500 single passes are allowed, ending as soon as the watch has received a
        // firmware image.
        for (int i = 0; i < 1500 && rig.watch.firmwareImage == null; i++) {
            rig.pass(1);
        }

        // Battery, firmware version and device id read from the watch are stored in prefs.
        assertEquals(87, rig.prefs.getPairedBattery());
        assertEquals(230, rig.prefs.getPairedFwVersion());
        assertEquals("SN0042", rig.prefs.getPairedDeviceId());
        // 800 is the 300 and 500 steps of the records at 09:00 and 09:15.
        assertEquals("800", todaySteps.getText().toString());
        assertTrue(rig.prefs.getLastWatchSyncTime() >= before);
        assertEquals(1, cloud.records("DAILYINFO", "cus-1").size());
        // The server's firmware 231 is newer than the watch's 230, so the published image reaches
        // the watch in full.
        assertArrayEquals(image, rig.watch.firmwareImage);
    }

    @Test
    public void withoutAutoSyncOrNewerFirmwareTheSyncStaysWithTheWatch() throws Exception {
        TextView todaySteps = startWithWatch(false, 230);
        // With auto sync off, the loop waits only for the watch records to reach the page.
        for (int i = 0; i < 1500 && !"800".equals(todaySteps.getText().toString()); i++) {
            rig.pass(1);
        }
        // 200 further passes give any cloud upload or firmware transfer time to appear before
        // their absence is asserted.
        rig.pass(200);

        assertEquals("800", todaySteps.getText().toString());
        // No DAILYINFO record is uploaded, and with the server also on 230, no firmware image
        // reaches the watch.
        assertEquals(0, cloud.records("DAILYINFO", "cus-1").size());
        assertNull(rig.watch.firmwareImage);
    }
}
