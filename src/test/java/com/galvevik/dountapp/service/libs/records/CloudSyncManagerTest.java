package com.galvevik.dountapp.service.libs.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.BaseService;
import com.galvevik.dountapp.service.GalveVikService;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.workqueue.WorkQueueManager;
import com.healthsync.server.FirmwareServer;
import com.healthsync.server.HealthCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncManagerTest {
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
        prefs = new UserPreferences(app);
        prefs.setCustomId("cus-1");
        prefs.setAccountTicket("ticket-1");
        prefs.setLoginEmail("user@example.com");
        prefs.setPairedDeviceId("dev-1");
        // the firmware requests need the phone's Bluetooth on, as on a phone
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        GalveVikService service = Robolectric.buildService(GalveVikService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GalveVikService.class), service.onBind(new Intent()));
        controller = new ServiceController();
        controller.bindAndRegister(app);
        shadowOf(Looper.getMainLooper()).idle();
        // the work queue builds its CloudSyncManager on a thread of its own: wait for it
        Field worker = BaseService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Field client = WorkQueueManager.class.getDeclaredField("cloudClient");
        client.setAccessible(true);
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
    private ResultDispatcher.ResultCode await(java.util.function.Function<ResultDispatcher, Boolean> request) throws Exception {
        final ResultDispatcher.ResultCode[] got = {null};
        request.apply(new ResultDispatcher(0, (code, obj) -> got[0] = code));
        for (int i = 0; i < 1500 && got[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return got[0];
    }

    @Test
    public void firmwareCheckStoresVersionAndSiteAndDownloadStoresTheFile() throws Exception {
        byte[] image = {1, 2, 3, 4, 5};
        firmware.publish(231, "fw231.bin", image, false);

        assertEquals(ResultDispatcher.ResultCode.OK, await(cb -> controller.queryBattery(cb, 0)));
        assertEquals(231, prefs.getLastOnlineFwVersion());
        assertEquals(firmware.url() + "/files/fw231.bin", prefs.getLastOnlineFwSite());

        assertEquals(ResultDispatcher.ResultCode.OK,
                await(cb -> controller.sendPinCodeRequest(prefs.getLastOnlineFwSite(), "fw231.bin", cb, 0)));
        File stored = new File(app.getExternalFilesDir(Environment.MEDIA_MOUNTED), "fw231.bin");
        assertArrayEquals(image, Files.readAllBytes(stored.toPath()));
    }
}
