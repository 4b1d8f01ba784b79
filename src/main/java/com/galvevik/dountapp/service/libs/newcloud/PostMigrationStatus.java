/*
 * Checks and starts a migration between customer IDs. Each call runs one blocking ApiRequestTask
 * on its own single-thread executor and reduces the JSON answer to a boolean, with every error
 * ending as false.
 */
package com.galvevik.dountapp.service.libs.newcloud;

import android.util.Log;

import com.healthsync.api.client.ApiRequestTask;
import com.healthsync.api.client.TaskCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PostMigrationStatus implements TaskCallback<String> {

	private final String TAG = getClass().getName();
	private ExecutorService mExecutorService = null;

	@Override
	public void taskFinish(String output) {
	}
	
	public boolean checkMigrationStatus(String originCusID) {
		boolean result = false;
		ApiRequestTask mApiRequestTask = null;
		
		try {
			mExecutorService = Executors.newSingleThreadExecutor();
			mApiRequestTask = new ApiRequestTask();
			mApiRequestTask.devid = Constant.CLOUD_APP_ID;
			mApiRequestTask.devkey = Constant.CLOUD_APP_KEY;
			mApiRequestTask.readFromServer = this;
			// Sends getMigrationStatus with the origin ID and a null second argument, waiting for
			// the response via get().
			String xData = mApiRequestTask.executeOnExecutor(mExecutorService, "getMigrationStatus", originCusID, null).get();
			
			JSONObject jsonObject = new JSONObject(xData);
			// The capitalized Result key decides when present: only exactly OK gives true. Without
			// it, a FAILED status is logged and result stays false.
			String Result = jsonObject.optString("Result", null);
			if(Result!=null) {
			    result = Result.equals("OK");
			} else {
			    String status = jsonObject.optString("status");
	            String reason = jsonObject.optString("reason");
	            if(status.equals("FAILED")) {
	                Log.d(TAG, "check MigrationStatus lastError: " + reason);
	            }
			}
		} catch (Exception e) {
			// Any parse or request error, including a null response, leaves result false.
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
		return result;
	}


	public boolean startMigration(String originCusID, String targetCusID) {
		boolean result = false;
		ApiRequestTask mApiRequestTask = null;
		
		try {
			mExecutorService = Executors.newSingleThreadExecutor();
			mApiRequestTask = new ApiRequestTask();
			mApiRequestTask.devid = Constant.CLOUD_APP_ID;
			mApiRequestTask.devkey = Constant.CLOUD_APP_KEY;
			mApiRequestTask.readFromServer = this;
			String xData = mApiRequestTask.executeOnExecutor(mExecutorService, "startMigration", originCusID, targetCusID).get();
			
			JSONObject jsonObject = new JSONObject(xData);
			// optString returns an empty string, not null, for a missing key, so getString is
			// always reached. It throws when status is absent, and the catch then leaves result
			// false.
			String status = jsonObject.optString("status")==null?"":jsonObject.getString("status");
			// USER_IN_MIGRATION_LIST also counts as success, so starting a customer already in
			// that list still returns true.
			result = status.equals("OK") || status.equals("USER_IN_MIGRATION_LIST");
			if(status.equals("FAILED")) {
				String reason = jsonObject.optString("reason");
				Log.d(TAG, "start Migration lastError: " + reason);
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
		return result;
	}
}
