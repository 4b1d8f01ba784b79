/*
 * Hosts HealthDeviceFragment in a bare FragmentActivity and checks what its RecyclerView of cards
 * and its user picker show. The test Omron provider and UserPreferences are set up fresh for each
 * test. With no device, the fragment opens OmronIntroduction, and choosing a user in the dialog
 * stores that user and fills the cards. Sync pulls the chosen user's readings into the cards and
 * stores the weight; when the watch and cloud rigs are up, the test also waits for the progress
 * dialog to close and checks what was uploaded. The last test checks which cards start
 * HealthDeviceHistory.
 */
package com.galvevik.dountapp.healthDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.WatchRig;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.healthsync.server.HealthCloudServer;

import jp.co.omron.healthcare.omron_connect.VitalDataContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HealthDeviceFragmentTest {
    private VitalDataContentProvider omron;
    private UserPreferences prefs;
    private FragmentActivity host;

    @Before
    public void setUp() {
        omron = Robolectric.setupContentProvider(VitalDataContentProvider.class, VitalDataContentProvider.AUTHORITY);
        prefs = new UserPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The fragment is committed synchronously, then the main looper is idled, so any work it posts
     * while starting has run before the list is returned.
     */
    private RecyclerView open() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HealthDeviceFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) host.findViewById(R.id.healthDevice_RecyclerView);
    }

    private String value(RecyclerView list, int position) {
        // A RecyclerView creates view holders only once it is laid out, so the list is measured
        // and laid out at 1000 by 2000 before a holder is looked up.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.deviceValue_TextView)).getText().toString();
    }

    @Test
    public void firstUseWithNoDeviceOpensTheIntroduction() {
        // The provider cooperates but has no devices, which is the case that sends the fragment to
        // the introduction.
        omron.setCooperating(true);
        open();
        assertEquals(OmronIntroduction.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickingAUserStoresItAndShowsItsCards() {
        omron.setCooperating(true);
        omron.addDevice("S1", "HBF-254C-TW", true, 1);
        omron.addDevice("S2", "HEM-7280T", true, 2);
        RecyclerView list = open();
        assertNull(shadowOf(host).getNextStartedActivity());
        // With no stored user, no cards are shown and nothing is started.
        assertEquals(0, list.getAdapter().getItemCount());

        host.findViewById(R.id.RelativeLayout_user).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each entry shows the model followed by the user number in parentheses. Index 1 is the
        // second device added.
        assertEquals("HEM-7280T ( 2 )", dialog.getListView().getAdapter().getItem(1));
        // Selecting the item and then pressing the positive button is the sequence that stores the
        // choice.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stored id is the user number followed by the model, the same form openWithReadings
        // writes directly.
        assertEquals("2HEM-7280T", prefs.getOmronUserId());
        assertEquals("HEM-7280T ( 2 )", ((TextView) host.findViewById(R.id.textView_UserID)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** A scale with readings for users 1 and 2, user 1 chosen. */
    private RecyclerView openWithReadings() {
        omron.setCooperating(true);
        // User 1 has two type-257 readings, 660 from a day ago and 655 from now, plus one type-259
        // reading of 221. User 2 has one type-257 reading of 801.
        omron.addDevice("S1", "HBF-254C-TW", true, 1, 2);
        long now = System.currentTimeMillis();
        omron.addReading("HBF-254C-TW", 1, 257, now - 86400000L, 660, -1, 1);
        omron.addReading("HBF-254C-TW", 1, 257, now, 655, -1, 1);
        omron.addReading("HBF-254C-TW", 2, 257, now, 801, -1, 1);
        omron.addReading("HBF-254C-TW", 1, 259, now, 221, -1, 1);
        prefs.setOmronUserId("1HBF-254C-TW");
        // The sync test looks up the uploaded profile under this custom id.
        prefs.setCustomId("cus-1");
        prefs.setAccountTicket("ticket-1");
        return open();
    }

    @Test
    public void syncShowsTodaysReadingsStoresTheWeightAndPushesItToCloudAndWatch() throws Exception {
        HealthCloudServer cloud = HealthCloudServer.start();
        WatchRig rig = new WatchRig("1.3.5");
        try {
            RecyclerView list = openWithReadings();
            assertEquals(7, list.getAdapter().getItemCount());

            host.findViewById(R.id.ImageView_sync).performClick();

            // Card 0 shows 65.5 from today's 655, not yesterday's 660 or user 2's 801. Card 1
            // shows 22.1 from 221. Card 2 has no reading and shows 0.0.
            assertEquals("65.5", value(list, 0));
            assertEquals("22.1", value(list, 1));
            assertEquals("0.0", value(list, 2));
            assertEquals(65.5f, prefs.getUserWeight(), 0.001f);
            Dialog progress = ShadowDialog.getLatestDialog();
            // The rig is advanced in steps of 100, at most 40 times, until the progress dialog
            // hides. The assertion after the loop fails if it never does.
            for (int i = 0; i < 40 && progress.isShowing(); i++) {
                rig.pass(100);
            }
            assertFalse(progress.isShowing());
            assertEquals("65.5", cloud.records("USER_PROFILE", "cus-1").get(0)
                    .getAsJsonArray("BodyMeasurement").get(0).getAsJsonObject().get("weight").getAsString());
            // For the synced weight of 65.5, the watch profile is expected to hold 65.
            assertEquals(65, rig.watch.profile[5]);
        } finally {
            // Closing the rig and stopping the server in finally keeps them from outliving a
            // failed assertion.
            rig.close();
            cloud.stop();
        }
    }

    @Test
    public void syncWithBluetoothOffStoresTheWeightAndClosesItsDialog() {
        WatchRig rig = new WatchRig(null);
        RecyclerView list = openWithReadings();
        // Bluetooth is switched off after the fragment is open, just before sync is pressed.
        BluetoothAdapter.getDefaultAdapter().disable();

        host.findViewById(R.id.ImageView_sync).performClick();

        assertEquals("65.5", value(list, 0));
        assertEquals(65.5f, prefs.getUserWeight(), 0.001f);
        // Without any rig passes, the weight is still stored and the progress dialog is already
        // gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        rig.close();
    }

    @Test
    public void onlyCardsWithAChartOpenTheirHistory() {
        omron.setCooperating(true);
        omron.addDevice("S2", "HEM-7280T", true, 2);
        prefs.setOmronUserId("2HEM-7280T");
        RecyclerView list = open();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        // Clicking card 2 starts nothing.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertNull(shadowOf(host).getNextStartedActivity());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent history = shadowOf(host).getNextStartedActivity();
        assertEquals(HealthDeviceHistory.class.getName(), history.getComponent().getClassName());
        // Card 0 passes "1" as its item info and mmHg as its unit to the history screen.
        assertEquals("1", history.getStringExtra("itemInfo"));
        assertEquals("mmHg", history.getStringExtra("itemUnit"));
    }
}
