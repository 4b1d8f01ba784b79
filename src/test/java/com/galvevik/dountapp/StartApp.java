package com.galvevik.dountapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.main.RealTabHost;
import com.galvevik.dountapp.record.DailyRecordFragment;
import com.galvevik.dountapp.record.WatchDay;
import com.galvevik.dountapp.service.WatchRig;
import com.galvevik.dountapp.startup.StartLogoActivity;
import com.healthsync.server.FirmwareServer;
import com.healthsync.server.HealthCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test; surefire leaves it out unless named):
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Does the host's part: starts the stand-ins (the replacement health cloud and firmware server),
 * launches the manifest's launcher activity, then starts each screen the app asks for and saves a
 * picture of every screen reached under target/screens/. Ends when no new screen is asked for
 * within 10 s. The first-use path is splash, then sign-in. With
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.user=paired
 * it starts as a signed-in user with a paired watch stand-in in range holding today's records:
 * splash, then the main screen, pictured once the sync with the watch has shown the records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        HealthCloudServer cloud = HealthCloudServer.start();
        FirmwareServer firmware = FirmwareServer.start();
        WatchRig rig = "paired".equals(System.getProperty("start.user")) ? signedInAndPaired(cloud) : null;
        File dir = new File(System.getProperty("basedir", "."), "target/screens");
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setClass(app, StartLogoActivity.class);
        }
        try {
            for (int screen = 1; intent != null; screen++) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                if (rig != null && activity instanceof MainActivity) {
                    TextView steps = (TextView) DailyRecordFragment.obtainPage(1, 89, false).findViewById(R.id.step_value);
                    rig.until(() -> !"0".equals(steps.getText().toString()));
                }
                String name = String.format("%02d-%s.png", screen, cls.getSimpleName());
                save(activity, new File(dir, name));
                System.out.println("StartApp: screen " + name);
                intent = nextScreen(app);
            }
        } finally {
            if (rig != null) {
                rig.close();
            }
            cloud.stop();
            firmware.stop();
        }
    }

    /** What sign-in and pairing leave in the app and the cloud, and the watch in range holding today's records. */
    private static WatchRig signedInAndPaired(HealthCloudServer cloud) {
        WatchRig rig = new WatchRig("0.2.30");
        rig.prefs.setCustomId("cus-1");
        rig.prefs.setAccountTicket("ticket-1");
        rig.prefs.setPairedDeviceName(rig.watch.name);
        rig.prefs.setPairedDeviceId("SN0042");
        rig.prefs.setAutoSyncOn(false);
        cloud.put("USER_PROFILE", "{\"CusID\":\"cus-1\",\"NickName\":\"Ann\",\"gender\":\"F\",\"birthday\":\"1985/4/12\","
                + "\"BodyMeasurement\":[{\"height\":\"168\",\"weight\":\"60\"}],\"Time\":\"2024/01/02 10:00:00\"}");
        cloud.put("TARGET", "{\"CusID\":\"cus-1\",\"Time\":\"2024/01/02 10:00:00\",\"Set\":[{\"Exercise_type\":\"2\",\"Value\":\"8000\"},"
                + "{\"Exercise_type\":\"1\",\"Value\":\"400\"}]}");
        rig.watch.holdRecords(WatchDay.packets(WatchDay.dayStart(0)).toArray(new byte[0][]));
        return rig;
    }

    /** Runs the app's clock and threads until it asks for one of its own screens. */
    private static Intent nextScreen(Application app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    return next;
                }
                System.out.println("StartApp: outside the app: " + next);
            }
        }
        return null;
    }

    private static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        if (view.getWidth() == 0) {
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
