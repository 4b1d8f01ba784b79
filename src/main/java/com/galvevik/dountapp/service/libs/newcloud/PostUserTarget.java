/*
 * Reads and writes a user's exercise targets through the cloud API client, one blocking request
 * per call. getTarget asks for TARGET data, logs the raw response, and maps the first record onto
 * UserTargetData with Gson. setTarget posts the caller's target string unchanged and returns
 * whether the response lacked a failure marker. Each call builds its own single-thread executor in
 * the shared field, waits on the task result, and shuts the executor down and nulls it in finally.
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

public class PostUserTarget implements TaskCallback<String> {
    private final String TAG = getClass().getName();
    private ExecutorService mExecutorService = null;

    @Override
    public void taskFinish(String result) {

    }

    /**
     * Get user's target
     */
    public UserTargetData getTarget(String cusid, String ticket, String busiId, String reserved)
    {
        UserTargetData target = null;
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            // GET target data
            ApiRequestTask mApiRequestTask = new ApiRequestTask();
            mApiRequestTask.devid = "YOUR_DEV_ID";
            mApiRequestTask.devkey = "YOUR_DEV_KEY";
            mApiRequestTask.readFromServer = this;

            // Arguments are the operation, the TARGET type, the customer id, two empty slots, the
            // ticket, the business id and an empty slot. get() blocks until the response arrives.
            String response = (String) mApiRequestTask.executeOnExecutor(mExecutorService,
                    new String[]{"getData", "TARGET", cusid, "", "", ticket, busiId, ""}).get();
            // The failure check is a substring match on "FAILED" anywhere in the response. On a
            // match the reason is logged and null is returned.
            if (response.contains("FAILED")) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("status");
                String msg = obj.optString("reason");
                Log.d(TAG, "get UserTarget lastError: " + msg);
            }
            else {
                Log.d(TAG,response);
                JSONObject obj = new JSONObject(response);
                JSONArray recordsJson= obj.getJSONArray("records");
                // Only the first record is used. With zero records the method returns null, the
                // same as on an error.
                if(recordsJson.length()>0) {
                    String jsonObj = recordsJson.get(0).toString();
                    Gson gson = new Gson();
                    target = gson.fromJson(jsonObj, UserTargetData.class);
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
        return target;
    }

    /**
     * Set user's target
     */
    public boolean setTarget(String target)
    {
        boolean result = false;
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            // POST target data
            ApiRequestTask mApiRequestTask = new ApiRequestTask();
            mApiRequestTask.devid = "YOUR_DEV_ID";
            mApiRequestTask.devkey = "YOUR_DEV_KEY";

            mApiRequestTask.readFromServer = this;
            // The target string is forwarded unchanged, so the caller must already have serialized
            // it.
            String response = (String) mApiRequestTask.executeOnExecutor(mExecutorService,
                    new String[]{"sendData", "TARGET", target}).get();
            if (response.contains("FAILED")) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("status");
                String msg = obj.optString("reason");
                Log.d(TAG, "get UserTarget lastError: " + msg);
            }
            else {
                // Success means only that the response did not contain "FAILED".
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mExecutorService = null;
        }
        return result;
    }
}
