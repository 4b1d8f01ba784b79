/*
 * Runs GoogleLocationTrackerService and GoogleLocationTrackerRoute under Robolectric. Fixes are
 * fed to the tracker through the shadow LocationManager, the service is destroyed, and the route
 * screen then reads the stored fixes back for a two-hour window and shows their distance, a speed
 * figure and the elapsed time. trackerThreads counts threads running the service's nested classes,
 * so the test can see that background work starts with the service and ends after onDestroy. Two
 * smaller tests check that the service stops itself when no provider is on, and that
 * calculateDuration wraps past midnight.
 */
package com.galvevik.dountapp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.main.RealTabHost;
import com.galvevik.dountapp.service.GalveVikService;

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
public class GoogleLocationTrackerTest {

    @Test
    public void trackerStoresFixesAndRouteShowsDistancePaceAndTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the enabled GPS provider are set before create(), so they are already
        // in place from the service's first call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GoogleLocationTrackerService tracker = Robolectric.buildService(GoogleLocationTrackerService.class).create().get();

        // three fixes five minutes apart, each 0.001 degree (111.2 m) further north
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 10);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(25.0 + 0.001 * i);
            fix.setLongitude(121.5);
            fix.setTime(time.getTimeInMillis());
            // Elapsed time rises by 300,000,000,000 ns, that is 300 s, which matches the five
            // minutes added to the wall clock at the end of each pass.
            fix.setElapsedRealtimeNanos(i * 300000000000L);
            shadowOf(locationManager).simulateLocation(fix);
            // Idling the main looper delivers each simulated fix before the next one is made.
            shadowOf(Looper.getMainLooper()).idle();
            time.add(Calendar.MINUTE, 5);
        }
        // the timer that restarts a silent GPS and the one-day stop run until the service goes
        assertEquals(2, trackerThreads());
        tracker.onDestroy();
        // Threads may end a little after onDestroy returns, so the count is polled up to 20 times
        // at 100 ms, about two seconds, before zero is asserted.
        for (int i = 0; i < 20 && trackerThreads() > 0; i++) Thread.sleep(100);
        assertEquals(0, trackerThreads());

        // the route screen is opened from the main screen's records
        GalveVikService service = Robolectric.buildService(GalveVikService.class).create().get();
        // bindService calls for GalveVikService are answered with this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalveVikService.class), service.onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        // After the loop the clock reads 10:15 on the same day, so the 09:00–11:00 window covers
        // the fixes at 10:00, 10:05 and 10:10.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(time.getTime());
        Intent intent = new Intent(app, GoogleLocationTrackerRoute.class)
                .putExtra("BeginTime", day + " 09:00:00").putExtra("EndTime", day + " 11:00:00");
        GoogleLocationTrackerRoute route = Robolectric.buildActivity(GoogleLocationTrackerRoute.class, intent).setup().get();

        // 0.22 is the two 111.2 m steps, 222.4 m, in kilometres. 1.33 is 0.2224 km over ten
        // minutes, a sixth of an hour. 00:10:00 is the time from the first fix to the last.
        assertEquals("0.22", ((TextView) route.findViewById(R.id.disValue)).getText().toString());
        assertEquals("1.33", ((TextView) route.findViewById(R.id.paceValue)).getText().toString());
        assertEquals("00:10:00", ((TextView) route.findViewById(R.id.timeValue)).getText().toString());
    }

    /** Threads running the tracker's own code (its timer and its one-day stop). */
    private static int trackerThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Only frames from classes nested in the service match the name plus "$". The
                // break counts each thread once, even when several such frames are on its stack.
                if (frame.getClassName().startsWith(GoogleLocationTrackerService.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void withNoProviderOnTheTrackerStopsSoTheWatchdogCanStartItAgain() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
        // With both GPS and network providers off, the service has no source of fixes.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        GoogleLocationTrackerService tracker = Robolectric.buildService(GoogleLocationTrackerService.class).create().get();
        // The shadow records that the service called stopSelf during create. onDestroy is then
        // called by hand because the service was built directly.
        assertTrue(shadowOf(tracker).isStoppedBySelf());
        tracker.onDestroy();
    }

    @Test
    public void routeTimeRunsPastMidnight() {
        // 23:50 to 00:10 is ten minutes before midnight plus ten after, giving 00:20:00. 23:55:30
        // to 00:05:10 is 4:30 plus 5:10, giving 00:09:40.
        assertEquals("00:20:00", GoogleLocationTrackerService.calculateDuration("23:50:00", "00:10:00"));
        assertEquals("00:09:40", GoogleLocationTrackerService.calculateDuration("23:55:30", "00:05:10"));
    }
}
