/*
 * Checks that choosing the 1.5-hour radio button on the HRV interval screen writes the interval
 * and its unit, both as strings, into the app's default preference file.
 */
package com.galvevik.dountapp.setting;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.RadioButton;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HRVSettingTest {

    @Test
    public void pickedIntervalIsStored() {
        HRVSetting screen = Robolectric.buildActivity(HRVSetting.class).setup().get();
        RadioButton ninetyMinutes = (RadioButton) screen.findViewById(R.id.radiobutton3);
        // The label is checked first, so the test fails plainly if the third button is no longer
        // the 1.5-hour choice.
        assertEquals("Every 1.5 hours", ninetyMinutes.getText().toString());
        ninetyMinutes.performClick();
        SharedPreferences stored = screen.getSharedPreferences(UserPreferences.DEFAULT_PREF_NAME, 0);
        // Both values are read straight from the shared preferences file rather than through
        // UserPreferences.
        assertEquals("1.5", stored.getString("HRVIntervalTime", null));
        assertEquals("1", stored.getString("HRVIntervalTimeUnit", null));
    }
}
