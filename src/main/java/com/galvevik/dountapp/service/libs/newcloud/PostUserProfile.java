/*
 * Fetches and saves a user's profile through the cloud API client, one blocking request per call.
 * getProfile sends a getData request for USER_PROFILE and maps the first returned record onto
 * UserProfileData with Gson. setProfile sends the caller's profile string as-is in a sendData
 * request and reports success or failure. Both methods build a fresh single-thread executor in the
 * shared field, wait on the request's result, and then shut the executor down and clear the field
 * in finally.
 */
package com.galvevik.dountapp.service.libs.newcloud;

import android.util.Log;

import com.healthsync.api.client.ApiRequestTask;
import com.healthsync.api.client.TaskCallback;
import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostUserProfile implements TaskCallback<String> {
    private final String TAG = getClass().getName();
    /**
     * Set only while a request is running: each public method creates it, and its finally block
     * shuts it down and sets it back to null.
     */
    private ExecutorService mExecutorService = null;

    /**
     * Get user's profile
     */
    public UserProfileData getProfile(String cusid, String ticket, String busiId)
    {
        UserProfileData profile = null;
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            ApiRequestTask mApiRequestTask = new ApiRequestTask();
            mApiRequestTask.devid = "YOUR_DEV_ID";
            mApiRequestTask.devkey = "YOUR_DEV_KEY";
            mApiRequestTask.readFromServer = this;
            // Request arguments are the operation, the data type, the customer id, two empty
            // slots, the ticket, the business id and an empty last slot. get() makes this thread
            // wait until the response string is available.
            String response = (String) mApiRequestTask.executeOnExecutor(mExecutorService,
                    new String[]{"getData", "USER_PROFILE", cusid, "", "", ticket, busiId, ""}).get();
            // Any response containing "FAILED" counts as an error. The reason is only logged, and
            // profile stays null.
            if (response.contains("FAILED")) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("status");
                String msg = obj.optString("reason");
                Log.d(TAG, "get UserProfile lastError: " + msg);
            }
            else {
                JSONObject obj = new JSONObject(response);
                JSONArray recordsJson= obj.getJSONArray("records");
                // Only the first record is mapped. An empty "records" array leaves the result
                // null, the same as an error.
                if(recordsJson.length()>0) {
                    String jsonObj = recordsJson.get(0).toString();
                    Gson gson = new Gson();
                    profile = gson.fromJson(jsonObj, UserProfileData.class);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            mExecutorService.shutdown();
            try {
                // Waits at most one second for the worker thread to finish before dropping the
                // reference.
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mExecutorService = null;
        }
        return profile;
    }

    /**
     * Set user's profile
     */
    public boolean setProfile(String profile)
    {
        boolean isOK = false;
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            // POST profile data
            ApiRequestTask mApiRequestTask = new ApiRequestTask();
            mApiRequestTask.devid = "YOUR_DEV_ID";
            mApiRequestTask.devkey = "YOUR_DEV_KEY";
            mApiRequestTask.readFromServer = this;
            // The profile argument goes to the server unchanged, so the caller must supply the
            // serialized record.
            String response = (String) mApiRequestTask.executeOnExecutor(mExecutorService,
                    new String[]{"sendData", "USER_PROFILE", profile}).get();
            if (response.contains("FAILED")) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("status");
                String msg = obj.optString("reason");
                Log.d(TAG, "get UserProfile lastError: " + msg);
            }
            else {
                // Any response without "FAILED" is taken as success; the body is not inspected
                // further.
                isOK = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isOK = false;
        } finally {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mExecutorService = null;
        }
        return isOK;
    }

    /**
     * Does nothing. Both methods read the result from get() instead of through this callback.
     */
    @Override
    public void taskFinish(String result) {

    }
}
