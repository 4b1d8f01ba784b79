/*
 * Stores the user's login, profile, paired-watch, sync-checkpoint, alarm and notification settings
 * in one SharedPreferences file opened in multi-process mode. Each setter writes a single key
 * through its own edit().commit(), which saves to disk before returning, and each getter returns a
 * fixed default when the key is missing. The login password passes through TripleDesCipher on the
 * way in and out, so only Base64 ciphertext is stored. Upload and download checkpoints that were
 * never set default to local midnight one calendar month back. Alarm settings are kept per alarm
 * by appending the alarm id to a shared key prefix.
 */
package com.galvevik.dountapp.service.libs.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.dountapp.service.libs.health.TimeFormat;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

public class UserPreferences {
    /**
     * The single preference file that every method reads and writes; set once in the constructor.
     */
    private SharedPreferences preferences;

    public UserPreferences(Context context) {
        // MODE_MULTI_PROCESS makes Android re-check the file on disk when it is opened, so a later
        // getSharedPreferences call can see changes written by another process.
        this.preferences = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * A compile-time static constant, so the constructor can use it even though it is declared
     * below.
     */
    public static final String DEFAULT_PREF_NAME = "vivo_user_defaults";
    public static final String PREF_CUSTOM_ID = "user_custom_id";
    public static final String PREF_ACCT_TICKET = "user_account_ticket";
    public static final String PREF_EMAIL = "LoginUserEmail";
    public static final String PREF_PWD = "LoginUserPwd";
    public static final String PREF_HMP_LOGINED = "HMPLoginState";
    public static final String PREF_CLOUD_MIGRATION = "new_cloud_migration_status";
    // Watch values
    public static final String PREF_WATCH_SERIAL_NUMBER = "WatchSerialNumber";
    // Last time we upload/download data
    public static final String PREF_LAST_UPLOAD = "LastUploadTime";
    public static final String PREF_LAST_DOWNLOAD = "LastDownloadTime";
    public static final String PREF_LAST_DOWNLOAD_HQ = "LastDownloadHQTime";
    public static final String PREF_LAST_DOWNLOAD_SLEEP = "LastDownloadSleepTime";
    public static final String PREF_LAST_DOWNLOAD_EXERCISE = "LastDownloadExerciseTime";
    public static final String PREF_LAST_DOWNLOAD_INFO = "LastDownloadInfoTime";
    public static final String PREF_LAST_DOWNLOAD_HRV = "LastDownloadHRVTime";
    public static final String PREF_HRV_BEGIN_TIME = "HRVBeggingTime";
    public static final String PREF_LAST_DOWNLOAD_GPS = "LastDownloadGpsTime";

    public static final String PREF_LAST_WATCH_SYNC = "LastWatchSyncTime";
    public static final String PREF_START_DOWNLOAD_TIME = "StartDownloadTime";
    public static final String PREF_END_DOWNLOAD_TIME = "EndDownloadTime";
    public static final String PREF_PAIRED_DEVICE_MAC = "PairedDeviceMacAddress";
    public static final String PREF_PAIRED_DEVICE_NAME = "PairedDeviceName";
    public static final String PREF_PAIRED_DEVICE_ID = "PairedDeviceID";
    public static final String PREF_PAIRED_DEVICE_FW_VERSION = "PairedDeviceFwVersion";
    public static final String PREF_PAIRED_DEVICE_BATTERY = "PairedDeviceBattery";
    public static final String PREF_CLOCK_ALARM_TIME = "ClockAlarmTime";
    public static final String PREF_CLOCK_ALARM_ON_OFF = "ClockAlarmTimeOnOff";
    /**
     * Used as prefixes: the alarm methods append the alarm id, so "alarm_time" with id 2 becomes
     * the key "alarm_time2".
     */
    public static final String PREF_ALARM_SWITCH_STATUS = "alarm_switch_state";
    public static final String PREF_ALARM_WEEK_STATUS = "alarm_week_state";
    public static final String PREF_ALARM_TIME = "alarm_time";
    public static final String PREF_ALARM_TEXT = "alarm_text";
    public static final String PREF_SYNC_PROCESS_REPORT = "sync_process_report";

    public static final String PREF_USER_PROFILE_AGE = "UserProfileAge";
    public static final String PREF_USER_PROFILE_BIRTH = "UserProfileBirth";
    public static final String PREF_USER_PROFILE_HEIGHT = "UserProfileHeight";
    public static final String PREF_USER_PROFILE_HEIGHT_TYPE = "UserProfileHeightType";
    public static final String PREF_USER_PROFILE_WEIGHT = "UserProfileWeight";
    public static final String PREF_USER_PROFILE_WEIGHT_TYPE = "UserProfileWeightType";
    public static final String PREF_USER_PROFILE_SEX = "UserProfileSex";
    public static final String PREF_USER_PROFILE_NAME = "UserProfileName";
    public static final String PREF_USER_UNIT_TYPE = "UserUnitType";
    public static final String PREF_USER_STRIDE = "UserStride";
    public static final String PREF_USER_OMORN_WATCH_ID = "OmronUserIDStr"; // omron

    public static final String PREF_LAST_ONLINE_FW_VERSION = "LastOnlineFwVersion";
    public static final String PREF_LAST_ONLINE_FW_SITE = "LastOnlineFwVersionSite";
    public static final String PREF_LAST_FW_UPDATE_PROGRESS = "LastFwUpdateProgress";
    public static final String PREF_TARGET_REMINDER_ON_OFF = "TargetReminderOnOff";
    public static final String PREF_TARGET_REMINDER_TIME_ON_OFF = "TargetReminderTimeOnOff";
    public static final String PREF_TARGET_AUTO_SYNC_ON_OFF = "AutoSyncOnOff";
    public static final String PREF_TARGET_DAILY_STEP = "TargetDailyStep";
    public static final String PREF_TARGET_DAILY_CALORIES = "TagetDailyCalories";
    public static final String PREF_MESSAGE_ALERT_ON_OFF = "MessageAlertOnOff";

    public static final String PREF_CALL_ALERT_ON_OFF = "CallAlert";

    public static final String PREF_DEVICE_VIBRATION_ON_OFF = "DeviceVibration";
    public static final String PREF_GPS_TRACKER_ON_OFF = "gps_tracker";

    public static final String PREF_SYNC_GOOGLE_FIT = "SyncGoogleFit";

    public static final String PREF_FIRST_USE = "IsFirstUse";
    public static final String PREF_TUTORIAL_OK = "IsTutorialOK";

    public static final String PREF_PERCENT_FOR_RUNNING = "PercentForRunning";

    public static final String PREF_HR_HAZARD_BOND = "HrHazardBond";
    public static final String PREF_WATCH_LANGUAGE_ID = "WatchLanguage";

    public static final String PREF_ALARM_TIME_FORMAT_TYPE = "alarm_time_format_type";

    public static final String PREF_NOTIFICATION_SUP_APP_LIST = "notification_support_app_list";
    public static final String PREF_GOOGLE_SERVICE_CHECK = "check_google_service";


    /**
     * Returned by the start-download, end-download and last-watch-sync getters when nothing is
     * stored, so an unset time reads as -1 instead of a real epoch value.
     */
    public static final int INVALID_LAST_TIME = -1;

    /**
     * Defaults returned by the profile and target getters when their keys are missing;
     * DEFAULT_BIRTH_STRING uses the same day/month/year order that setUserBirth writes, and it
     * parses to the three DEFAULT_BIRTH_* parts.
     */
    public static final int DEFAULT_AGE = 25;
    public static final String DEFAULT_BIRTH_STRING = "1/1/1990";
    public static final int DEFAULT_BIRTH_YEAR = 1990;
    public static final int DEFAULT_BIRTH_MONTH = 1;
    public static final int DEFAULT_BIRTH_DAY = 1;
    public static final int DEFAULT_HEIGHT_TYPE = 0;
    public static final int DEFAULT_HEIGHT = 170;
    public static final int DEFAULT_WEIGHT_TYPE = 0;
    public static final int DEFAULT_WEIGHT = 60;
    public static final int DEFAULT_TARGET_DAILY_STEP = 3000;
    public static final int DEFAULT_EXERCISE_TARGET_CALORIE = 800;
    public static final int DEFAULT_PERCENT_RUNNING = 100;
    public static final int DEFAULT_HR_HAZARD_BOND = 0;

    public static final String PREF_BLE_FAIL_COUNT = "ble_fail_count";
    public static final String PREF_BLE_RENEW_COUNT = "ble_renew_count";
    public static final String PREF_BLE_RENEW_TIME = "ble_renew_time";
    public static final String PREF_WORK_KEEP_ALIVE_TIME = "work_keep_alive_time";

    /**
     * Deletes every key in this file, including the encrypted password and all per-alarm entries,
     * and saves before returning.
     */
    public void clearAll() {
        preferences.edit().clear().commit();
    }
    public void setCloudMigrationDone(boolean done) {
        preferences.edit().putBoolean(PREF_CLOUD_MIGRATION, done).commit();
    }
    /**
     * Reads false until setCloudMigrationDone(true) is committed.
     */
    public boolean isCloudMigrationDone() {
        boolean migrationDone = preferences.getBoolean(PREF_CLOUD_MIGRATION, false);
        return migrationDone;
    }
    public void setHmpLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(PREF_HMP_LOGINED, loggedIn).commit();
    }
    public boolean isHmpLoggedIn() {
        return preferences.getBoolean(PREF_HMP_LOGINED, false);
    }
    public void setLoginEmail(String email) {
        // The email is stored as plain text, unlike the password.
        preferences.edit().putString(PREF_EMAIL, email).commit();
    }
    public String getLoginEmail() {
        return preferences.getString(PREF_EMAIL, "");
    }
    public void setLoginPassword(String pwd) {
        // A fresh cipher is built on each call. If encryption fails it returns null, and putString
        // with null removes the key, so the stored password is dropped rather than kept.
        String encryptPwd = new TripleDesCipher().encrypt(pwd);
        preferences.edit().putString(PREF_PWD, encryptPwd).commit();
    }
    public String getLoginPassword() {
        String encryptPwd = preferences.getString(PREF_PWD, "");
        // Only a non-empty stored value is decrypted; an absent key returns "" unchanged, while a
        // value that fails to decrypt comes back as null.
        if (!encryptPwd.equals("")) {
            return new TripleDesCipher().decrypt(encryptPwd);
        }
        return encryptPwd;
    }
    public void setCustomId(String customId) {
        preferences.edit().putString(PREF_CUSTOM_ID, customId).commit();
    }
    public String getCustomId() {
        // The custom id, ticket and email all read "" when unset.
        return preferences.getString(PREF_CUSTOM_ID, "");
    }
    public void setAccountTicket(String acctTicket) {
        preferences.edit().putString(PREF_ACCT_TICKET, acctTicket).commit();
    }
    public String getAccountTicket() {
        return preferences.getString(PREF_ACCT_TICKET, "");
    }
    public void setWatchSerialNumber(String serialNum) {
        preferences.edit().putString(PREF_WATCH_SERIAL_NUMBER, serialNum).commit();
    }
    /**
     * Returns local midnight at the start of the same day one month ago; Calendar.add clamps the
     * day, so on the 31st with a 30-day previous month the result falls on the 30th.
     */
    public long getOneMonthAgoMillis() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);  // 1-31
        // clear() also zeroes MILLISECOND, which set() below does not touch; without it the
        // current milliseconds would carry into the result.
        cal.clear();
        cal.set(year, month, day, 0, 0, 0); // 0 ~ 11
        long millis = cal.getTimeInMillis();
        return millis;
    }
    /**
     * Same computation as getOneMonthAgoMillis, kept private and used here only as the default for
     * getLastUploadTime.
     */
    private long computeOneMonthAgoMillis() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);  // 1-31
        cal.clear();
        cal.set(year, month, day, 0, 0, 0); // 0 ~ 11
        long millis = cal.getTimeInMillis();
        return millis;
    }
    public void setStartDownloadTime(long millis) {
        preferences.edit().putLong(PREF_START_DOWNLOAD_TIME, millis).commit();
    }

    public long getStartDownloadTime() {
        // An unset start time reads as INVALID_LAST_TIME (-1) rather than a computed date, unlike
        // the per-type download checkpoints.
        return preferences.getLong(PREF_START_DOWNLOAD_TIME, INVALID_LAST_TIME);
    }

    public void setEndDownloadTime(long millis) {
        preferences.edit().putLong(PREF_END_DOWNLOAD_TIME, millis).commit();
    }

    public long getEndDownloadTime() {
        return preferences.getLong(PREF_END_DOWNLOAD_TIME, INVALID_LAST_TIME);
    }
    public void setLastWatchSyncTime(long millis) {
        preferences.edit().putLong(PREF_LAST_WATCH_SYNC, millis).commit();
    }

    public long getLastWatchSyncTime() {
        // Returns INVALID_LAST_TIME (-1) until a sync time is stored.
        return preferences.getLong(PREF_LAST_WATCH_SYNC, INVALID_LAST_TIME);
    }
    public void setLastUploadTime(long millis) {
        preferences.edit().putLong(PREF_LAST_UPLOAD, millis).commit();
    }
    /**
     * The fallback is computed on every call, so an upload time that was never stored moves
     * forward one day at a time until a value is saved.
     */
    public long getLastUploadTime() {
        // Check for First time install
        return preferences.getLong(PREF_LAST_UPLOAD, computeOneMonthAgoMillis());
    }
    public void setLastDownloadTime(long millis) {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD, millis).commit();
    }
    public long getLastDownloadTime() {
        // Java evaluates the default before the lookup, so the calendar math runs even when a time
        // is stored; only the missing-key case returns it.
        return preferences.getLong(PREF_LAST_DOWNLOAD, getOneMonthAgoMillis());
    }
    public void setLastDownloadHqTime(long millis) {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_HQ, millis).commit();
    }
    public long getLastDownloadHqTime() {
        // The HQ, sleep, exercise, info, HRV and GPS checkpoints each live under their own key, so
        // resetting one leaves the others untouched.
        return preferences.getLong(PREF_LAST_DOWNLOAD_HQ, getOneMonthAgoMillis());
    }
    /**
     * Stores the month-ago midnight as a real value, so it no longer slides forward day by day as
     * the missing-key default does.
     */
    public void resetLastDownloadHqTime() {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_HQ, getOneMonthAgoMillis()).commit();
    }
    public void setLastDownloadSleepTime(long millis) {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_SLEEP, millis).commit();
    }
    public long getLastDownloadSleepTime() {
        return preferences.getLong(PREF_LAST_DOWNLOAD_SLEEP, getOneMonthAgoMillis());
    }
    /**
     * Pins the sleep checkpoint the same way as the HQ reset.
     */
    public void resetLastDownloadSleepTime() {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_SLEEP, getOneMonthAgoMillis()).commit();
    }
    public void setLastDownloadExerciseTime(long millis) {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_EXERCISE, millis).commit();
    }
    public long getLastDownloadExerciseTime() {
        return preferences.getLong(PREF_LAST_DOWNLOAD_EXERCISE, getOneMonthAgoMillis());
    }
    public void resetLastDownloadExerciseTime() {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_EXERCISE, getOneMonthAgoMillis()).commit();
    }
    public void setLastDownloadInfoTime(long millis) {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_INFO, millis).commit();
    }

    public long getLastDownloadInfoTime() {
        return preferences.getLong(PREF_LAST_DOWNLOAD_INFO, getOneMonthAgoMillis());
    }
    public void setLastDownloadHrvTime(long millis) {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_HRV, millis).commit();
    }

    public long getLastDownloadHrvTime() {
        return preferences.getLong(PREF_LAST_DOWNLOAD_HRV, getOneMonthAgoMillis());
    }

    public void setHrvBeginningTime(long millis) {
        preferences.edit().putLong(PREF_HRV_BEGIN_TIME, millis).commit();
    }

    /**
     * An unset HRV start time also falls back to the month-ago midnight, not to INVALID_LAST_TIME.
     */
    public long getHrvBeginningTime() {
        return preferences.getLong(PREF_HRV_BEGIN_TIME, getOneMonthAgoMillis());
    }

    /**
     * Pins the info checkpoint to the month-ago midnight, as the other reset methods do.
     */
    public void resetLastDownloadInfoTime() {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_INFO, getOneMonthAgoMillis()).commit();
    }
    // User Profile
    public void setUserAge(int age) {
        preferences.edit().putInt(PREF_USER_PROFILE_AGE, age).commit();
    }
    public int getUserAge() {
        // An unset age reads as DEFAULT_AGE. setUserBirth also writes this key, so whichever of
        // the two calls runs later decides the value.
        int age = preferences.getInt(PREF_USER_PROFILE_AGE, DEFAULT_AGE);
        return age;
    }

    public void setPairedMacAddress(String mac){
        preferences.edit().putString(PREF_PAIRED_DEVICE_MAC, mac).commit();
    }
    public String getPairedMacAddress() {
        // The paired MAC, name and id read "" when nothing has been stored.
        return preferences.getString(PREF_PAIRED_DEVICE_MAC, "");
    }
    public void setPairedDeviceName(String name) {
        preferences.edit().putString(PREF_PAIRED_DEVICE_NAME, name).commit();
    }
    public String getPairedDeviceName() {
        return preferences.getString(PREF_PAIRED_DEVICE_NAME, "");
    }
    public void setPairedBattery(int battery) {
        preferences.edit().putInt(PREF_PAIRED_DEVICE_BATTERY, battery).commit();
    }
    public int getPairedBattery() {
        // Battery level and firmware version read 0 when unset and are stored as given, with no
        // range check.
        return preferences.getInt(PREF_PAIRED_DEVICE_BATTERY, 0);
    }
    public void setPairedFwVersion(int fwVersion) {
        preferences.edit().putInt(PREF_PAIRED_DEVICE_FW_VERSION, fwVersion).commit();
    }
    public int getPairedFwVersion() {
        return preferences.getInt(PREF_PAIRED_DEVICE_FW_VERSION, 0);
    }
    public void setPairedDeviceId(String deviceId) {
        preferences.edit().putString(PREF_PAIRED_DEVICE_ID, deviceId).commit();
    }
    public String getPairedDeviceId() {
        String deviceId =  preferences.getString(PREF_PAIRED_DEVICE_ID, "");
        // Re-encode with the default charset and strip surrounding whitespace
        deviceId = new String(deviceId.getBytes()).trim();
        return deviceId;
    }
    public void setUserName( String name ) {
        preferences.edit().putString(PREF_USER_PROFILE_NAME, name).commit();
    }
    public String getUserName() {
        return preferences.getString(PREF_USER_PROFILE_NAME, "");
    }
    public void setUserSex( int sex ) {
        preferences.edit().putInt(PREF_USER_PROFILE_SEX, sex).commit();
    }
    public int getUserSex() {
        // An unset sex reads as 1; the int code is stored as given.
        int sex = preferences.getInt(PREF_USER_PROFILE_SEX, 1);
        return sex;
    }
    public void setUserBirth( int year, int month, int day) {
        // The day is stored first: day 3, month 7 and year Y give "3/7/Y". The getters below split
        // on "/" in that order, and the month is kept exactly as passed.
        String birth = String.format("%d/%d/%d",day, month, year);
        // Age counts the birth year as year one and ignores month and day, so a birth year 20
        // years before the current year gives 21, even before the birthday.
        int age = Calendar.getInstance().get(Calendar.YEAR) - year + 1;
        // These are two separate commits: the age is saved before the birth string, each as its
        // own disk write.
        preferences.edit().putInt(PREF_USER_PROFILE_AGE, age).commit();
        preferences.edit().putString(PREF_USER_PROFILE_BIRTH, birth).commit();
    }
    public String getUserBirthString() {
        String birthString = preferences.getString(PREF_USER_PROFILE_BIRTH, DEFAULT_BIRTH_STRING);
        return birthString;
    }
    public int getUserBirthYear() {
        int year = DEFAULT_BIRTH_YEAR;
        // Reads with an empty default instead of DEFAULT_BIRTH_STRING, so an unset birth skips
        // parsing and returns the default constant directly.
        String birthString = preferences.getString(PREF_USER_PROFILE_BIRTH, "");
        if (!birthString.equals("")) {
            String[] tokens = birthString.split("/");
            // Expects the three-part d/m/y form that setUserBirth writes, and tokens[2] is the
            // year, so "3/7/45" gives 45; a value with fewer parts or non-digits throws.
            year = Integer.valueOf(tokens[2]).intValue();
        }
        return year;
    }
    public int getUserBirthMonth() {
        int month = DEFAULT_BIRTH_MONTH;
        String birthString = preferences.getString(PREF_USER_PROFILE_BIRTH, "");
        if (!birthString.equals("")) {
            String[] tokens = birthString.split("/");
            // tokens[1] is the month as given to setUserBirth, with no shift between 0-based and
            // 1-based numbering.
            month = Integer.valueOf(tokens[1]).intValue();
        }
        return month;
    }
    public int getUserBirthDay() {
        int day = DEFAULT_BIRTH_DAY;
        String birthString = preferences.getString(PREF_USER_PROFILE_BIRTH, "");
        if (!birthString.equals("")) {
            String[] tokens = birthString.split("/");
            // tokens[0] is the day, since setUserBirth writes the day first.
            day = Integer.valueOf(tokens[0]).intValue();
        }
        return day;
    }
    public void setUserHeight( int type, float height ) {
        // A NaN height is dropped together with its type, so a rejected value leaves the previous
        // height and type both untouched.
        if (!Float.isNaN(height)) {
            preferences.edit().putFloat(PREF_USER_PROFILE_HEIGHT, height).commit();
            preferences.edit().putInt(PREF_USER_PROFILE_HEIGHT_TYPE, type).commit();
        }
    }
    public float getUserHeight() {
        // DEFAULT_HEIGHT is an int, widened to 170.0f as the float default.
        return preferences.getFloat(PREF_USER_PROFILE_HEIGHT, DEFAULT_HEIGHT);
    }
    public int getUserHeightType() {
        return preferences.getInt(PREF_USER_PROFILE_HEIGHT_TYPE, DEFAULT_HEIGHT_TYPE);
    }
    public void setUserWeight( int type, float weight ) {
        // Same NaN guard as setUserHeight: both the weight and its type are left as they were.
        if (!Float.isNaN(weight)) {
            preferences.edit().putFloat(PREF_USER_PROFILE_WEIGHT, weight).commit();
            preferences.edit().putInt(PREF_USER_PROFILE_WEIGHT_TYPE, type).commit();
        }
    }
    public float getUserWeight() {
        return preferences.getFloat(PREF_USER_PROFILE_WEIGHT, DEFAULT_WEIGHT);
    }
    public int getUserWeightType() {
        return preferences.getInt(PREF_USER_PROFILE_WEIGHT_TYPE, DEFAULT_WEIGHT_TYPE);
    }
    // Firmware upgrade ++
    public void setLastOnlineFwVersion(int version) {
        preferences.edit().putInt(PREF_LAST_ONLINE_FW_VERSION, version).commit();
    }
    public int getLastOnlineFwVersion() {
        return preferences.getInt(PREF_LAST_ONLINE_FW_VERSION, 234);
    }
    public void setLastOnlineFwSite(String site) {
        preferences.edit().putString(PREF_LAST_ONLINE_FW_SITE, site).commit();
    }
    public String getLastOnlineFwSite() {
        return preferences.getString(PREF_LAST_ONLINE_FW_SITE, "");
    }
    public void setLastFwUpdateProgress(int progress) {
        preferences.edit().putInt(PREF_LAST_FW_UPDATE_PROGRESS, progress).commit();
    }
    public int getLastFwUpdateProgress() {
        return preferences.getInt(PREF_LAST_FW_UPDATE_PROGRESS, 0);
    }
    public boolean isTargetReminderOn() {
        // Target reminder, reminder time, auto sync, message alert, call alert and vibration all
        // read true until they are explicitly turned off.
        return preferences.getBoolean(PREF_TARGET_REMINDER_ON_OFF, true);
    }
    public void setTargetReminderTimeOn(boolean value) {
        preferences.edit().putBoolean(PREF_TARGET_REMINDER_TIME_ON_OFF, value).commit();
    }

    public boolean isAutoSyncOn() {
        return preferences.getBoolean(PREF_TARGET_AUTO_SYNC_ON_OFF, true);
    }

    public void setAutoSyncOn(boolean value) {
        preferences.edit().putBoolean(PREF_TARGET_AUTO_SYNC_ON_OFF, value).commit();
    }

    public boolean isTargetReminderTimeOn() {
        return preferences.getBoolean(PREF_TARGET_REMINDER_TIME_ON_OFF, true);
    }
    public void setMessageAlertOn(boolean value) {
        preferences.edit().putBoolean(PREF_MESSAGE_ALERT_ON_OFF, value).commit();
    }

    public boolean isMessageAlertOn() {
        return preferences.getBoolean(PREF_MESSAGE_ALERT_ON_OFF, true);
    }
    public void setCallAlertOn(boolean value) {
        preferences.edit().putBoolean(PREF_CALL_ALERT_ON_OFF, value).commit();
    }
    public boolean isCallAlertOn() {
        return preferences.getBoolean(PREF_CALL_ALERT_ON_OFF, true);
    }
    public void setDeviceVibrationOn(boolean value) {
        preferences.edit().putBoolean(PREF_DEVICE_VIBRATION_ON_OFF, value).commit();
    }
    public boolean isDeviceVibrationOn() {
        return preferences.getBoolean(PREF_DEVICE_VIBRATION_ON_OFF, true);
    }
    public void setTargetDailyStep(int value) {
        preferences.edit().putInt(PREF_TARGET_DAILY_STEP, value).commit();
    }
    public int getTargetDailyStep() {
        // The step and calorie targets fall back to DEFAULT_TARGET_DAILY_STEP (3000) and
        // DEFAULT_EXERCISE_TARGET_CALORIE (800) when unset.
        return preferences.getInt(PREF_TARGET_DAILY_STEP, DEFAULT_TARGET_DAILY_STEP);
    }
    public void setTargetDailyCalories(int value) {
        preferences.edit().putInt(PREF_TARGET_DAILY_CALORIES, value).commit();
    }
    public int getTargetDailyCalories() {
        return preferences.getInt(PREF_TARGET_DAILY_CALORIES, DEFAULT_EXERCISE_TARGET_CALORIE);
    }
    public void setSyncGoogleFit(boolean value) {
        preferences.edit().putBoolean(PREF_SYNC_GOOGLE_FIT, value).commit();
    }
    public boolean isSyncGoogleFit() {
        // Unlike the alert switches, this reads false until it is set.
        return preferences.getBoolean(PREF_SYNC_GOOGLE_FIT, false);
    }
    public void setUnitType(int type) {
        preferences.edit().putInt(PREF_USER_UNIT_TYPE, type).commit();
    }
    public int getUnitType() {
        // Unit type and stride read 0 when unset, not a DEFAULT_* constant.
        return preferences.getInt(PREF_USER_UNIT_TYPE, 0);
    }
    public void setUserStride(int stride) {
        preferences.edit().putInt(PREF_USER_STRIDE, stride).commit();
    }
    public int getUserStride() {
        return preferences.getInt(PREF_USER_STRIDE, 0);
    }
    public void setPercentForRunning(int percent) {
        preferences.edit().putInt(PREF_PERCENT_FOR_RUNNING, percent).commit();
    }
    public int getPercentForRunning() {
        // The running percent defaults to 100 and the HR hazard value to 0; neither is
        // range-checked.
        return preferences.getInt(PREF_PERCENT_FOR_RUNNING, DEFAULT_PERCENT_RUNNING);
    }
    public void setHrHazardBond(int bond) {
        preferences.edit().putInt(PREF_HR_HAZARD_BOND, bond).commit();
    }
    public int getHrHazardBond() {
        return preferences.getInt(PREF_HR_HAZARD_BOND, DEFAULT_HR_HAZARD_BOND);
    }
    public void setWatchLanguage(int language) {
        preferences.edit().putInt(PREF_WATCH_LANGUAGE_ID, language).commit();
    }
    public void setFirstUse(boolean first) {
        preferences.edit().putBoolean(PREF_FIRST_USE, first).commit();
    }
    public boolean isFirstUse() {
        // Reads true until setFirstUse stores otherwise, so a fresh or cleared install counts as
        // first use.
        return preferences.getBoolean(PREF_FIRST_USE, true);
    }
    public void setTutorialCompleted(boolean completed) {
        preferences.edit().putBoolean(PREF_TUTORIAL_OK, completed).commit();
    }
    public boolean isTutorialCompleted() {
        return preferences.getBoolean(PREF_TUTORIAL_OK, false);
    }
    public void setClockAlarmTime(int time) {
        // The clock alarm uses one int time key and one on/off key, separate from the per-id alarm
        // entries below.
        preferences.edit().putInt(PREF_CLOCK_ALARM_TIME, time).commit();
    }
    public void setClockAlarmOn(boolean onOff) {
        preferences.edit().putBoolean(PREF_CLOCK_ALARM_ON_OFF, onOff).commit();
    }

    public void setAlarmSwitchState(boolean onOff, int alarmId) {
        // The key is PREF_ALARM_SWITCH_STATUS plus the id, so id 0 gives "alarm_switch_state0",
        // and each alarm id has its own independent entries.
        preferences.edit().putBoolean(PREF_ALARM_SWITCH_STATUS + alarmId, onOff).commit();
    }
    public boolean isAlarmSwitchOn(int alarmId) {
        // An alarm id that was never set reads as off, with week state 0, time 0 and text "".
        return preferences.getBoolean(PREF_ALARM_SWITCH_STATUS + alarmId, false);
    }
    public void setAlarmWeekState(int weekState, int alarmId) {
        preferences.edit().putInt(PREF_ALARM_WEEK_STATUS + alarmId, weekState).commit();
    }
    public int getAlarmWeekState(int alarmId) {
        return preferences.getInt(PREF_ALARM_WEEK_STATUS + alarmId, 0);
    }
    public void setAlarmTime(long time, int alarmId) {
        // The per-id time is a long, unlike the int clock alarm time.
        preferences.edit().putLong(PREF_ALARM_TIME + alarmId, time).commit();
    }
    public long getAlarmTime(int alarmId) {
        return preferences.getLong(PREF_ALARM_TIME + alarmId, 0);
    }
    public void setAlarmText(String text, int alarmId) {
        preferences.edit().putString(PREF_ALARM_TEXT + alarmId, text).commit();
    }
    public String getAlarmText(int alarmId) {
        return preferences.getString(PREF_ALARM_TEXT + alarmId, "");
    }
    public void setSyncProcessReport(String value) {
        preferences.edit().putString(PREF_SYNC_PROCESS_REPORT, value).commit();
    }
    public String getSyncProcessReport() {
        // An unset sync report reads as "", and the string is stored as given.
        return preferences.getString(PREF_SYNC_PROCESS_REPORT, "");
    }
    public void setAlarmTimeFormatType(int typeIndex) {
        preferences.edit().putInt(PREF_ALARM_TIME_FORMAT_TYPE, typeIndex).commit();
    }
    public int getAlarmTimeFormatType() {
        // The default is the ordinal of HOUR_24_FORMAT, so stored values are TimeFormat ordinals;
        // reordering that enum would change what existing values mean.
        return preferences.getInt(PREF_ALARM_TIME_FORMAT_TYPE, TimeFormat.HOUR_24_FORMAT.ordinal());
    }
    public void setNotificationSupportApps(Set<String> value) {
        preferences.edit().putStringSet(PREF_NOTIFICATION_SUP_APP_LIST, value).commit();
    }
    private Set<String> defaultNotificationSupportApps() {
        // A new LinkedHashSet is built on every call, so insertion order is kept and no caller
        // shares the default instance.
        Set<String> apps = new LinkedHashSet<>();
        apps.add("jp.naver.line.android");
        apps.add("com.google.android.talk");
        apps.add("com.whatsapp");
        apps.add("com.tencent.mm");
        apps.add("com.facebook.katana");
        apps.add("com.facebook.orca");
        apps.add("com.twitter.android");
        apps.add("com.instagram.android");
        apps.add("com.linkedin.android");
        return apps;
    }
    public Set<String> getNotificationSupportApps() {
        // The default set is built even when a stored set exists, because Java evaluates arguments
        // first; the set returned by getStringSet must not be modified.
        Set<String> apps = preferences.getStringSet(PREF_NOTIFICATION_SUP_APP_LIST, defaultNotificationSupportApps());
        return apps;
    }
    public void setGoogleServiceCheck(boolean check) {
        preferences.edit().putBoolean(PREF_GOOGLE_SERVICE_CHECK, check).commit();
    }
    public boolean isGoogleServiceChecked() {
        // Reads false until setGoogleServiceCheck(true) is committed.
        return preferences.getBoolean(PREF_GOOGLE_SERVICE_CHECK, false);
    }

    // Omron user id
    public void setOmronUserId(String userId) {
        preferences.edit().putString(PREF_USER_OMORN_WATCH_ID, userId).commit();
    }

    public String getOmronUserId() {
        return preferences.getString(PREF_USER_OMORN_WATCH_ID, "");
    }
    // Device Setting ++
    public void setGpsTrackerOn(boolean value) {
        preferences.edit().putBoolean(PREF_GPS_TRACKER_ON_OFF, value).commit();
    }

    public boolean isGpsTrackerOn() {
        return preferences.getBoolean(PREF_GPS_TRACKER_ON_OFF, false);
    }

    public long getLastDownloadGpsTime() {
        // As with the other download checkpoints, an unset GPS time falls back to the month-ago
        // midnight.
        return preferences.getLong(PREF_LAST_DOWNLOAD_GPS, getOneMonthAgoMillis());
    }

    public void setLastDownloadGpsTime(long millis) {
        preferences.edit().putLong(PREF_LAST_DOWNLOAD_GPS, millis).commit();
    }
    public void setHrvSwitchOn(boolean on) {
        // These HRV keys are literal strings with no PREF_ constant, so any other code that uses
        // them must spell them exactly the same.
        preferences.edit().putBoolean("HRVSwitchOnOff", on).commit();
    }
    public boolean isHrvSwitchOn() {
        return preferences.getBoolean("HRVSwitchOnOff", false);
    }
    // Device Setting --
    public void setHrvIntervalTime(String time) {
        // The interval and its unit are stored as two separate strings, with no parsing or checks
        // here.
        preferences.edit().putString("HRVIntervalTime", time).commit();
    }
    public void setHrvIntervalTimeUnit(String unit) {
        preferences.edit().putString("HRVIntervalTimeUnit", unit).commit();
    }

    public void setBleFailCount(int count) {
        // The BLE fail and renew counts, the renew time and the keep-alive time all read 0 when
        // unset; they are raw values with no limits applied.
        preferences.edit().putInt(PREF_BLE_FAIL_COUNT, count).commit();
    }

    public int getBleFailCount() {
        return preferences.getInt(PREF_BLE_FAIL_COUNT, 0);
    }
    public void setBleRenewCount(int count) {
        preferences.edit().putInt(PREF_BLE_RENEW_COUNT, count).commit();
    }
    public int getBleRenewCount() {
        return preferences.getInt(PREF_BLE_RENEW_COUNT, 0);
    }
    public void setBleRenewTime(long millis) {
        preferences.edit().putLong(PREF_BLE_RENEW_TIME, millis).commit();
    }
    public long getBleRenewTime() {
        return preferences.getLong(PREF_BLE_RENEW_TIME, 0);
    }

    public void setWorkKeepAliveTime(long millis) {
        // Stored as given, with 0 as the unset value that getWorkKeepAliveTime reads back.
        preferences.edit().putLong(PREF_WORK_KEEP_ALIVE_TIME, millis).commit();
    }
    public long getWorkKeepAliveTime() {
        return preferences.getLong(PREF_WORK_KEEP_ALIVE_TIME, 0);
    }

}
