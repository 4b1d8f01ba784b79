/*
 * Picks a watch face through the nested lists of the face selection screen and confirms the
 * 12-hour format in the dialog that follows. It then waits for the rig's fake watch to record both
 * the face style and the time format.
 */
package com.galvevik.dountapp.setting.watchFace;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.WatchRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectWatchFaceTest {
    private WatchRig rig;

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void pickedFaceAndTimeFormatGoToTheWatch() {
        rig = new WatchRig("3.0.0");
        SelectWatchFace screen = Robolectric.buildActivity(SelectWatchFace.class).setup().get();
        // rig.idle() runs after setup, before any view holder is looked up.
        rig.idle();
        RecyclerView sections = (RecyclerView) screen.findViewById(R.id.my_recycler_view);
        // The item at section position 2 contains its own RecyclerView of faces. If a position is
        // not laid out, findViewHolderForAdapterPosition returns null and the chained itemView
        // throws.
        View themes = sections.findViewHolderForAdapterPosition(2).itemView;
        RecyclerView faces = (RecyclerView) themes.findViewById(R.id.recycler_view_list);
        faces.findViewHolderForAdapterPosition(1).itemView.performClick();

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) confirm.findViewById(R.id.radio_time_12h)).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Face item 1 of that section is recorded as 0x21, and ticking the 12-hour button is
        // recorded as format 1.
        rig.until(() -> rig.watch.faceStyle == 0x21);
        assertEquals(0x21, rig.watch.faceStyle);
        assertEquals(1, rig.watch.faceTimeFormat);
    }
}
