/*
 * Covers two background paths. A boot broadcast must start GalveVikService and schedule an alarm
 * aimed at PlayReceiver, and firing that receiver by hand must post the sync reminder and schedule
 * the next one at least a day ahead. WatchDogService, run against a WatchRig with no watch, must
 * refresh a stale keep-alive time by itself. Once the renew count is raised, it must stop, restart
 * and rebind GalveVikService. The app's clock is advanced by hand between checks.
 */
package com.galvevik.dountapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void bootStartsTheServiceAndArmsTheDailyReminderWhichShowsAndRearms() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the boot intent; idling runs what it posted before
        // the started service is checked.
        new bootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GalveVikService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm's PendingIntent carries the intent that will fire, and it must target
        // PlayReceiver.
        Intent fired = shadowOf(reminder.operation).getSavedIntent();
        assertEquals(PlayReceiver.class.getName(), fired.getComponent().getClassName());

        // Taken before the reminder fires, so the rearmed alarm is checked against a moment no
        // later than the firing.
        long before = System.currentTimeMillis();
        new PlayReceiver().onReceive(app, fired);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder uses notification id 1001, on a channel that must already be registered.
        Notification shown = shadowOf(notifications).getNotification(1001);
        assertNotNull(shown);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        assertEquals(app.getString(R.string.remember_sync), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.galvevik.dountapp.startup.StartLogoActivity", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing the reminder arms the next alarm at least one day after it fired.
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime >= before + AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void watchdogFeedsTheKeepAliveAndRestartsAStuckService() {
        WatchRig rig = new WatchRig(null);
        final UserPreferences prefs = rig.prefs;
        // A keep-alive time a minute in the past. The first check, 30 s of app clock later, must
        // replace it with a newer time and stop no service.
        final long stale = System.currentTimeMillis() - 60 * 1000;
        prefs.setWorkKeepAliveTime(stale);
        WatchDogService dog = Robolectric.buildService(WatchDogService.class).create().get();

        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        rig.until(() -> prefs.getWorkKeepAliveTime() > stale);
        assertTrue(prefs.getWorkKeepAliveTime() > stale);
        assertEquals(null, shadowOf(rig.app).getNextStoppedService());

        // With the renew count at 3, the next check stops GalveVikService and starts it again;
        // started services are cleared first, so the restart is the only start seen.
        prefs.setBleRenewCount(3);
        shadowOf(rig.app).clearStartedServices();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        final Intent[] stopped = new Intent[1];
        // The lambda stores the stopped intent in a one-slot array, since a lambda cannot assign a
        // local variable.
        rig.until(() -> (stopped[0] = shadowOf(rig.app).getNextStoppedService()) != null);
        rig.until(() -> !shadowOf(rig.app).getAllStartedServices().isEmpty());
        // the restart ends by binding the service again
        rig.until(() -> !shadowOf(rig.app).getBoundServiceConnections().isEmpty());
        rig.idle();
        assertEquals(GalveVikService.class.getName(), stopped[0].getComponent().getClassName());
        assertEquals(GalveVikService.class.getName(), shadowOf(rig.app).getAllStartedServices().get(0).getComponent().getClassName());
        // Tears down the watchdog first, then the rig's service.
        dog.onDestroy();
        rig.close();
    }
}
