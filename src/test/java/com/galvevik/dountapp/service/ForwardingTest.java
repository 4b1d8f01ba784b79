/*
 * Checks that alerts reach the watch through the bound service. Each test builds a WatchRig with a
 * watch in range, turns on the matching alert setting, and raises a posted notification, a ringing
 * call or an incoming SMS. It then waits through rig.until for the watch to record the alert. The
 * assertions pin the cuts made on the way: 15 characters for titles and caller names, and 128 for
 * bodies.
 */
package com.galvevik.dountapp.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
    private WatchRig rig;

    /**
     * Every test must assign rig, since tearDown closes it without a null check; closing switches
     * the watch off and destroys the service.
     */
    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void postedNotificationOfANotifiedAppReachesTheWatchCut() {
        rig = new WatchRig("1.3.5");
        rig.prefs.setMessageAlertOn(true);
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = "com.whatsapp";
        whatsapp.applicationInfo.nonLocalizedLabel = "WhatsApp";
        // Installs a package whose non-localized label is the name the watch is expected to show
        // for the app.
        shadowOf(rig.app.getPackageManager()).installPackage(whatsapp);
        StringBuilder body = new StringBuilder();
        // Appends the 24-character sentence until the text reaches 200 characters: nine copies,
        // 216 characters, more than the 128 the watch receives.
        while (body.length() < 200) {
            body.append("see you at the station. ");
        }
        // chat apps show the sender in bold
        SpannableString sender = new SpannableString("Alexandra Konstantinou");
        sender.setSpan(new StyleSpan(Typeface.BOLD), 0, sender.length(), 0);
        // The title is a bold span of 22 characters; "chats" is only the builder's channel id.
        Notification chat = new Notification.Builder(rig.app, "chats")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(sender)
                .setContentText(body.toString())
                .build();

        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        // The monitor is called directly with a StatusBarNotification for the installed package,
        // id 7, posted now.
        monitor.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 7, null, 0, 0,
                chat, Process.myUserHandle(), null, System.currentTimeMillis()));
        rig.until(() -> !rig.watch.notifications.isEmpty());

        String[] shown = rig.watch.notifications.get(0);
        assertEquals("WhatsApp", shown[0]);
        // The title arrives as plain text cut to its first 15 characters, and the body is cut to
        // 128.
        assertEquals("Alexandra Konst", shown[1]);
        assertEquals(body.substring(0, 128), shown[4]);
    }

    @Test
    public void incomingCallReachesTheWatchWithTheContactNameCut() {
        rig = new WatchRig("1.3.5");
        rig.prefs.setCallAlertOn(true);
        // Registers a contacts provider that answers any query with one row, a name and 1;
        // MatrixCursor.addRow throws unless the projection asks for exactly two columns.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                MatrixCursor contacts = new MatrixCursor(projection);
                contacts.addRow(new Object[] {"Maximilian Alexander Schmidt", 1});
                return contacts;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // A ringing phone-state broadcast with an incoming number; the name shown comes from the
        // provider above.
        rig.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+886912345678"));
        rig.until(() -> !rig.watch.calls.isEmpty());

        // The 28-character contact name reaches the watch cut to 15 characters.
        assertEquals("Maximilian Alex", rig.watch.calls.get(0));
    }

    @Test
    public void smsReachesTheWatch() {
        rig = new WatchRig("1.3.5");
        rig.prefs.setMessageAlertOn(true);
        // GSM 03.40 SMS-DELIVER from +31641600986: "Hello World!"
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8329BFD065DDF72363904");
        // The PDU goes in the "pdus" extra as an Object array with format "3gpp", the shape the
        // platform's SMS_RECEIVED broadcast uses.
        rig.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));
        rig.until(() -> !rig.watch.notifications.isEmpty());

        String[] shown = rig.watch.notifications.get(0);
        // An SMS shows "SMS" as the app name and the sender's number as the title.
        assertEquals("SMS", shown[0]);
        assertEquals("+31641600986", shown[1]);
        assertEquals("Hello World!", shown[4]);
    }

    /**
     * Each pair of hex digits becomes one byte: "F0" parses as 240 and casts to −16; an odd
     * trailing digit is dropped by the halving.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }
}
