/*
 * Follows a notification app choice from the selection screen to the watch. A fake package is
 * installed and listed, its row's checkbox is ticked, and the choice is checked in the preference
 * XML on disk. A notification posted to NotificationMonitor from that package must then reach the
 * rig's fake watch under the app's label. A second opening of the screen turns message alerts off
 * and checks that the app selection survives.
 */
package com.galvevik.dountapp.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.NotificationMonitor;
import com.galvevik.dountapp.service.WatchRig;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotifiedAppListActivityTest {

    private WatchRig rig;

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void pickedAppIsSavedAndItsNotificationsReachTheWatch() throws Exception {
        rig = new WatchRig("3.0.0");
        PackageInfo chat = new PackageInfo();
        chat.packageName = "org.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        // The label set here is what the list row shows and what the watch is expected to receive.
        shadowOf(rig.app.getPackageManager()).installPackage(chat);
        UserPreferences prefs = new UserPreferences(rig.app);
        // both already stored once
        prefs.setNotificationSupportApps(prefs.getNotificationSupportApps());
        // Together with the line above, this writes both keys into the file before the screen
        // opens.
        prefs.setMessageAlertOn(true);

        ActivityController<NotifiedAppListActivity> controller = Robolectric.buildActivity(NotifiedAppListActivity.class).setup();
        NotifiedAppListActivity screen = controller.get();
        // The adapter is not yet set when setup() returns, so the test polls for up to 100 rounds
        // of a main-looper idle plus a 20 ms real sleep. If it is still null after that,
        // getAdapter() below throws.
        for (int i = 0; i < 100 && ((ListView) screen.findViewById(R.id.listView_appList)).getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ListView list = (ListView) screen.findViewById(R.id.listView_appList);
        View row = null;
        // Rows are built through getView instead of read from the ListView's children, so a row
        // that is off screen is still found. If no row is labelled Chat, row stays null and the
        // click below throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            if ("Chat".equals(((TextView) r.findViewById(R.id.name)).getText().toString())) row = r;
        }
        ((CheckBox) row.findViewById(R.id.select)).performClick();
        // The screen is run down through destroy before the file is read, so anything it saves on
        // leaving is included.
        controller.pause().stop().destroy();
        // what a new process reads back
        File file = new File(screen.getDataDir(), "shared_prefs/" + UserPreferences.DEFAULT_PREF_NAME + ".xml");
        // Only a substring match is made, so the package name appearing anywhere in the XML
        // passes.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("org.example.chat"));
        Notification message = new Notification.Builder(rig.app, "chats").setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle("Bob").setContentText("lunch?").build();
        // The notification's package is the one just selected, which is the case under test.
        Robolectric.buildService(NotificationMonitor.class).create().get().onNotificationPosted(new StatusBarNotification(
                "org.example.chat", "org.example.chat", 1, null, 0, 0, message, Process.myUserHandle(), null, System.currentTimeMillis()));
        rig.until(() -> !rig.watch.notifications.isEmpty());
        // The first field of the first notification the watch records is the app's label, not its
        // package name.
        assertEquals("Chat", rig.watch.notifications.get(0)[0]);

        // A fresh instance of the screen is opened and its switch is turned off, then the instance
        // is destroyed before the preferences are read.
        controller = Robolectric.buildActivity(NotifiedAppListActivity.class).setup();
        ((Switch) controller.get().findViewById(R.id.switch_enableNotify)).setChecked(false);
        controller.pause().stop().destroy();
        // Turning alerts off clears the alert flag but leaves the selected package in the stored
        // set.
        assertFalse(prefs.isMessageAlertOn());
        assertTrue(prefs.getNotificationSupportApps().contains("org.example.chat"));
    }
}
