/*
 * Reads the user's account, profile, device and alarm settings from the private "DountApp"
 * SharedPreferences file, and can wipe that file. The key names are public static fields shared by
 * every instance. The constructor opens the file once, and each getter reads one key, returning a
 * fixed default when the key is absent. The class offers no setters, so it only reads values and
 * clears them.
 */
package com.galvevik.dountapp.service.libs.alarm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class for convenience functions for working with SharedPrefs.
 */
public class AppPreferenceKeys {

    /**
     * These key fields are not final, so reassigning one from any code changes which entry every
     * instance reads from then on.
     */
    public static String firstUseKey = "m_FirstUse";
    public static String firstDeviceSyncKey = "m_FirstDeviceSync";
    public static String usernameKey = "username";
    public static String passwordKey = "password";
    public static String ticketKey = "ticket";
    public static String nicknameKey = "nickname";
    public static String genderKey = "gender";
    public static String heightKey = "height";
    public static String weightKey = "weight";
    public static String birthKey = "birth";
    public static String deviceIdKey = "device_id";
    public static String lastUpdateKey = "last_update";
    public static String targetExerciseKey = "target_exercise";
    public static String targetSleepKey = "target_sleep";
    public static String gcmGuidKey = "m_gcm_guid";
    public static String twitterTokenKey = "m_twitter_token";
    public static String deviceNameKey = "m_device_name";
    public static String deviceAddressKey = "m_device_address";
    public static String deviceLastUpdateKey = "m_device_last_update";
    public static String exerciseTargetKey = "m_exercise_target";
    public static String sleepTargetKey = "m_sleep_target";
    public static String goToBedTimeKey = "m_go_to_bed_time";
    public static String syncFlagKey = "m_sync_flag";
    public static String alarmTimeKey = "m_alarm_time";
    public static String baseCalorieKey = "m_base_calorie";
    public static String totalCalorieKey = "m_total_calorie";
    public static String totalStepKey = "m_total_step";
    public static String totalBpmKey = "m_total_bpm";
    public static String watchFaceStyleKey = "watch_face_style";

    public static String alarmEnableKey = "alarm_enable_setting";
    public static String tutorialCompletedKey = "tutorial_completed";

    public static String fbAccessTokenKey = "fb_access_token";

    /**
     * Handle to the "DountApp" file, opened in the constructor and reused by every getter; context
     * is kept only to open it.
     */
    private SharedPreferences preferences;
    private Context context;



    public AppPreferenceKeys(Context context) {
        this.context = context;
        this.preferences = this.context.getSharedPreferences("DountApp", Context.MODE_PRIVATE);
    }

    /**
     * A missing username reads as "", so an install that never stored one counts as logged out.
     */
    public boolean isLoggedIn() {
        return !getUsername().equals("");
    }

    /**
     * Removes every key in the "DountApp" file, including the alarm and device entries; commit()
     * writes to disk before returning.
     */
    public void clear3() {
        preferences.edit().clear().commit();
    }

    public String getUsername() {
        return preferences.getString(usernameKey, "");
    }
    public String getPassword() {
        return preferences.getString(passwordKey, "");
    }
    public String getNickname() {
        return preferences.getString(nicknameKey, "");
    }
    public String getGender() {
        return preferences.getString(genderKey, "Male");
    }
    public String getHeight() {
        return preferences.getString(heightKey, "170");
    }
    public String getWeight() {
        return preferences.getString(weightKey, "60,KG");
    }
    public String getBirth() {
        return preferences.getString(birthKey, "01/01/1990");
    }
    public String getDeviceId() {
        return preferences.getString(deviceIdKey, "");
    }
    public String getDeviceName() {
        return preferences.getString(deviceNameKey, "");
    }
    public String getDeviceAddress() {
        return preferences.getString(deviceAddressKey, "");
    }

    /**
     * Returns the comma-separated target list as stored, but only when it splits into at least
     * four parts.
     */
    public String[] getExerciseTarget() {
        String[] stepTarget = preferences.getString(exerciseTargetKey, "").split(",");
        // An absent key gives "", which splits into one empty element, so it also falls back; e.g.
        // "2,3,7000" has three parts and is replaced.
        if (stepTarget.length <= 3) {
            stepTarget = new String[]{"1", "1", "6000", "1000"};
        }
        return stepTarget;
    }

    public String getAlarmTime() {
        return preferences.getString(alarmTimeKey, "6:00");
    }
    public boolean isAlarmEnabled() {
        return preferences.getBoolean(alarmEnableKey, false);
    }
}
