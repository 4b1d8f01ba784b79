/*
 * Opens HealthDeviceHistory for type-257 readings with user 1 chosen. It draws every page of the
 * visible chart fragment onto a bitmap canvas and collects the texts the shadow canvas records.
 * Each of the three charts must draw today's 65.5 and the kg unit. None may draw anything from
 * user 2's reading or from the type-259 reading.
 */
package com.galvevik.dountapp.healthDevice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import jp.co.omron.healthcare.omron_connect.VitalDataContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class HealthDeviceHistoryTest {

    /** Shows chart radio index (0 year, 1 month, 2 week) and returns the texts its pages draw. */
    private String drawn(HealthDeviceHistory screen, int index) {
        ((RadioButton) ((RadioGroup) screen.findViewById(R.id.chart_type_radioGroup)).getChildAt(index)).setChecked(true);
        // Idling lets the chart switch triggered by the radio button settle before the fragments
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        for (Fragment chart : screen.getSupportFragmentManager().getFragments()) {
            // Hidden chart fragments are skipped, so only the selected chart's texts are
            // collected.
            if (chart.isHidden()) {
                continue;
            }
            ViewGroup pager = (ViewGroup) chart.getView();
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Each page gets a fresh 400 by 400 canvas, so the text history holds only what
                // that page drew.
                Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
                pager.getChildAt(i).draw(canvas);
                ShadowCanvas shadow = shadowOf(canvas);
                for (int t = 0; t < shadow.getTextHistoryCount(); t++) {
                    // Every text is followed by '|'. A search for "|65.5|" therefore matches 65.5
                    // only when it is drawn as a whole text and something was drawn before it.
                    texts.append(shadow.getDrawnTextEvent(t).text).append('|');
                }
            }
        }
        return texts.toString();
    }

    @Test
    public void aCardsHistoryChartsTheUsersReadingsByYearMonthAndWeek() {
        VitalDataContentProvider omron = Robolectric.setupContentProvider(VitalDataContentProvider.class, VitalDataContentProvider.AUTHORITY);
        omron.setCooperating(true);
        omron.addDevice("S1", "HBF-254C-TW", true, 1, 2);
        long now = System.currentTimeMillis();
        omron.addReading("HBF-254C-TW", 1, 257, now, 655, -1, 1);
        omron.addReading("HBF-254C-TW", 2, 257, now, 801, -1, 1);
        omron.addReading("HBF-254C-TW", 1, 259, now, 221, -1, 1);
        new UserPreferences(RuntimeEnvironment.getApplication()).setOmronUserId("1HBF-254C-TW");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HealthDeviceHistory.class)
                .putExtra("itemName", "Weight").putExtra("itemColor", ChartView.COLOR_BLUE)
                .putExtra("itemInfo", "257").putExtra("itemUnit", "kg");
        HealthDeviceHistory screen = Robolectric.buildActivity(HealthDeviceHistory.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Charts are visited in reverse index order: week, then month, then year.
        for (int chart = 2; chart >= 0; chart--) {
            String texts = drawn(screen, chart);
            assertTrue(texts, texts.contains("|65.5|"));
            assertTrue(texts, texts.contains("|kg|"));
            // 80.1 would come from user 2's 801, and 22.1 from the type-259 reading of 221.
            assertFalse(texts, texts.contains("80.1") || texts.contains("22.1"));
        }
    }
}
