/*
 * Sets up the app for a Bluetooth test. BLE is reported as supported and enabled, an optional
 * WatchStandIn is put in range, and the connection state and the ServiceController singleton are
 * reset. The preferences of a signed-in, paired user are saved, and a created GalveVikService is
 * bound through the controller. Tests then move time with await, until or pass, each built on
 * step, which advances the app's clock, sleeps briefly in real time and drains the main looper.
 * Answer collects one request's result.
 */
package com.galvevik.dountapp.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.HandlerThread;
import android.os.Looper;

import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.ble.BleManager;
import com.galvevik.dountapp.service.libs.ble.GattConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import watchstandin.WatchStandIn;

/** Test rig: the app's service bound through ServiceController, and a watch stand-in in range (or none). */
public class WatchRig {
    /**
     * The watch is created with this address, and it is also saved as the paired device, so the
     * service looks for this watch.
     */
    public static final String MAC = "C0:FF:EE:00:12:34";
    public static final String EMAIL = "runner@example.com";

    /**
     * These field initializers run before the constructor body, so the preferences are ready when
     * it saves into them.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final UserPreferences prefs = new UserPreferences(app);
    public final ServiceController controller;
    public final WatchStandIn watch;
    public final GalveVikService service;

    public WatchRig(String watchFirmware) {
        // Reports BLE support and an enabled adapter, so the service follows its Bluetooth path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A null firmware builds no watch, for tests that need the service with nothing in range.
        watch = watchFirmware == null ? null : new WatchStandIn(MAC, BleManager.WATCH_NAME + " SP", 87, watchFirmware, "SN0042");
        // a fresh process: no connect attempt or queued request of an earlier test is still pending
        new GattConnection(app).setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        try {
            // The controller's private static instance is reset: its worker thread is quit and the
            // field cleared, so getInstance below builds a new controller. These field names must
            // match ServiceController's, or construction fails with IllegalStateException.
            Field instance = ServiceController.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                Field worker = ServiceController.class.getDeclaredField("workerThread");
                worker.setAccessible(true);
                ((HandlerThread) worker.get(instance.get(null))).quit();
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        controller = ServiceController.getInstance();
        // Login, paired address and first use are saved before the service is created, so it
        // starts as a signed-in, paired app.
        prefs.setLoginEmail(EMAIL);
        prefs.setPairedMacAddress(MAC);
        prefs.setFirstUse(false);
        service = Robolectric.buildService(GalveVikService.class).create().get();
        // bindService for GalveVikService now returns this created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalveVikService.class), service.onBind(null));
        controller.bindAndRegister(app);
        // Runs the bind and registration work posted to the main looper.
        idle();
    }

    /** A callback for one request; code stays null until the answer arrives. */
    public static class Answer implements ResultDispatcher.ResultListener {
        /**
         * Volatile, because the result may be written on another thread while the test polls.
         */
        public volatile ResultDispatcher.ResultCode code;
        public volatile Object data;
        public final ResultDispatcher dispatcher = new ResultDispatcher(-1, this);

        @Override
        public void onResult(ResultDispatcher.ResultCode result, Object obj) {
            // data is written before code; since code is volatile, a poller that sees code set
            // also sees data.
            data = obj;
            code = result;
        }
    }

    /** Lets time pass (the app's clock in 50 ms steps, a little real time for the radio) until the answer comes. */
    public Answer await(Answer answer) {
        // At most 4000 steps, or 200 s of app clock; the answer is returned even if code is still
        // null, so callers must check it.
        for (int i = 0; i < 4000 && answer.code == null; i++) {
            step();
        }
        return answer;
    }

    public void pass(int steps) {
        for (int i = 0; i < steps; i++) {
            step();
        }
    }

    /** Lets time pass until the condition holds (a watch reply that comes after the request's answer). */
    public void until(BooleanSupplier condition) {
        // Same 4000-step bound as await; it returns without an error if the condition never holds.
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            step();
        }
    }

    private void step() {
        // Moves the app's clock 50 ms, sleeps 25 ms of real time so other threads can run, then
        // drains the main looper.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        // Switches the watch off before the service is destroyed.
        if (watch != null) {
            watch.switchOff();
        }
        service.onDestroy();
    }
}
