package com.galvevik.dountapp.matrix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galvevik.dountapp.service.GalveVikService;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceControllerTest {

    @Test
    public void watchRequestWithNoWatchNearComesBackFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GalveVikService service = Robolectric.buildService(GalveVikService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalveVikService.class), service.onBind(null));
        UserPreferences prefs = new UserPreferences(app);
        prefs.setPairedMacAddress("00:11:22:33:44:55");
        prefs.setLoginEmail("user@example.com");

        ServiceController controller = ServiceController.getInstance();
        controller.bindAndRegister(app);
        shadowOf(Looper.getMainLooper()).idle();

        final ResultDispatcher.ResultCode[] answer = {null};
        controller.sendTargets(prefs.getPairedMacAddress(), prefs.getLoginEmail(), new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
            @Override
            public void onResult(ResultDispatcher.ResultCode result, Object obj) {
                answer[0] = result;
            }
        }), 0);
        // nothing answers the connect, so the 40 s connect wait runs out
        for (int i = 0; i < 3000 && answer[0] == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ResultDispatcher.ResultCode.FAILURE, answer[0]);
    }
}
