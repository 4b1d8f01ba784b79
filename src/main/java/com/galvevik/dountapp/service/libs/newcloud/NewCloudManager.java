/*
 * Fronts the cloud calls behind one lazily created shared instance. Each public method turns its
 * arguments, usually into Gson JSON, and hands them to a helper object that performs the request
 * and returns a boolean or parsed result. The record and device-info helpers are built with the
 * instance, the migration and user-target helpers on first use, and the privacy-policy and
 * user-profile helpers anew on every call. Device registration fans out: setDeviceProfile posts
 * owner, service and admin records before the profile itself.
 */
package com.galvevik.dountapp.service.libs.newcloud;

import com.a.b.ActivityData;
import com.a.b.DailyInfo;
import com.a.b.GpsPoint;
import com.a.b.HrvReport;
import com.a.b.SleepData;
import com.a.b.SleepHqRecord;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class NewCloudManager {
	/**
	 * Package-visible, but assigned only inside the synchronized instance(); with the constructor
	 * private, callers going through instance() share one manager.
	 */
	static NewCloudManager mInstance = null;
	private PostMigrationStatus mMigrationTask = null;
	private PostRecordData mPostRecordDataTask = null;
	private PostDeviceInfo mPostDeviceInfoTask = null;
	private PostUserTarget mPostUserTargetTask = null;

	/**
	 * Eagerly builds the record and device-info helpers that most get and set methods reuse;
	 * nothing reassigns them, so they are never null afterwards.
	 */
	private NewCloudManager() {
		mPostRecordDataTask = new PostRecordData();
		mPostDeviceInfoTask = new PostDeviceInfo();
	}

	public static synchronized NewCloudManager instance() {
		if (mInstance == null) {
			mInstance = new NewCloudManager();
		}
		return mInstance;
	}
	
	/* Privacy Policy*/
	public boolean setPrivacyPolicyAgreement(String userID, String version) {
		PrivacyPolicy task = new PrivacyPolicy();
		return task.setAgreement(userID, version);
	}
	public boolean getPrivacyPolicyAgreement(String userID, String version) {
		PrivacyPolicy task = new PrivacyPolicy();
		return task.getAgreement(userID, version);
	}
	
	/* Ｇet health data*/
	public List<SleepData> getUserSleepData(String UserID, String StartTime, String EndTime, String action, String deviceName){
		// The get methods pass all five arguments through unchanged and return the helper's list
		// as is, including any null or empty result.
		return mPostRecordDataTask.getSleepData(UserID, StartTime, EndTime, action, deviceName);
	}
	
	public List<ActivityData> getUserExerciseData(String UserID, String StartTime, String EndTime, String action, String deviceName){
		return mPostRecordDataTask.getActivityData(UserID, StartTime, EndTime, action, deviceName);
	}
	
	public List<DailyInfo> getUserDailyInfoData(String UserID, String StartTime, String EndTime, String action, String deviceName){
	    return mPostRecordDataTask.getDailyInfoData(UserID, StartTime, EndTime, action, deviceName);
    }
	
	public List<HrvReport> getUserHRVData(String UserID, String StartTime, String EndTime, String action, String deviceName){
	    return mPostRecordDataTask.getHRVData(UserID, StartTime, EndTime, action, deviceName);
    }
	
	public List<SleepHqRecord> getUserHqData(String UserID, String StartTime, String EndTime, String action, String deviceName){
		return mPostRecordDataTask.getHqData(UserID, StartTime, EndTime, action, deviceName);
	}

	public List<GpsPoint> getUserGpsData(String UserID, String StartTime, String EndTime, String action, String deviceName){
		return mPostRecordDataTask.getGpsData(UserID, StartTime, EndTime, action, deviceName);
	}

	/* Ｓet health data*/
	public boolean setUserSleepRecords(ArrayList<String> data, String deviceName){
		// Each set method tags its batch of record strings with a fixed category (SLEEP, ACTIVITY,
		// DAILYINFO, HRV, HQ, GPS) and returns the helper's boolean.
		return mPostRecordDataTask.setData("SLEEP", data, deviceName);
	}
	
	public boolean setUserExerciseRecords(ArrayList<String> data, String deviceName){
		return mPostRecordDataTask.setData("ACTIVITY", data, deviceName);
	}

	public boolean setUserDailyInfo(ArrayList<String> data, String deviceName){
	    return mPostRecordDataTask.setData("DAILYINFO", data, deviceName);
	}

	public boolean setUserHRVRecord(ArrayList<String> data, String deviceName){
	    return mPostRecordDataTask.setData("HRV", data, deviceName);
	}

	public boolean setUserHqRecords(ArrayList<String> data, String deviceName){
		return mPostRecordDataTask.setData("HQ", data, deviceName);
	}
	
	public boolean setGpsRecords(ArrayList<String> data, String deviceName){
		return mPostRecordDataTask.setData("GPS", data, deviceName);
	}

	/* Ｓet device info*/
	public boolean setDeviceProfile(String cusID, DeviceProfileData deviceProfileData ){

		// Builds the admin record from the profile's UUID and time with an empty Display.
		// setDeviceAdmin posts it as owner, service and admin, and its boolean is discarded, so
		// only the profile post below decides the return value.
		DeviceAdminData deviceAdminData = new DeviceAdminData();
		deviceAdminData.setCusID(cusID);
		deviceAdminData.setDeviceUUID(deviceProfileData.getDeviceUUID());
		deviceAdminData.setTime(deviceProfileData.getTime());
		deviceAdminData.setDisplay("");
		instance().setDeviceAdmin(cusID, deviceAdminData);
		
		// Writes cusID into the caller's profile object before serializing, so the JSON carries it
		// and the caller sees the change.
		deviceProfileData.setCusID(cusID);
		Gson gson = new Gson();
		String jsonString = gson.toJson(deviceProfileData);
		return mPostDeviceInfoTask.setProfile(jsonString);
	}
	
	public boolean setDeviceOwner(String cusID, DeviceAdminData Data ){
		// Stamps cusID into the passed object, mutating it, then posts its Gson JSON as the device
		// owner.
		Data.setCusID(cusID);
		Gson gson = new Gson();
		String jsonString = gson.toJson(Data);
		return mPostDeviceInfoTask.setOwner(jsonString);
	}
	
	public boolean setDeviceUser(String cusID, DeviceServiceData Data ){
		// Gson serializes the runtime class, so a DeviceAdminData passed here also sends its
		// Display field.
		Data.setCusID(cusID);
		Gson gson = new Gson();
		String jsonString = gson.toJson(Data);
		return mPostDeviceInfoTask.setUser(jsonString);
	}
	
	public boolean setDeviceAdmin(String cusID, DeviceAdminData Data ){
		// Posts the same object as owner and as service user first, ignoring both booleans; the
		// return value reflects only the admin post.
		setDeviceOwner(cusID, Data);
		setDeviceUser(cusID, Data);
		Data.setCusID(cusID);
		Gson gson = new Gson();
		String jsonString = gson.toJson(Data);
		return mPostDeviceInfoTask.setAdmin(jsonString);
	}
	
	public boolean setUserTarget(UserTargetData userTargetData ){
		// Created on first use by either target method and then reused.
		if(mPostUserTargetTask == null){
			mPostUserTargetTask = new PostUserTarget();
		}
		Gson gson = new Gson();
        String jsonString = gson.toJson(userTargetData);
        return mPostUserTargetTask.setTarget(jsonString);
    }

    public UserTargetData getUserTarget(String CusID, String StartTime, String EndTime){
        if(mPostUserTargetTask == null){
            mPostUserTargetTask = new PostUserTarget();
        }
        // Always passes the fixed action "2" to the helper.
        return mPostUserTargetTask.getTarget(CusID, StartTime, EndTime, "2");
    }	

	public boolean setUserProfile(String cusID, UserProfileData UserProfileData ){
		UserProfileData.setCusID(cusID);
		Gson gson = new Gson();
        String jsonString = gson.toJson(UserProfileData);
        // A fresh PostUserProfile handles each profile call; nothing is kept between calls.
        return new PostUserProfile().setProfile(jsonString);
    }
    
	public UserProfileData getUserProfile(String CusID, String StartTime, String EndTime){
		return new PostUserProfile().getProfile(CusID, StartTime, EndTime) ;
    }
    
	public boolean getMigrationStatus(String originCusID){
	    boolean resule = false;
	    // Any exception, including one from creating the helper, is printed and turned into false.
	    // A false result therefore covers both a negative answer and an error.
	    try {
	        if(mMigrationTask == null){
	            mMigrationTask = new PostMigrationStatus();
	        }
	        resule = mMigrationTask.checkMigrationStatus(originCusID);
        } catch (Exception e) {
            e.printStackTrace();
            resule = false;
        }
	    return resule;
    }
    
    public boolean startMigrationCloud(String originCusID, String destCusID) {
        boolean resule = false;
        
        try {
            if(mMigrationTask == null){
                mMigrationTask = new PostMigrationStatus();
            }
            resule = mMigrationTask.startMigration(originCusID, destCusID);
        } catch (Exception e) {
            e.printStackTrace();
            resule = false;
        }
	    return resule;
    }

}
