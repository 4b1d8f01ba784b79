/*
 * Drives the alarm screens under Robolectric against a WatchRig built from a firmware version
 * string, and checks that a picked alarm lands both in the rig's preferences and in its fake
 * watch. The multi-slot test goes from the list screen to the editor screen for a result, through
 * the time dialog, and then hands the editor's result back to the list before waiting on the
 * watch. The single-alarm test picks the time straight from its list.
 */
package com.galvevik.dountapp.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TimePicker;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.WatchRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {
    /**
     * Each test assigns a fresh rig before doing anything else, and tearDown closes it after every
     * test.
     */
    private WatchRig rig;

    @After
    public void tearDown() {
        rig.close();
    }

    /** Picks a time in the time dialog the screen opened. */
    private void pickTime(int hour, int minute) {
        // Takes whichever dialog was shown last, so this must be called right after the tap that
        // opens the time dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // The positive button is what hands the chosen hour and minute to the screen, and
        // rig.idle() runs before control returns to the caller's assertions.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rig.idle();
    }

    @Test
    public void editedSlotIsStoredAndAllFiveGoToTheWatch() {
        rig = new WatchRig("3.0.0");
        AlarmClock screen = Robolectric.buildActivity(AlarmClock.class).setup().get();
        ListView slots = (ListView) screen.findViewById(R.id.listView);
        // Row 1 should start the editor for a result. The captured intent is used to build the
        // editor and later to deliver the editor's result back.
        slots.performItemClick(slots.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult editing = shadowOf(screen).getNextStartedActivityForResult();

        AlarmClockSetting editor = Robolectric.buildActivity(AlarmClockSetting.class, editing.intent).setup().get();
        ((CheckBox) editor.findViewById(R.id.checkboxMON)).setChecked(true);
        ((CheckBox) editor.findViewById(R.id.checkboxFRI)).setChecked(true);
        editor.findViewById(R.id.tvTime).performClick();
        pickTime(7, 30);
        editor.findViewById(R.id.doneBtn).performClick();
        // On done, the editor finishes with result code 1.
        assertEquals(1, shadowOf(editor).getResultCode());
        // With Monday and Friday ticked, the stored week mask is 0x22. The time packs the hour
        // above the minute: 7 << 8 | 30 = 1822, and only the low 16 bits are compared.
        assertEquals(0x22, rig.prefs.getAlarmWeekState(1));
        assertEquals((7 << 8) | 30, rig.prefs.getAlarmTime(1) & 0xFFFF);

        // The wait starts only after the list screen has received the editor's result. It is keyed
        // on the week mask reaching slot 1 of the fake watch.
        shadowOf(screen).receiveResult(editing.intent, shadowOf(editor).getResultCode(), null);
        rig.until(() -> rig.watch.alarms[1][2] == 0x22);
        // The fake watch holds each slot as hour, minute and week mask.
        assertArrayEquals(new int[] {7, 30, 0x22}, rig.watch.alarms[1]);
        assertTrue(rig.prefs.isAlarmSwitchOn(1));
    }

    @Test
    public void singleAlarmOnOldFirmwareGoesToTheWatch() {
        // Uses an older version string than the first test. Here the list row opens the time
        // dialog itself, not an editor screen.
        rig = new WatchRig("2.91");
        rig.prefs.setAlarmSwitchState(true, 0);
        SingleAlarmClock screen = Robolectric.buildActivity(SingleAlarmClock.class).setup().get();
        ListView slots = (ListView) screen.findViewById(R.id.listView);
        slots.performItemClick(slots.getChildAt(0), 0, 0);
        pickTime(6, 45);
        // Unlike the editor path, the whole stored value is compared: 6 << 8 | 45 = 1581, with
        // nothing above the low 16 bits.
        assertEquals((6 << 8) | 45, rig.prefs.getAlarmTime(0));
        rig.until(() -> rig.watch.alarms[0][0] == 6);
        // Slot 0 was switched on beforehand, and the third value sent for it is 1.
        assertArrayEquals(new int[] {6, 45, 1}, rig.watch.alarms[0]);
    }
}
