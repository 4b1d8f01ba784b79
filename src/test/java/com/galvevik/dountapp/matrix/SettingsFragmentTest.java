/*
 * Drives SettingsFragment under Robolectric against the simulated watch in WatchRig and a local
 * HealthCloudServer, and checks that each settings row stores its value in UserPreferences, sends
 * it to the watch, uploads it, or opens the right screen. Most tests host the fragment in a bare
 * FragmentActivity through openSettings, find a row by its visible title, click or toggle it, and
 * answer the dialog it shows. They then poll with await until the watch or the cloud reflects the
 * change. The cloud starts before the rig, and tearDown closes both after every test.
 */
package com.galvevik.dountapp.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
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
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.main.NavigationDrawerFragment;
import com.galvevik.dountapp.main.RealTabHost;
import com.galvevik.dountapp.service.WatchRig;
import com.galvevik.dountapp.service.libs.ble.CommandType;
import com.galvevik.dountapp.service.libs.ble.WatchFeature;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.setting.AlarmClock;
import com.galvevik.dountapp.setting.HRVSetting;
import com.galvevik.dountapp.setting.SingleAlarmClock;
import com.galvevik.dountapp.startup.StartLogoActivity;
import com.healthsync.server.HealthCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import fitstandin.FitClient;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private Application app;
    private UserPreferences prefs;
    private FragmentActivity activity;
    private SettingsFragment fragment;
    /**
     * Built fresh in setUp, and its app and prefs are the ones the fragment reads, so values a
     * test puts in prefs before openSettings are what the screen starts from.
     */
    private WatchRig rig;
    private HealthCloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = HealthCloudServer.start();
        // the watch in range, and the service bound as the main screen binds it
        rig = new WatchRig("3.0.0");
        app = rig.app;
        prefs = rig.prefs;
        // Cloud records are filed under this id, and the step and calorie test looks them up with
        // "cus-1".
        prefs.setCustomId("cus-1");
    }

    @After
    public void tearDown() {
        rig.close();
        cloud.stop();
    }

    /** Lets the watch and the cloud answer until the condition holds. */
    private void await(BooleanSupplier done) {
        // The condition is checked before each pass, so one that already holds costs no pass;
        // after 2000 passes the final assertTrue fails the test instead of looping forever.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            rig.pass(1);
        }
        assertTrue(done.getAsBoolean());
    }

    private void idle() {
        // Every UI helper below calls this after acting, so the effects of a click are in place
        // before the test inspects them.
        rig.idle();
    }

    /** The settings screen in a plain host. */
    private void openSettings() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new SettingsFragment();
        // commitNow adds the fragment synchronously, so its list view and settingItems exist by
        // the time openSettings returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    private int position(String title) {
        // Returns the first index whose title matches and whose type is not 1. A title that
        // matches nothing, or matches only type-1 entries, ends in an AssertionError that names
        // it.
        for (int i = 0; i < fragment.settingItems.size(); i++) {
            // the row under a header of the same title
            if (title.equals(fragment.settingItems.get(i).title) && fragment.settingItems.get(i).type != 1) return i;
        }
        throw new AssertionError("no row " + title);
    }

    private View row(String title) {
        // Asks the adapter for a new view for that position, with no view to recycle, rather than
        // using the one on screen; the Switch inside it is what toggle clicks.
        return fragment.listView.getAdapter().getView(position(title), null, fragment.listView);
    }

    private void click(int title) {
        // Takes a string resource id, so the title is looked up in the current locale, which the
        // zh-rTW test relies on.
        String text = activity.getString(title);
        fragment.listView.performItemClick(row(text), position(text), 0);
        idle();
    }

    private void toggle(String title) {
        ((Switch) row(title).findViewById(R.id.switchbtn)).performClick();
        idle();
    }

    private void ok(AlertDialog d) {
        // Presses the positive button and then idles, so the dialog's handler has run before the
        // test checks prefs.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AlertDialog dialog() {
        // The most recently created dialog, which each test reads right after the click that
        // opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void callAlertAndAutoSyncSwitchesAreStored() {
        openSettings();
        // Toggling goes through the row's Switch rather than a list click, so the switch listener
        // is what stores the value.
        toggle(activity.getString(R.string.setting_call_alert));
        toggle(activity.getString(R.string.setting_auto_sync));
        // both start on
        assertFalse(prefs.isCallAlertOn());
        assertFalse(prefs.isAutoSyncOn());
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
    public void routeSwitchStartsAndStopsTheGpsTracker() {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // from the main screen's drawer, which asks whether the tracker runs
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) ((NavigationDrawerFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).getView();
        // Drawer position 4 leads to settings; the fragment is then read from R.id.container and
        // cast to SettingsFragment.
        drawer.performItemClick(null, 4, 4);
        idle();
        // The helpers use activity and fragment, so both are pointed at the main screen's
        // instances.
        activity = main;
        fragment = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        toggle("Route");
        Intent started;
        // Services started while MainActivity came up are skipped. If the tracker never starts,
        // getNextStartedService returns null and the loop fails with a NullPointerException.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GoogleLocationTrackerService.class.getName()));
        assertTrue(prefs.isGpsTrackerOn());
        // The second toggle must stop the same service and clear the stored flag.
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
        // The sign-out row opens a confirmation; OK sets first use, starts StartLogoActivity and
        // finishes the host.
        ok(dialog());
        assertTrue(prefs.isFirstUse());
        assertEquals(StartLogoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelAccountWritesAMail() {
        openSettings();
        click(R.string.setting_cancel_account);
        // The row starts a mail composer directly, with no dialog, and only the action and the
        // mailto data are checked.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:privacy@vendor.example", mail.getDataString());
    }

    @Test
    public void hrvRowOpensTheIntervalSetting() {
        openSettings();
        click(R.string.hrv);
        // The HRV row itself opens HRVSetting; its switch is tested separately further down.
        assertEquals(HRVSetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void warningHeartRateResetsFromTheAge() {
        // The age is set before opening so the reset has an age to work from; for 30 the expected
        // value is 152.
        prefs.setUserAge(30);
        openSettings();
        click(R.string.setting_warning_heart_rate);
        AlertDialog d = dialog();
        // Reset only changes the picker; OK is what stores the value and sends it as the watch's
        // WARNING_HEART_RATE parameter.
        d.findViewById(R.id.resetBtn).performClick();
        assertEquals(152, ((NumberPicker) d.findViewById(R.id.numberPicker)).getValue());
        ok(d);
        assertEquals(152, prefs.getHrHazardBond());
        // Integer.valueOf(152).equals(...) stays false rather than throwing while the watch has no
        // value for that key yet.
        await(() -> Integer.valueOf(152).equals(rig.watch.featureParams.get(CommandType.WARNING_HEART_RATE.getValue())));
    }

    @Test
    public void stepTargetGoesToTheWatchAndTheCloud() throws Exception {
        openSettings();
        click(R.string.setting_steps_pey_day);
        AlertDialog d = dialog();
        // The five pickers numberPicker0 to numberPicker4 are looked up by name and hold one digit
        // each, most significant first, so 1, 2, 3, 4, 5 gives 12345.
        int[] digits = {1, 2, 3, 4, 5};
        for (int i = 0; i < 5; i++) {
            ((NumberPicker) d.findViewById(app.getResources().getIdentifier("numberPicker" + i, "id", app.getPackageName()))).setValue(digits[i]);
        }
        ok(d);
        // The watch must hold the target, and the cloud's TARGET records for cus-1 must contain it
        // as a quoted string.
        await(() -> rig.watch.stepTarget == 12345);
        await(() -> cloud.records("TARGET", "cus-1").toString().contains("\"12345\""));

        click(R.string.setting_calorie_pay_day);
        d = dialog();
        // The four calorie pickers get 0, 6, 5, 0, which the dialog reads as 650.
        for (int i = 0; i < 4; i++) {
            ((NumberPicker) d.findViewById(app.getResources().getIdentifier("numberPicker" + i, "id", app.getPackageName()))).setValue(i == 1 ? 6 : i == 2 ? 5 : 0);
        }
        // the screen is left before the watch replies: the reply still uploads and closes the progress
        ok(d);
        // The fragment field keeps its reference after removal, so progressDialog can still be
        // checked once the late reply arrives.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        await(() -> rig.watch.calorieTarget == 650);
        await(() -> cloud.records("TARGET", "cus-1").toString().contains("\"650\""));
        // The late reply must close the progress dialog even though the fragment is gone.
        assertFalse(fragment.progressDialog.isShowing());
        // Both targets remain in prefs, so the second write did not undo the first.
        assertEquals(12345, prefs.getTargetDailyStep());
        assertEquals(650, prefs.getTargetDailyCalories());
    }

    @Test
    public void languageGoesToTheWatch() {
        openSettings();
        click(R.string.setting_watch_language);
        ListView languages = dialog().getListView();
        // Clicks the entry at index 3. The watch must then report language 3, and the stored id,
        // read with -1 as the default when it is missing, must also be 3.
        languages.performItemClick(languages.getAdapter().getView(3, null, languages), 3, 3);
        await(() -> rig.watch.language == 3);
        assertEquals(3, app.getSharedPreferences(UserPreferences.DEFAULT_PREF_NAME, 0).getInt(UserPreferences.PREF_WATCH_LANGUAGE_ID, -1));
    }

    @Test
    public void strideIsKeptInCentimetresWhenPickedInInches() {
        prefs.setUserStride(70);
        // With unit 0 the number picker shows the stored 70 unchanged.
        prefs.setUnitType(0);
        openSettings();
        click(R.string.setting_stride);
        AlertDialog d = dialog();
        NumberPicker number = (NumberPicker) d.findViewById(R.id.numberPicker);
        NumberPicker unit = (NumberPicker) d.findViewById(R.id.unitPicker);
        assertEquals(70, number.getValue());
        unit.setValue(1);
        // NumberPicker.setValue does not notify the change listener, so the test calls the
        // listener itself with the old and new values.
        shadowOf(unit).getOnValueChangeListener().onValueChange(unit, 0, 1);
        // Switching from unit 0 to unit 1 converts the shown value: 70 becomes 28, which matches
        // 70 / 2.54 ≈ 27.6 rounded.
        assertEquals(28, number.getValue());
        number.setValue(30);
        shadowOf(number).getOnValueChangeListener().onValueChange(number, 28, 30);
        ok(d);
        // 30 picked in the second unit is stored as 76, which matches 30 × 2.54 = 76.2. Unit type
        // 1 is stored too, and the watch receives 76.
        assertEquals(76, prefs.getUserStride());
        assertEquals(1, prefs.getUnitType());
        await(() -> Integer.valueOf(76).equals(rig.watch.featureParams.get(CommandType.WALKING_STRIDE_LENGTH.getValue())));
    }

    @Test
    public void runningPercentResetsTo100() {
        // Starts from a non-default 120 so that the reset to 100 can be seen.
        prefs.setPercentForRunning(120);
        openSettings();
        click(R.string.setting_percentage_for_running);
        AlertDialog d = dialog();
        d.findViewById(R.id.resetBtn).performClick();
        ok(d);
        assertEquals(100, prefs.getPercentForRunning());
        await(() -> Integer.valueOf(100).equals(rig.watch.featureParams.get(CommandType.PERCENTAGE_FOR_RUNNING_DISTANCE.getValue())));
    }

    @Test
    public void watchSwitchesAreStoredOnceTheWatchAnswers() {
        openSettings();
        ((Switch) row(activity.getString(R.string.hrv)).findViewById(R.id.switchbtn)).performClick();
        // not stored before the watch answers
        assertFalse(prefs.isHrvSwitchOn());
        // The pref and the watch's HRV_SWITCH entry are polled together, and Boolean.TRUE.equals
        // stays false while the key is still absent.
        await(() -> prefs.isHrvSwitchOn() && Boolean.TRUE.equals(rig.watch.featureSwitches.get(WatchFeature.HRV_SWITCH.getValue())));
        // Movement reminder and vibration start on, so one toggle each must end with both the pref
        // and the watch switch false.
        toggle(activity.getString(R.string.setting_movement_reminder));
        await(() -> !prefs.isTargetReminderTimeOn() && Boolean.FALSE.equals(rig.watch.featureSwitches.get(WatchFeature.WALK_REMINDER.getValue())));
        toggle(activity.getString(R.string.setting_vibration));
        await(() -> !prefs.isDeviceVibrationOn() && Boolean.FALSE.equals(rig.watch.featureSwitches.get(WatchFeature.GLOBAL_VIBRATION.getValue())));
    }

    @Test
    public void switchWithTheWatchUnreachableKeepsItsValue() {
        openSettings();
        // Bluetooth is turned off after the screen is open, so the row exists but the watch write
        // cannot go through.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        View row = row(activity.getString(R.string.hrv));
        Switch hrv = (Switch) row.findViewById(R.id.switchbtn);
        hrv.performClick();
        idle();
        assertFalse(prefs.isHrvSwitchOn());
        // The last dialog shown must be closed again after the failed write.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void taiwanRowOpensThe71gSignIn() {
        openSettings();
        click(R.string.setting_connect_71g);
        assertEquals(HmpLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmRowOpensTheSingleAlarmBelowFirmware293() {
        openSettings();
        // The firmware version is changed after the screen is open, so the row reads it at click
        // time: 292 opens SingleAlarmClock and 293 opens AlarmClock.
        prefs.setPairedFwVersion(292);
        click(R.string.setting_alarm_clocks);
        assertEquals(SingleAlarmClock.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        prefs.setPairedFwVersion(293);
        click(R.string.setting_alarm_clocks);
        assertEquals(AlarmClock.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleFitSwitchConnectsAndTheUploadInsertsSessions() {
        // the main screen found Google's services
        prefs.setGoogleServiceCheck(true);
        openSettings();
        toggle(activity.getString(R.string.setting_sync_to_google_fit));
        // One toggle both stores the choice and connects the ActivityDataManager singleton.
        assertTrue(prefs.isSyncGoogleFit());
        assertTrue(ActivityDataManager.getInstance().isConnected());

        // an exercise at 00:05 today, pulled from the watch and uploaded
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1.
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DATE);
        // The first frame carries the year split into a high and a low byte (2024 gives 0x07,
        // 0xE8), then month and day. The second frame's date bytes come from the same values.
        rig.watch.holdRecords(frame(0x00, year >> 8, year & 0xFF, month, day, 0, 0),
                frame(0x20, 0x20 | month, year - 2000, day, 0, 5, 0, 45, 0, 40, 0x10, 0x68, 0x01, 0x36));
        prefs.setLastUploadTime(today.getTimeInMillis());
        // setSchedule pulls the held frames from the watch, and it must answer OK before the
        // upload step.
        WatchRig.Answer pulled = rig.await(ask(a -> rig.controller.setSchedule(WatchRig.MAC, WatchRig.EMAIL, a, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, pulled.code);
        // Sessions are counted first, so only the one added by the next request is checked.
        int before = FitClient.getSessions().size();
        // The resetDevice request is the one after which the new Fit session must appear.
        rig.await(ask(a -> rig.controller.resetDevice(a, 0)));
        List<FitClient.Session> sessions = FitClient.getSessions();
        assertEquals(before + 1, sessions.size());
        assertEquals("running.jogging", sessions.get(before).activity);
        // The session must span 45 minutes, which is 2,700,000 ms.
        assertEquals(45 * 60 * 1000L, sessions.get(before).end - sessions.get(before).start);
    }

    private WatchRig.Answer ask(java.util.function.Consumer<ResultDispatcher> request) {
        // Wraps a request in a fresh Answer so that its dispatcher gets the reply; callers hand
        // the returned Answer to rig.await.
        WatchRig.Answer answer = new WatchRig.Answer();
        request.accept(answer.dispatcher);
        return answer;
    }

    private static byte[] frame(int... bytes) {
        // The result is always 16 bytes. Arguments fill it from index 0, each int is cut to its
        // low byte, and the rest stay zero; more than 16 arguments throw
        // ArrayIndexOutOfBoundsException.
        byte[] f = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            f[i] = (byte) bytes[i];
        }
        return f;
    }
}
