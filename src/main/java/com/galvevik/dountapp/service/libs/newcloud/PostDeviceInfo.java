/*
 * Sends and reads device records through the cloud client's ApiRequestTask, one blocking request
 * per call. Each method creates a single-thread executor in the shared field and configures a task
 * with the app ID and key. It runs the task with a command (sendData or getData) and a record
 * type, waits for the raw response string via get() and tests or parses it. It then shuts the
 * executor down and clears the field. The manager's device registration calls setOwner, setUser,
 * setAdmin and setProfile one after another, each waiting for its response.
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

public class PostDeviceInfo implements TaskCallback<String> {

	private final String TAG = getClass().getName();
	/**
	 * Non-null only while a request method is running; each method assigns a new executor and
	 * clears it in finally.
	 */
	private ExecutorService mExecutorService = null;

	/**
	 * Does nothing; each method reads the response from get() rather than through this callback,
	 * though the task still receives this instance as readFromServer.
	 */
	@Override
	public void taskFinish(String output) {
	}

	/*
	 * Sends the JSON data as DEVICE_OWNER. Returns false only when the
	 * server answers FAILED or the request fails.
	 */
	public boolean setOwner(String jsonStr) {

		boolean result = true;
		ApiRequestTask mApiRequestTask = null;
		try {
			// A dedicated executor per request means the shutdown in finally affects only this
			// call's task.
			mExecutorService = Executors.newSingleThreadExecutor();
			mApiRequestTask = new ApiRequestTask();
			mApiRequestTask.devid = Constant.CLOUD_APP_ID;
			mApiRequestTask.devkey = Constant.CLOUD_APP_KEY;
			mApiRequestTask.readFromServer = this;
			// get() waits for the request to complete; a null response makes contains() throw,
			// which the catch turns into false.
			String xData = mApiRequestTask.executeOnExecutor(mExecutorService,
					"sendData", "DEVICE_OWNER", jsonStr).get();
			// A plain substring test on the whole response: any occurrence of FAILED, in the
			// status or elsewhere, makes the call return false, and the reason field is only
			// logged.
			if (xData.contains("FAILED")) {
				JSONObject jsonObject = new JSONObject(xData);
				String status = jsonObject.optString("status");
				String reason = jsonObject.optString("reason");
				Log.d(TAG, "get UserProfile lastError: " + reason);
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			// Runs on success, failure and early return alike; awaitTermination waits at most one
			// second, and an interruption is only printed.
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

	/*
	 * Queries DEVICE_OWNER and only logs the answer; always returns null.
	 */
	public DeviceProfileData getOwner(String userId, String action,
			String currentTime) {
		DeviceProfileData ownerData = null;
		ApiRequestTask mApiRequestTask = null;
		try {
			mExecutorService = Executors.newSingleThreadExecutor();
			mApiRequestTask = new ApiRequestTask();
			mApiRequestTask.devid = Constant.CLOUD_APP_ID;
			mApiRequestTask.devkey = Constant.CLOUD_APP_KEY;
			mApiRequestTask.readFromServer = this;
			String xData = mApiRequestTask.executeOnExecutor(mExecutorService,
					"getData", "DEVICE_OWNER", userId, "", "", action,
					currentTime, "").get();
			Log.d(TAG, String.format("get DeviceOwner: %s", xData));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			mExecutorService.shutdown();
			try {
				mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mExecutorService = null;
		}
		return ownerData;
	}

	/*
	 * Sends the JSON data as DEVICE_ADMIN. Returns false only when the
	 * server answers FAILED or the request fails.
	 */
	public boolean setAdmin(String jsonStr) {

		boolean result = true;
		ApiRequestTask mApiRequestTask = null;
		try {
			mExecutorService = Executors.newSingleThreadExecutor();
			mApiRequestTask = new ApiRequestTask();
			mApiRequestTask.devid = Constant.CLOUD_APP_ID;
			mApiRequestTask.devkey = Constant.CLOUD_APP_KEY;
			mApiRequestTask.readFromServer = this;

			String xData = mApiRequestTask.executeOnExecutor(mExecutorService,
					"sendData", "DEVICE_ADMIN", jsonStr).get();
			if (xData.contains("FAILED")) {
				JSONObject jsonObject = new JSONObject(xData);
				String status = jsonObject.optString("status");
				String reason = jsonObject.optString("reason");
				Log.d(TAG, "get UserProfile lastError: " + reason);
				result = false;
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

	/*
	 * Sends the JSON data as SERVICE. Returns false only when the
	 * server answers FAILED or the request fails.
	 */
	public boolean setUser(String jsonStr) {

		boolean result = true;
		ApiRequestTask mApiRequestTask = null;
		try {
			mExecutorService = Executors.newSingleThreadExecutor();
			mApiRequestTask = new ApiRequestTask();
			mApiRequestTask.devid = Constant.CLOUD_APP_ID;
			mApiRequestTask.devkey = Constant.CLOUD_APP_KEY;
			mApiRequestTask.readFromServer = this;

			// Posts under record type SERVICE; the manager sends both DeviceServiceData and
			// DeviceAdminData JSON through here.
			String xData = mApiRequestTask.executeOnExecutor(mExecutorService,
					"sendData", "SERVICE", jsonStr).get();
			if (xData.contains("FAILED")) {
				JSONObject jsonObject = new JSONObject(xData);
				String status = jsonObject.optString("status");
				String reason = jsonObject.optString("reason");
				Log.d(TAG, "get UserProfile lastError: " + reason);
				result = false;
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

	/*
	 * Queries DEVICE_PROFILE and returns the first record, or null on
	 * failure or when there are no records.
	 */
	public DeviceProfileData getProfile(String userId, String action,
			String currentTime) {
		DeviceProfileData DeviceProfileData = null;
		ApiRequestTask mApiRequestTask = null;
		try {
			mExecutorService = Executors.newSingleThreadExecutor();
			mApiRequestTask = new ApiRequestTask();
			mApiRequestTask.devid = Constant.CLOUD_APP_ID;
			mApiRequestTask.devkey = Constant.CLOUD_APP_KEY;
			mApiRequestTask.readFromServer = this;

			// Same getData arguments as getOwner, with DEVICE_PROFILE as the record type and empty
			// strings in the same positions.
			String xData = mApiRequestTask.executeOnExecutor(mExecutorService,
					"getData", "DEVICE_PROFILE", userId, "", "", action,
					currentTime, "").get();
			if (xData.contains("FAILED")) {
				JSONObject jsonObject = new JSONObject(xData);
				String status = jsonObject.optString("status");
				String reason = jsonObject.optString("reason");
				Log.d(TAG, "get UserProfile lastError: " + reason);
				// Returning here still runs the finally block, so the executor is shut down on
				// every exit path.
				return null;
			}

			JSONObject rootObj = new JSONObject(xData);
			// getJSONArray throws when records is missing or not an array; the catch logs it and
			// null is returned.
			JSONArray jArray = rootObj.getJSONArray("records");
			if (jArray.length() <= 0) {
				return null;
			}
			// Only the first record is used: for a records array holding two profiles, the first
			// is parsed and the second is ignored.
			String jsonTxt = jArray.get(0).toString();
			Gson gson = new Gson();
			// Gson fills fields whose names match the record's keys exactly; other keys are
			// skipped, and missing ones keep the class's empty-string defaults.
			DeviceProfileData = gson.fromJson(jsonTxt,
					DeviceProfileData.class);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			mExecutorService.shutdown();
			try {
				mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mExecutorService = null;
		}
		return DeviceProfileData;
	}

	/*
	 * Sends the JSON data as DEVICE_PROFILE. Returns false only when the
	 * server answers FAILED or the request fails.
	 */
	public boolean setProfile(String jsonStr) {

		boolean result = true;
		ApiRequestTask mApiRequestTask = null;
		try {
			mExecutorService = Executors.newSingleThreadExecutor();
			mApiRequestTask = new ApiRequestTask();
			mApiRequestTask.devid = Constant.CLOUD_APP_ID;
			mApiRequestTask.devkey = Constant.CLOUD_APP_KEY;
			mApiRequestTask.readFromServer = this;

			// Receives the JSON built by the manager, which has already set CusID on the profile.
			String xData = mApiRequestTask.executeOnExecutor(mExecutorService,
					"sendData", "DEVICE_PROFILE", jsonStr).get();
			if (xData.contains("FAILED")) {
				JSONObject jsonObject = new JSONObject(xData);
				String status = jsonObject.optString("status");
				String reason = jsonObject.optString("reason");
				Log.d(TAG, "get UserProfile lastError: " + reason);
				result = false;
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
