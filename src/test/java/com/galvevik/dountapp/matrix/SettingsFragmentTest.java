package com.galvevik.dountapp.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.fit.ActivityDataManager;
import com.galvevik.dountapp.gps.GoogleLocationTrackerService;
import com.galvevik.dountapp.service.WatchRig;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.setting.HRVSetting;
import com.galvevik.dountapp.startup.StartLogoActivity;
import com.healthsync.server.HealthCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;


@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private Application app;
    private UserPreferences prefs;
    private FragmentActivity activity;
    private SettingsFragment fragment;

    private WatchRig rig;
    private HealthCloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = HealthCloudServer.start();
        // the watch in range, and the service bound as the main screen binds it
        rig = new WatchRig("3.0.0");
        app = rig.app;
        prefs = rig.prefs;
        prefs.setCustomId("cus-1");
    }

    @After
    public void tearDown() {
        rig.close();
        cloud.stop();
    }

    /** Lets the watch and the cloud answer until the condition holds. */
    private void await(BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            rig.pass(1);
        }
        assertTrue(done.getAsBoolean());
    }

    private void idle() {
        rig.idle();
    }

    /** The settings screen in a plain host. */
    private void openSettings() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    private int position(String title) {
        for (int i = 0; i < fragment.settingItems.size(); i++) {
            if (title.equals(fragment.settingItems.get(i).title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    private View row(String title) {
        return fragment.listView.getAdapter().getView(position(title), null, fragment.listView);
    }

    private void click(int title) {
        String text = activity.getString(title);
        fragment.listView.performItemClick(row(text), position(text), 0);
        idle();
    }

    private void toggle(String title) {
        ((Switch) row(title).findViewById(R.id.switchbtn)).performClick();
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void callAlertAndAutoSyncSwitchesAreStored() {
        openSettings();
        toggle(activity.getString(R.string.setting_call_alert));
        toggle(activity.getString(R.string.setting_auto_sync));
        // both start on
        assertFalse(prefs.isCallAlertOn());
        assertFalse(prefs.isAutoSyncOn());
    }

    @Test
    public void routeSwitchStartsAndStopsTheGpsTracker() {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openSettings();
        toggle("Route");
        assertEquals(GoogleLocationTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.isGpsTrackerOn());
        toggle("Route");
        assertEquals(GoogleLocationTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.isGpsTrackerOn());
    }

    @Test
    public void aboutShowsTheVersion() {
        openSettings();
        click(R.string.m_menu_about);
        TextView version = (TextView) dialog().findViewById(R.id.tv_version);
        assertEquals("Version: 1.0", version.getText().toString());
    }

    @Test
    public void signOutSetsFirstUseAndOpensTheSplash() {
        openSettings();
        click(R.string.setting_sign_out);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.isFirstUse());
        assertEquals(StartLogoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelAccountWritesAMail() {
        openSettings();
        click(R.string.setting_cancel_account);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:privacy@vendor.example", mail.getDataString());
    }

    @Test
    public void hrvRowOpensTheIntervalSetting() {
        openSettings();
        click(R.string.hrv);
        assertEquals(HRVSetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void warningHeartRateResetsFromTheAge() {
        prefs.setUserAge(30);
        openSettings();
        click(R.string.setting_warning_heart_rate);
        AlertDialog d = dialog();
        d.findViewById(R.id.resetBtn).performClick();
        assertEquals(152, ((NumberPicker) d.findViewById(R.id.numberPicker)).getValue());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(152, prefs.getHrHazardBond());
    }

    @Test
    public void stepTargetGoesToTheWatchAndTheCloud() throws Exception {
        openSettings();
        click(R.string.setting_steps_pey_day);
        AlertDialog d = dialog();
        int[] digits = {1, 2, 3, 4, 5};
        for (int i = 0; i < 5; i++) {
            ((NumberPicker) d.findViewById(app.getResources().getIdentifier("numberPicker" + i, "id", app.getPackageName()))).setValue(digits[i]);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rig.watch.stepTarget == 12345);
        assertEquals(12345, prefs.getTargetDailyStep());
        await(() -> !cloud.records("TARGET", "cus-1").isEmpty());
        assertTrue(cloud.records("TARGET", "cus-1").get(0).toString().contains("12345"));
    }
}
