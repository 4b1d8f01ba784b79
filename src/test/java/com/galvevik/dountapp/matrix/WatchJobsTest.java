/*
 * Exercises ServiceController requests end to end against the simulated watch in WatchRig:
 * scanning and binding, pairing reads, settings writes, alarms, a record sync into the day views,
 * and a firmware upload. Each test builds its own rig from a firmware version string and sends
 * requests through ask or an Answer, then waits for the result code. Where the watch applies a
 * write later than the answer, rig.until polls the watch's fields. The rig is closed after every
 * test.
 */
package com.galvevik.dountapp.matrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galvevik.dountapp.service.WatchRig;
import com.galvevik.dountapp.service.libs.ble.CommandType;
import com.galvevik.dountapp.service.libs.ble.WatchFeature;
import com.galvevik.dountapp.service.libs.health.DailyStats;
import com.galvevik.dountapp.service.libs.health.ExerciseReport;
import com.galvevik.dountapp.service.libs.health.SleepHistory;
import com.galvevik.dountapp.utils.progress.ProgressDialogView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {
    private static final String MAC = WatchRig.MAC;
    private static final String EMAIL = WatchRig.EMAIL;
    private WatchRig rig;

    @After
    public void tearDown() {
        rig.close();
    }

    private ResultDispatcher.ResultCode ask(Request request) {
        // Each call gets a fresh Answer, so codes from earlier requests cannot leak in; the code
        // comes from waiting on this one answer.
        WatchRig.Answer answer = new WatchRig.Answer();
        request.send(rig.controller, answer.dispatcher);
        return rig.await(answer).code;
    }

    /**
     * Lets a lambda send any controller request along with the dispatcher that should receive the
     * reply.
     */
    private interface Request {
        void send(ServiceController c, ResultDispatcher cb);
    }

    @Test
    public void scanFindsTheWatchThenConnectAndBindWithTheEmailCrc() {
        rig = new WatchRig("1.3.5");
        rig.prefs.setPairedMacAddress("");
        WatchRig.Answer scan = new WatchRig.Answer();
        // A request with a 7000 ms timeout serves as the scan, and its answer data is the list of
        // devices found.
        rig.controller.requestWithTimeout(scan.dispatcher, 7000);
        rig.await(scan);
        assertEquals(ResultDispatcher.ResultCode.OK, scan.code);
        // The data is copied into a new list before the checks, and exactly one device, with the
        // rig's MAC, must be found.
        List<BluetoothDevice> found = new ArrayList<>((List<BluetoothDevice>) scan.data);
        assertEquals(1, found.size());
        assertEquals(MAC, found.get(0).getAddress());

        // The MAC is stored before binding, and both bind requests name it.
        rig.prefs.setPairedMacAddress(MAC);
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendBindRequest(cb, MAC, EMAIL, 0)));
        // The delayed bind answers OK before its key reaches the watch, so the test polls for
        // bindKey.
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendDelayedBind(cb, MAC, EMAIL, 500)));
        rig.until(() -> rig.watch.bindKey != null);
        CRC32 crc = new CRC32();
        crc.update(EMAIL.getBytes());
        // The key is the CRC32 of the email's bytes; both sides are cast to int, so only the low
        // 32 bits are compared.
        assertEquals((int) crc.getValue(), (int) rig.watch.bindKey);
    }

    @Test
    public void pairingStepsReadBatteryFirmwareAndSerialIntoPrefs() {
        rig = new WatchRig("1.3.5");
        // Pair, confirm and unpair run in that order and must each answer OK; together they leave
        // the battery, firmware number and serial from the rig's watch in prefs.
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendPairRequest(MAC, EMAIL, cb, 1000)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendConfirmPair(MAC, EMAIL, cb, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendUnpairRequest(MAC, EMAIL, cb, 0)));
        assertEquals(87, rig.prefs.getPairedBattery());
        // For the watch built with "1.3.5", the stored firmware number is 10305.
        assertEquals(10305, rig.prefs.getPairedFwVersion());
        assertEquals("SN0042", rig.prefs.getPairedDeviceId());
    }

    @Test
    public void settingsWritesReachTheWatch() {
        rig = new WatchRig("1.3.5");
        // Targets and profile are set in prefs before the writes, and the watch checks below
        // compare against them.
        rig.prefs.setTargetDailyStep(12000);
        rig.prefs.setTargetDailyCalories(650);
        rig.prefs.setUserBirth(1990, 4, 12);
        rig.prefs.setUserSex(1);
        rig.prefs.setUserHeight(0, 172f);
        rig.prefs.setUserWeight(0, 68f);
        Calendar now = Calendar.getInstance();

        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.deleteDevice(MAC, EMAIL, cb, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendTargets(MAC, EMAIL, cb, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendWatchFaceSetting(MAC, EMAIL, 1, 0x21, cb, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendWatchLanguage(MAC, EMAIL, 3, cb, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendParameter(MAC, EMAIL, CommandType.WARNING_HEART_RATE.getValue(), 165, cb, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendFeatureSwitch(MAC, EMAIL, WatchFeature.HRV_SWITCH.getValue(), true, cb, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.refreshProfile(MAC, EMAIL, cb, 0)));
        rig.until(() -> rig.watch.profile != null);

        // Only the year, month and day of the watch clock are compared; the month there counts
        // from one, hence the +1.
        assertEquals(now.get(Calendar.YEAR), rig.watch.clock[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, rig.watch.clock[1]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), rig.watch.clock[3]);
        assertEquals(12000, rig.watch.stepTarget);
        assertEquals(650, rig.watch.calorieTarget);
        assertEquals(1, rig.watch.faceTimeFormat);
        assertEquals(0x21, rig.watch.faceStyle);
        assertEquals(3, rig.watch.language);
        assertEquals(165, (int) rig.watch.featureParams.get(CommandType.WARNING_HEART_RATE.getValue()));
        assertTrue(rig.watch.featureSwitches.get(WatchFeature.HRV_SWITCH.getValue()));
        // Sex 1 in prefs arrives as 0 on the watch, and height and weight arrive as the whole
        // numbers 172 and 68.
        assertArrayEquals(new int[] {1990, 4, 12, 0, 172, 68}, rig.watch.profile);
    }

    @Test
    public void twoWritesInFlightBothReachTheWatch() {
        rig = new WatchRig("1.3.5");
        rig.prefs.setTargetDailyStep(9000);
        WatchRig.Answer targets = new WatchRig.Answer();
        WatchRig.Answer language = new WatchRig.Answer();
        // Both requests are issued before either answer is awaited, so two writes are in flight at
        // once.
        rig.controller.sendTargets(MAC, EMAIL, targets.dispatcher, 0);
        rig.controller.sendWatchLanguage(MAC, EMAIL, 5, language.dispatcher, 0);
        rig.await(targets);
        rig.await(language);
        // The wait treats -1 as not yet written, so it ends only when both values have reached the
        // watch.
        rig.until(() -> rig.watch.stepTarget != -1 && rig.watch.language != -1);
        assertEquals(ResultDispatcher.ResultCode.OK, targets.code);
        assertEquals(ResultDispatcher.ResultCode.OK, language.code);
        assertEquals(9000, rig.watch.stepTarget);
        assertEquals(5, rig.watch.language);
    }

    @Test
    public void fiveAlarmsReachTheWatchAndTheQueryBringsThemBack() {
        rig = new WatchRig("1.3.5");
        String[] times = {"06:30", "07:15", "08:00", "12:45", "22:05"};
        // There is one week value per alarm, and the third one is zero.
        int[] days = {0x3E, 0x41, 0, 0x7F, 0x01};
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.updateAlarms(MAC, EMAIL, times, days, cb, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.setAlarm(MAC, EMAIL, cb, 0)));
        // The query reply has come in once the fifth alarm's week value reads back.
        rig.until(() -> rig.prefs.getAlarmWeekState(4) == 0x01);
        // Times are stored with the hour in the high byte and the minute in the low byte, so 06:30
        // gives (6 << 8) | 30 = 1566.
        assertEquals((6 << 8) | 30, rig.prefs.getAlarmTime(0));
        assertEquals((22 << 8) | 5, rig.prefs.getAlarmTime(4));
        assertEquals(0x3E, rig.prefs.getAlarmWeekState(0));
        // Alarm 1, whose week value is nonzero, is on, and alarm 2, whose week value is 0, is off.
        assertTrue(rig.prefs.isAlarmSwitchOn(1));
        assertFalse(rig.prefs.isAlarmSwitchOn(2));
    }

    @Test
    public void singleAlarmOnOldFirmwareAndItsQuery() {
        // This rig's firmware is "2.91", and the test sends it the single-alarm request.
        rig = new WatchRig("2.91");
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.setSingleAlarm(MAC, EMAIL, 7, 5, true, cb, 0)));
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.setAlarm(MAC, EMAIL, cb, 0)));
        rig.until(() -> rig.prefs.isAlarmSwitchOn(0));
        // The watch's first slot holds hour 7, minute 5, and 1 for the true switch that was sent.
        assertArrayEquals(new int[] {7, 5, 1}, rig.watch.alarms[0]);
        assertEquals((7 << 8) | 5, rig.prefs.getAlarmTime(0));
        assertTrue(rig.prefs.isAlarmSwitchOn(0));
    }

    @Test
    public void syncPullsTheWatchRecordsIntoTheDayViews() {
        rig = new WatchRig("1.3.5");
        // The frames are held until the next sync pulls them.
        rig.watch.holdRecords(
                frame(0x00, 0x07, 0xE8, 3, 5, 10, 0),                 // time: 2024-03-05 10:00
                frame(0x08, (1 << 5) | 10, 0x01, 0x2C, 0x00, 20, 0, 95), // activity 10:00: 300 steps
                frame(0x20, 0x13, 24, 5, 1, 0, 0x11, 0x68, 0x4A, 0, 0, 0, 0, 0, 85), // sleep 01:00, 360 min, 330 asleep
                frame(0x20, 0x23, 24, 5, 18, 30, 0, 45, 0, 40, 0x10, 0x68, 0x01, 0x36)); // exercise 18:30, 45 min
        // setSchedule is the request that pulls the held frames into the local day data.
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.setSchedule(MAC, EMAIL, cb, 0)));

        Calendar day = Calendar.getInstance();
        // clear() zeroes every field, so the day starts at midnight with nothing left over from
        // the current time.
        day.clear();
        day.set(2024, Calendar.MARCH, 5);
        DailyStats stats = new DailyStats(rig.app, day.getTimeInMillis(), false);
        // Index 10 of the hourly array is the 10:00 hour.
        assertEquals(300.0, stats.getHourlySteps()[10], 0);
        SleepHistory sleep = new SleepHistory(rig.app, day.getTimeInMillis(), false);
        assertEquals(1, sleep.getSessionCount());
        assertEquals(360, sleep.getDurationMinutes());
        assertEquals(330, sleep.getTotalMinutes());
        ExerciseReport exercise = new ExerciseReport(rig.app, day.getTimeInMillis(), false);
        assertEquals(1, exercise.getIntervalCount());
        exercise.selectInterval(0);
        // Selecting the only interval makes getSteps report that exercise's steps.
        assertEquals(4200, exercise.getSteps());
        // The sync report string is compared exactly as stored, including its leading space.
        assertEquals(" 72bytes", rig.prefs.getSyncProcessReport());
    }

    @Test
    public void firmwareGoesInBlocksWithProgressOnTheDialog() throws Exception {
        rig = new WatchRig("1.3.5");
        byte[] image = new byte[100];
        for (int i = 0; i < image.length; i++) {
            // Each byte is i * 7 cut to a byte, a pattern the watch's copy can be compared against
            // byte for byte.
            image[i] = (byte) (i * 7);
        }
        File file = new File(rig.app.getFilesDir(), "watch.fw");
        FileOutputStream out = new FileOutputStream(file);
        out.write(image);
        out.close();
        final List<Integer> progress = new ArrayList<>();
        // The receiver is registered before the upload so that every progress broadcast is
        // recorded; -1 marks a broadcast without the extra.
        rig.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("progress_offset", -1));
            }
        }, new IntentFilter("com.galvevik.dountapp.ACTION_FW_UPDATE_PROGRESS"));
        // The controller is given an activity context, and the checks at the end expect a progress
        // dialog from it.
        rig.controller.setActivityContext(Robolectric.buildActivity(Activity.class).setup().get());

        // sendText with the file path is the request that carries the firmware upload.
        assertEquals(ResultDispatcher.ResultCode.OK, ask((c, cb) -> c.sendText(MAC, EMAIL, file.getPath(), 0, cb, 0)));

        assertArrayEquals(image, rig.watch.firmwareImage);
        // The file is gone once the upload has succeeded.
        assertFalse(file.exists());
        // Among the reported offsets 48 must appear, and the last one must be 100, the image's
        // length.
        assertTrue(progress.contains(48));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialogView);
        // The last dialog is a ProgressDialogView, and it is closed again when the upload ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static byte[] frame(int... bytes) {
        // The result is 16 bytes, filled from index 0 with the low byte of each argument; the rest
        // stay zero.
        byte[] f = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            f[i] = (byte) bytes[i];
        }
        return f;
    }
}
