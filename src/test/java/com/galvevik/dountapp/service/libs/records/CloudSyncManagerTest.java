/*
 * Runs the app's cloud jobs from end to end. Each request goes through ServiceController to a
 * GalveVikService built by Robolectric, then into that service's work queue and its cloud client,
 * which talks to a HealthCloudServer and a FirmwareServer started for each test. setUp fills
 * UserPreferences with the account fields the jobs read, turns Bluetooth on, binds the controller,
 * and waits until the work queue has its cloud client. Every request is passed through await,
 * which drives the main looper until the ResultDispatcher callback delivers a result code. The
 * fixture from records() goes into the local store (keepOnPhone) or onto the cloud (keepOnCloud),
 * and results are checked on the server or through the local report classes.
 */
package com.galvevik.dountapp.service.libs.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.a.b.ActivityBpmSample;
import com.a.b.ActivityData;
import com.a.b.DailyInfo;
import com.a.b.GpsPoint;
import com.a.b.HrvReport;
import com.a.b.SleepBpmSample;
import com.a.b.SleepData;
import com.a.b.SleepHqRecord;
import com.a.b.SleepStateRecord;
import com.galvevik.dountapp.gps.GpsCloudStore;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.BaseService;
import com.galvevik.dountapp.service.GalveVikService;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.health.DailyStats;
import com.galvevik.dountapp.service.libs.health.DataRecord;
import com.galvevik.dountapp.service.libs.health.DatabaseHelper;
import com.galvevik.dountapp.service.libs.health.ExerciseReport;
import com.galvevik.dountapp.service.libs.health.SleepHistory;
import com.galvevik.dountapp.service.libs.health.SleepReport;
import com.galvevik.dountapp.service.libs.health.WeekData;
import com.galvevik.dountapp.service.libs.newcloud.NewCloudManager;
import com.galvevik.dountapp.service.libs.newcloud.UserProfileData;
import com.galvevik.dountapp.service.libs.workqueue.WorkQueueManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.healthsync.server.FirmwareServer;
import com.healthsync.server.HealthCloudServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.function.Function;

/** The cloud jobs, each through ServiceController as the app asks for them, against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncManagerTest {
    /**
     * Same layout as the record times. It formats in the default time zone, so every fixture time
     * is local.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * One day in milliseconds, used to step between the fixture's days and to widen the query
     * ranges.
     */
    private static final long DAY = 86400000L;
    private HealthCloudServer cloud;
    private FirmwareServer firmware;
    private Application app;
    private UserPreferences prefs;
    private ServiceController controller;

    @Before
    public void setUp() throws Exception {
        cloud = HealthCloudServer.start();
        firmware = FirmwareServer.start();
        app = RuntimeEnvironment.getApplication();
        // The firmware test reads its downloaded file back from the external files directory, so
        // external storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        prefs = new UserPreferences(app);
        // Records on the cloud are checked under this custom id, and the privacy and profile calls
        // pass it with the ticket set below.
        prefs.setCustomId("cus-1");
        prefs.setAccountTicket("ticket-1");
        prefs.setLoginEmail("user@example.com");
        prefs.setLoginPassword("secret-pw");
        prefs.setPairedDeviceId("dev-1");
        // the firmware requests need the phone's Bluetooth on, as on a phone
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The service is created here and its binder is registered for bindService, so the
        // controller binds to this instance.
        GalveVikService service = Robolectric.buildService(GalveVikService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GalveVikService.class), service.onBind(new Intent()));
        controller = new ServiceController();
        controller.bindAndRegister(app);
        // Idling the main looper delivers the service connection that bindAndRegister queued.
        shadowOf(Looper.getMainLooper()).idle();
        // the work queue builds its CloudSyncManager on a thread of its own: wait for it
        Field worker = BaseService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Field client = WorkQueueManager.class.getDeclaredField("cloudClient");
        client.setAccessible(true);
        // Follows the service's private worker field to the WorkQueueManager and polls its
        // cloudClient until it is non-null, at most 500 × 20 ms = 10 s. If it never appears, the
        // loop just ends and the test goes on.
        for (int i = 0; i < 500 && client.get(worker.get(service)) == null; i++) {
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        cloud.stop();
        firmware.stop();
    }

    /** Runs a request through ServiceController and waits for its callback. */
    private ResultDispatcher.ResultCode await(Function<ResultDispatcher, Boolean> request) throws Exception {
        // A one-element array, so the callback lambda can store the code it receives.
        final ResultDispatcher.ResultCode[] got = {null};
        // The Boolean the request returns is ignored; only the code passed to the callback counts.
        request.apply(new ResultDispatcher(0, (code, obj) -> got[0] = code));
        // Waits up to 3000 × 20 ms = 60 s, idling the main looper each round so that callbacks
        // posted to it run. On timeout it returns null, which fails the caller's assertEquals.
        for (int i = 0; i < 3000 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got[0];
    }

    /** Local midnight of the day before today. */
    private static long yesterday() {
        // Steps back one calendar day and then zeroes the time fields; for example, 15:30 on one
        // day gives 00:00 of the day before.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static String at(long day, int minutes) {
        // Adds a minute offset to a day start: at(day, 420) is 07:00 of that day. The long literal
        // keeps the multiplication in long arithmetic.
        return TIME.format(new Date(day + minutes * 60000L));
    }

    // One day of records (yesterday; the exercise with its GPS fixes is today's, since the phone
    // stores its fixes under today's date), as the com.a.b objects the cloud code reads and writes.
    private final long day = yesterday();
    /**
     * The exercise and the GPS fixes are dated on this day, and the query and upload ranges end
     * one DAY after it.
     */
    private final long today = day + DAY;
    private SleepHqRecord hq;
    private SleepData sleep;
    private ActivityData exercise;
    private DailyInfo daily;
    private HrvReport hrv;
    /**
     * records() appends to this list, and JUnit gives each test a fresh instance, so the list
     * holds three fixes per test.
     */
    private ArrayList<GpsPoint> fixes = new ArrayList<>();

    private void records() throws Exception {
        // An HQ event at 07:00 with value 80. The upload test expects 80 as hq_value, and the
        // download test reads it back as sleep minutes.
        hq = new SleepHqRecord(at(day, 7 * 60), "", "", "dev-1", "", "", 80);
        // A session starting at 01:00. Its 360 and 120 come back as total_time and
        // deep_sleep_time.
        sleep = new SleepData(at(day, 60), "", "", "dev-1", "", "", 360, 0, 120, 0, 0, 3);
        LinkedList<SleepStateRecord> states = new LinkedList<>();
        LinkedList<SleepBpmSample> sleepRates = new LinkedList<>();
        // 24 quarter-hour states and heart rates from 01:00 to 06:45, each lasting 15 minutes with
        // state 2 and 55 bpm.
        for (int i = 0; i < 24; i++) {
            states.add(new SleepStateRecord(at(day, 60 + 15 * i), 15, 2));
            sleepRates.add(new SleepBpmSample(at(day, 60 + 15 * i), 55));
        }
        sleep.setStates(states);
        sleep.setBpms(sleepRates);

        // Exercise at 10:00 today, with 1500 steps and 150 calories, as the ACTIVITY checks
        // expect.
        exercise = new ActivityData(at(today, 10 * 60), "", "", "dev-1", "", "", 120, 1500, 150, 30, 0, 0);
        exercise.bpms = new LinkedList<>();
        for (int i = 0; i < 30; i++) {
            // One sample a minute, from 10:00 to 10:29, each at 120 bpm.
            exercise.bpms.add(new ActivityBpmSample(at(today, 10 * 60 + i), 120));
        }
        // The records list is left empty; the route is held separately in fixes.
        exercise.records = new LinkedList<>();
        for (int i = 1; i <= 3; i++) {
            // Three fixes at 10:05, 10:10 and 10:15, moving north in steps of 0.001 degrees, with
            // distances 100, 200 and 300.
            fixes.add(new GpsPoint(String.valueOf(59.91 + i * 0.001), "10.75", at(today, 10 * 60 + 5 * i), String.valueOf(100.0 * i), "2.5", "12.0"));
        }

        daily = new DailyInfo();
        daily.startTime = at(day, 0);
        // 97 slots for steps and calories, but only 96 quarter hours carry heart rates (see the i
        // < 96 check below).
        daily.stepsValues = new double[97];
        daily.caloriesValues = new double[97];
        daily.bpmValues = new double[24][4];
        daily.stepsJson = new JSONArray();
        daily.caloriesJson = new JSONArray();
        daily.bpmsJson = new JSONArray();
        for (int i = 0; i < 97; i++) {
            // Quarters 40 to 47 (10:00 to 11:45) are walking, with 100 steps, 10 calories and 70
            // bpm each; all others are zero.
            boolean walking = i >= 40 && i < 48;
            daily.stepsValues[i] = walking ? 100 : 0;
            daily.caloriesValues[i] = walking ? 10 : 0;
            daily.stepsJson.put(new JSONObject().put("time", at(day, 15 * i)).put("steps", daily.stepsValues[i]));
            daily.caloriesJson.put(new JSONObject().put("time", at(day, 15 * i)).put("calories", daily.caloriesValues[i]));
            if (i < 96) {
                // i / 4 is the hour and i % 4 the quarter within it; for example, quarter 41 lands
                // in [10][1].
                daily.bpmValues[i / 4][i % 4] = walking ? 70 : 0;
                daily.bpmsJson.put(new JSONObject().put("time", at(day, 15 * i)).put("hr", daily.bpmValues[i / 4][i % 4]));
            }
        }

        hrv = new HrvReport();
        hrv.startTime = at(day, 0);
        hrv.scores = new double[]{60};
        hrv.rmssd = new double[]{40};
        hrv.sdnn = new double[]{50};
        // All three series share one array holding a single point at 03:00.
        hrv.scoresTimePoints = hrv.rmssdTimePoints = hrv.sdnnTimePoints = new String[]{at(day, 3 * 60)};
    }

    /** What the watch gave: the day's records in the local store, never uploaded, and the phone's GPS fixes. */
    private void keepOnPhone() throws Exception {
        records();
        // RecordEncoder writes into the local store that the health report classes read.
        RecordEncoder encoder = new RecordEncoder(app);
        encoder.saveEvent(hq);
        encoder.saveSleepSession(sleep);
        encoder.saveHeartRate(exercise);
        encoder.saveSteps(daily);
        encoder.saveActivity(hrv);
        DatabaseHelper store = new DatabaseHelper(app);
        // Record types 1 to 5 over a range from one day before the fixture day to one day after
        // today. Each row is marked not uploaded, so the upload has all of them pending; a null
        // result is treated as no rows.
        for (int type = 1; type <= 5; type++) {
            DataRecord[] rows = store.getRecordsBetween(day - DAY, today + DAY, type);
            for (DataRecord row : rows == null ? new DataRecord[0] : rows) {
                row.setUploaded(false);
                store.saveRecord(row);
            }
        }
        ArrayList<LatLng> points = new ArrayList<>();
        ArrayList<String> times = new ArrayList<>();
        ArrayList<Double> distances = new ArrayList<>();
        ArrayList<Float> speeds = new ArrayList<>();
        ArrayList<Double> altitudes = new ArrayList<>();
        for (GpsPoint fix : fixes) {
            points.add(new LatLng(Double.parseDouble(fix.latitude), Double.parseDouble(fix.longitude)));
            // substring(11) keeps only the HH:mm:ss part of each time.
            times.add(fix.time.substring(11));
            distances.add(Double.valueOf(fix.distance));
            speeds.add(Float.valueOf(fix.speed));
            altitudes.add(Double.valueOf(fix.altitude));
        }
        new GpsCloudStore(app, points, times, distances, speeds, altitudes).saveLocal();
    }

    /** The same day's records as the cloud holds them. */
    private void keepOnCloud(String user) throws Exception {
        records();
        // Each put stores the record's JSON under the given user id. The migration test passes the
        // old login email here instead of the custom id.
        cloud.put("HQ", hq.toJson(user));
        cloud.put("SLEEP", sleep.toJson(user));
        cloud.put("ACTIVITY", exercise.toJson(user));
        cloud.put("DAILYINFO", daily.toJson(user));
        JSONArray scores = new JSONArray().put(new JSONObject().put("time", at(day, 180)).put("score", 60));
        // each series with its own time points: 03:15 has no score, 03:00 no sdnn
        JSONArray rmssd = new JSONArray().put(new JSONObject().put("time", at(day, 180)).put("rmssd", 40))
                .put(new JSONObject().put("time", at(day, 195)).put("rmssd", 42));
        JSONArray sdnn = new JSONArray().put(new JSONObject().put("time", at(day, 195)).put("sdnn", 52));
        // The three series are passed separately, each with its own times.
        cloud.put("HRV", HrvReport.createHrvJson(user, "dev-1", at(day, 0), scores, rmssd, sdnn));
        // All three fixes go up together in one GPS record.
        cloud.put("GPS", new GpsPoint().toJson(user, "dev-1", fixes));
    }

    private JsonObject onCloud(String datasource) {
        // Exactly one record per datasource is required, so a duplicate upload fails here. The
        // datasource name is the assertion message.
        assertEquals(datasource, 1, cloud.records(datasource, "cus-1").size());
        return cloud.records(datasource, "cus-1").get(0);
    }

    @Test
    public void uploadSendsWhatTheWatchGaveAndAdvancesTheUploadTime() throws Exception {
        keepOnPhone();
        // The last upload time is set one day before the fixture day, so every fixture record is
        // newer.
        prefs.setLastUploadTime(day - DAY);
        // GPS is switched on through a created MainActivity before the request; the GPS checks
        // below run with this flag set.
        Robolectric.buildActivity(MainActivity.class).create().get().gpsEnabled = true;

        // The request sent through resetDevice must end OK, and every kind of record below must
        // then be on the cloud.
        assertEquals(ResultDispatcher.ResultCode.OK, await(cb -> controller.resetDevice(cb, 0)));

        assertEquals(80, onCloud("HQ").get("hq_value").getAsDouble(), 0);
        assertEquals(at(day, 60), onCloud("SLEEP").get("start_time").getAsString());
        assertEquals(360, onCloud("SLEEP").get("total_time").getAsInt());
        assertEquals(120, onCloud("SLEEP").get("deep_sleep_time").getAsInt());
        assertEquals(55, onCloud("SLEEP").getAsJsonArray("bpms").get(0).getAsJsonObject().get("hr").getAsInt());
        assertEquals(1500, onCloud("ACTIVITY").get("steps").getAsInt());
        assertEquals(150, onCloud("ACTIVITY").get("calories").getAsDouble(), 0);
        assertEquals(120, onCloud("ACTIVITY").getAsJsonArray("bpms").get(5).getAsJsonObject().get("hr").getAsInt());
        assertEquals(100, onCloud("DAILYINFO").getAsJsonArray("steps").get(40).getAsJsonObject().get("steps").getAsInt());
        // The fixture left slot 96 at zero, yet the cloud holds 800 there, which is 8 walking
        // quarters × 100 steps. The upload computes that value on the way up.
        assertEquals(800, onCloud("DAILYINFO").getAsJsonArray("steps").get(96).getAsJsonObject().get("steps").getAsInt());
        JsonObject hrvSeries = onCloud("HRV").getAsJsonArray("HRV").get(0).getAsJsonObject();
        assertEquals(60, hrvSeries.getAsJsonArray("scores").get(0).getAsJsonObject().get("score").getAsInt());
        assertEquals(3, onCloud("GPS").getAsJsonArray("GPS").size());
        assertEquals("59.911", onCloud("GPS").getAsJsonArray("GPS").get(0).getAsJsonObject().get("Latitude_value").getAsString());
        // The upload time moves to one second before the end of today (today + DAY - 1000).
        assertEquals(today + DAY - 1000, prefs.getLastUploadTime());
    }

    @Test
    public void uploadFailsAndKeepsTheUploadTimeWhenTheCloudCannotBeReached() throws Exception {
        keepOnPhone();
        prefs.setLastUploadTime(day - DAY);
        // The server is stopped after the local data is placed, so the job must report FAILURE and
        // leave the upload time as it was.
        cloud.stop();

        assertEquals(ResultDispatcher.ResultCode.FAILURE, await(cb -> controller.resetDevice(cb, 0)));
        assertEquals(day - DAY, prefs.getLastUploadTime());
    }

    @Test
    public void downloadOfARangeFillsTheLocalStoreTheDayAndWeekClassesRead() throws Exception {
        keepOnCloud("cus-1");
        // the day before, kept without heart rates
        JSONObject noRates = new JSONObject(daily.toJson("cus-1")).put("start_time", at(day - DAY, 0));
        noRates.remove("bpms");
        cloud.put("DAILYINFO", noRates.toString());
        Robolectric.buildActivity(MainActivity.class).create().get().gpsEnabled = true;

        assertEquals(ResultDispatcher.ResultCode.OK,
                await(cb -> controller.requestRange(cb, 0, at(day - DAY, 0), at(today + DAY, 0))));

        // The HQ value 80 comes back as the sleep minutes and as the first value of the week.
        assertEquals(80, new SleepReport(app, day, false).getSleepMinutes());
        assertEquals(80, new WeekData(app, day).getDays()[0].value);
        SleepHistory night = new SleepHistory(app, day, false);
        assertEquals(1, night.getSessionCount());
        night.selectSession(0);
        assertEquals(360, night.getDurationMinutes());
        DailyStats stats = new DailyStats(app, day, false);
        assertEquals(100, stats.getQuarterSteps()[40], 0);
        assertEquals(800, stats.getMaxSteps());
        // Quarter 12 is 03:00 and quarter 13 is 03:15. The score shows as stress, and rmssd shows
        // as HRV. The heart-rate slot takes sdnn, so it is 0 at 03:00, where sdnn has no point,
        // and 52 at 03:15.
        assertEquals(60, stats.getQuarterStress()[12], 0);
        assertEquals(0, stats.getQuarterHeartRates()[12], 0);
        assertEquals(42, stats.getQuarterHrv()[13], 0);
        assertEquals(52, stats.getQuarterHeartRates()[13], 0);
        // The day without heart rates still has its steps stored.
        assertEquals(100, new DailyStats(app, day - DAY, false).getQuarterSteps()[40], 0);
        ExerciseReport workout = new ExerciseReport(app, today, false);
        assertEquals(1, workout.getIntervalCount());
        workout.selectInterval(0);
        assertEquals(1500, workout.getSteps());
        assertEquals(150, workout.getCalories());
        GpsCloudStore route = new GpsCloudStore(app);
        // The route for today is found with all three fixes.
        assertTrue(route.hasRecords(at(today, 0), at(today + DAY, 0), false, false));
        assertEquals(3, route.getEntries().size());
        // each kind is asked for once
        assertEquals(1, cloud.timesAsked("HQ"));
        assertEquals(1, cloud.timesAsked("SLEEP"));
    }

    @Test
    public void firstDownloadMovesTheOldAccountsRecordsToTheCloudIdAndTheNextOneBringsThem() throws Exception {
        // The cloud records sit under the login email, not under the custom id.
        keepOnCloud("user@example.com");

        // The first call moves the records to the custom id but does not yet mark the migration as
        // done.
        assertEquals(ResultDispatcher.ResultCode.OK, await(cb -> controller.getUserCloudData(cb, 0)));
        assertEquals(1, cloud.records("HQ", "cus-1").size());
        assertFalse(prefs.isCloudMigrationDone());

        // The second call marks the migration as done and brings the moved records into the local
        // store.
        assertEquals(ResultDispatcher.ResultCode.OK, await(cb -> controller.getUserCloudData(cb, 0)));
        assertTrue(prefs.isCloudMigrationDone());
        assertEquals(80, new SleepReport(app, day, false).getSleepMinutes());
    }

    @Test
    public void profileGoesUpToTheCloudInTheFormItIsReadBack() throws Exception {
        prefs.setUserName("Kari N");
        prefs.setUserSex(1);
        // The birth date is read back as "1990/5/17", with the month value passed here unchanged
        // and no zero padding.
        prefs.setUserBirth(1990, 5, 17);

        assertEquals(ResultDispatcher.ResultCode.OK, await(cb -> controller.pushUserProfile(cb, 0)));
        UserProfileData latest = NewCloudManager.instance().getUserProfile("cus-1", "ticket-1", "dev-1");
        assertEquals("Kari N", latest.getNickName());
        // Sex value 1 is read back as "F".
        assertEquals("F", latest.getGender());
        assertEquals("1990/5/17", latest.getBirthday());
    }

    @Test
    public void privacyCheckAnswersWhetherTheUserAgreed() throws Exception {
        // With no agreement stored the check fails; once the manager has written one, it succeeds.
        assertEquals(ResultDispatcher.ResultCode.FAILURE, await(cb -> controller.checkPrivacyPolicy(cb, 0)));
        NewCloudManager.instance().setPrivacyPolicyAgreement("cus-1", "ticket-1");
        assertEquals(ResultDispatcher.ResultCode.OK, await(cb -> controller.checkPrivacyPolicy(cb, 0)));
    }

    @Test
    public void firmwareCheckStoresVersionAndSiteAndDownloadStoresTheFile() throws Exception {
        byte[] image = {1, 2, 3, 4, 5};
        // One image published with the last flag false.
        firmware.publish(231, "fw231.bin", image, false);

        // The request sent through queryBattery runs the firmware check, which stores the
        // published version and the file's URL under the server's /files path.
        assertEquals(ResultDispatcher.ResultCode.OK, await(cb -> controller.queryBattery(cb, 0)));
        assertEquals(231, prefs.getLastOnlineFwVersion());
        assertEquals(firmware.url() + "/files/fw231.bin", prefs.getLastOnlineFwSite());

        assertEquals(ResultDispatcher.ResultCode.OK,
                await(cb -> controller.sendPinCodeRequest(prefs.getLastOnlineFwSite(), "fw231.bin", cb, 0)));
        File stored = new File(app.getExternalFilesDir(Environment.MEDIA_MOUNTED), "fw231.bin");
        assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void firmwareCheckWithNothingNewerFailsAndKeepsTheStoredVersion() throws Exception {
        firmware.publish(230, "fw230.bin", new byte[]{1}, false);
        // The second entry is published with the last flag true. With a stored version of 229, the
        // check must fail and leave 229 unchanged.
        firmware.publish(232, "fw232-test.bin", new byte[]{2}, true);
        prefs.setLastOnlineFwVersion(229);

        assertEquals(ResultDispatcher.ResultCode.FAILURE, await(cb -> controller.queryBattery(cb, 0)));
        assertEquals(229, prefs.getLastOnlineFwVersion());
    }
}
