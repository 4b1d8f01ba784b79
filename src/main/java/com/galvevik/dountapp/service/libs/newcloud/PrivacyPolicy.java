/*
 * Checks and records a user's privacy-agreement consent through the cloud API. getAgreement reads
 * USER_AGREE records, stores the server's latest policy version in a static field, and returns
 * true when a record shows the user agreed to that version or no newer version is given.
 * setAgreement posts a consent record carrying APP_PRIVACY_VERSION and a UTC timestamp.
 * hasNewAgreementServerVersion compares the stored server version with APP_PRIVACY_VERSION, so it
 * gives a meaningful answer only after getAgreement has received records. Each request runs on a
 * single-thread executor that the call creates and shuts down itself.
 */
package com.galvevik.dountapp.service.libs.newcloud;

import android.util.Log;

import com.healthsync.api.client.ApiRequestTask;
import com.healthsync.api.client.TaskCallback;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacyPolicy implements TaskCallback<String>  {
    private static final String TAG = "PrivPolicy";
    private static final String AGREEMENT_MODEL_NAME = "ModelName";
    /**
     * Static and shared by all instances. getAgreement writes it and hasNewAgreementServerVersion
     * reads it. It stays null until a successful response contains at least one record.
     */
    private static String sAgreementServerVersion = null;
    /**
     * The version setAgreement writes as the user's agreed version. It is also the baseline
     * compared with the server's version.
     */
    public static final String APP_PRIVACY_VERSION = "2";

    /**
     * Both versions are parsed as integers. For example, a server "3" against app "2" gives true,
     * while "2" against "2" gives false. A null or empty stored version gives false, and a
     * non-numeric one is logged and also gives false.
     */
    public static boolean hasNewAgreementServerVersion() {
        boolean result = false;
        if (sAgreementServerVersion != null && !sAgreementServerVersion.equals("")) {
            try {
                int serverVersion = Integer.parseInt(sAgreementServerVersion);
                int appVersion = Integer.parseInt(APP_PRIVACY_VERSION);
                result = appVersion < serverVersion;
            } catch (Exception ex) {
                FileLogger.getInstance().log(TAG, "[hasNewVersion] ex: " + ex.toString());
            }
        }
        return result;
    }

    @Override
    public void taskFinish(String result) {

    }

    private ExecutorService mExecutorService = null;

    public boolean getAgreement(String cusid, String ticket)
    {
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            // GET agreement data
            ApiRequestTask mApiRequestTask = new ApiRequestTask();
            mApiRequestTask.devid = "YOUR_DEV_ID";
            mApiRequestTask.devkey = "YOUR_DEV_KEY";
            mApiRequestTask.readFromServer = this;

            // Unlike the other requests, the business id slot is empty and the last slot carries
            // the model name.
            String response = (String) mApiRequestTask.executeOnExecutor(mExecutorService,
                    new String[]{"getData", "USER_AGREE", cusid, "", "", ticket, "", "VivoWatch"}).get();
            if (response.contains("FAILED")) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("status");
                String msg = obj.optString("reason");
                FileLogger.getInstance().log(TAG, "[getAgreement] Error: " + msg);
                Log.d(TAG, "get UserAgreement lastError: " + msg);
            }
            else {
                JSONObject obj = new JSONObject(response);
                JSONArray recordsJson = obj.getJSONArray("records");
                if (recordsJson.length() > 0) {
                    // Records are checked in order, and the method returns true at the first one
                    // that counts as agreed. If PrivacyVersion is "1" and NewVersion is "2", the
                    // loop logs "Not agreed" and moves on. getString throws when a key is missing,
                    // which ends the loop through the catch.
                    for (int index = 0; index < recordsJson.length(); index++) {
                        JSONObject userAgreeObj = recordsJson.getJSONObject(index);
                        String userVersion = userAgreeObj.getString("PrivacyVersion");
                        String serverVersion = userAgreeObj.getString("NewVersion");
                        // Assigned before the agreement check, so the static ends up holding the
                        // version from the last record examined, even when the user has not
                        // agreed.
                        sAgreementServerVersion = serverVersion;
                        // An empty NewVersion means there is no newer policy, so it counts as
                        // agreed whatever the user's version is.
                        if (serverVersion == null || serverVersion.equals("") || (userVersion != null && userVersion.equals(serverVersion))) {
                            FileLogger.getInstance().log(TAG, "[getAgreement] Agreed (" + userVersion + ", " + serverVersion + ").");
                            return true;
                        }
                        FileLogger.getInstance().log(TAG, "[getAgreement] Not agreed (" + userVersion + ", " + serverVersion + ").");
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mExecutorService = null;
        }
        // Reached on a failure response, on zero records, when no record matches, or on an
        // exception.
        return false;
    }

    public boolean setAgreement(String cusid, String ticket)
    {
        try {
            // The timestamp is formatted in UTC as year-month-day hour:minute:second.
            final String dateFormat = "yyyy-MM-dd HH:mm:ss";
            TimeZone tz = TimeZone.getTimeZone("GMT+00:00");
            SimpleDateFormat df = new SimpleDateFormat(dateFormat);
            df.setTimeZone(tz);
            Calendar c = Calendar.getInstance();
            Date date = c.getTime();
            String sDate = df.format(date);

            // The JSON is built by hand. Only cusid comes from outside, and JSONObject.quote
            // escapes it and adds its surrounding quotes; every other value is a constant or the
            // formatted date.
            String postString = "{" +
                    "\"datasource\":\"com.asus.user.agree\"," +
                    "\"CusID\":" + JSONObject.quote(cusid) + "," +
                    "\"PrivacyAgree\":\"true\"," +
                    "\"PrivacyVersion\":\"" + APP_PRIVACY_VERSION + "\"," +
                    "\"" + AGREEMENT_MODEL_NAME + "\":\"VivoWatch\"," +
                    "\"Time\":\"" + sDate + "\"" +
                    "}";

            mExecutorService = Executors.newSingleThreadExecutor();

            // POST agreement data
            ApiRequestTask mApiRequestTask = new ApiRequestTask();
            mApiRequestTask.devid = "YOUR_DEV_ID";
            mApiRequestTask.devkey = "YOUR_DEV_KEY";

            mApiRequestTask.readFromServer = this;
            String response = (String) mApiRequestTask.executeOnExecutor(mExecutorService,
                    new String[]{"sendData", "USER_AGREE", postString, "Bearer " + ticket}).get();
            if (response.contains("FAILED")) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("status");
                String msg = obj.optString("reason");
                FileLogger.getInstance().log(TAG, "[setAgreement] Error: " + msg);
                Log.d(TAG, "set UserAgreement lastError: " + msg);
            }
            else {
                // Returning here still runs the finally block, so the executor is shut down on
                // success as well.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mExecutorService = null;
        }
        return false;
    }
}
