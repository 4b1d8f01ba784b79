/*
 * Moves a user's health records and profile between this device and a cloud service, and checks
 * for new firmware. The constructor loads the login from UserPreferences.
 * syncAllNotUploadDataToCloud walks back day by day, turns each kind of local record into JSON
 * strings held in instance lists, and uploads each kind with a bounded retry.
 * getCloudDataToDBUntilNow and downloadCloudDataBetween pull each kind from NewCloudManager and
 * write it through a RecordEncoder, keeping per-kind download times in the preferences. The static
 * interrupted flag is shared by every loop: whichever loop sees it set clears it and returns
 * false.
 */
package com.galvevik.dountapp.service.libs.records;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.omni.util.CloudSchemaConfig;
import com.a.b.ActivityData;
import com.a.b.DailyInfo;
import com.a.b.GpsPoint;
import com.a.b.HrvReport;
import com.a.b.SleepData;
import com.a.b.SleepHqRecord;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvevik.dountapp.fit.ActivityDataManager;
import com.galvevik.dountapp.ga.AnalyticsApplication;
import com.galvevik.dountapp.gps.GpsCloudStore;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.service.libs.health.DailyStats;
import com.galvevik.dountapp.service.libs.health.ExerciseReport;
import com.galvevik.dountapp.service.libs.health.PacketCodec;
import com.galvevik.dountapp.service.libs.health.SleepHistory;
import com.galvevik.dountapp.service.libs.health.SleepReport;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;
import com.galvevik.dountapp.service.libs.newcloud.NewCloudManager;
import com.galvevik.dountapp.service.libs.newcloud.UserProfileData;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Keeps all sync state in instance fields. Two syncs run on one instance would share and clear the
 * same record lists.
 */
public class CloudSyncManager {
 	/**
 	 * Each upload loop counts attempts down from this value. Each download do-while uses --i > 0,
 	 * so both run at most two attempts: with i = 2 the body runs, then --i gives 1 and it runs
 	 * again, then 0 stops it.
 	 */
 	private final int maxRetries = 2;
	private static String TAG = CloudSyncManager.class.getSimpleName();
	private Context context = null;
	private CloudSchemaConfig cloudClient = null;
	private RecordEncoder recordWriter = null;
	private UserPreferences prefs = null;
	/**
	 * Holds the login email. It is refreshed from the preferences before each sync and passed into
	 * the payload JSON. The cloud calls themselves use getCustomId and the account ticket instead.
	 */
	private String userId = "";
	/**
	 * Holds the stored login password, read with the email so both can be handed to
	 * CloudSchemaConfig.
	 */
	private String userToken = "";
	/**
	 * Paired device id, read again from the preferences at the start of every sync or download, so
	 * a device re-paired between runs is picked up.
	 */
	private String deviceId = "";

	/**
	 * Public and static, so any code can stop a running sync or download. The loop that notices it
	 * resets it to false before returning false, so one request stops one operation and later
	 * calls start clean.
	 */
	public static boolean interrupted = false;

	// firmware server address: a setting (Java system property), so runs point it at this machine
	private static String firmwareServer() {
		return System.getProperty("fw.server.url", "http://localhost:8091");
	}

	/**
	 * prefs and recordWriter are built before the try. If reading the credentials or building
	 * CloudSchemaConfig throws, only a stack trace is printed: cloudClient stays null and userId
	 * and userToken keep whatever was assigned before the failure.
	 */
	public CloudSyncManager(Context context) {
		this.context = context;
		prefs = new UserPreferences(context);
		recordWriter = new RecordEncoder(context);
		try {
			userId = prefs.getLoginEmail();
			userToken = prefs.getLoginPassword();
			cloudClient = new CloudSchemaConfig(userId, userToken);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Uses the same base folder as getStoragePath. MEDIA_MOUNTED is passed as the directory type,
	 * so on external storage the path ends in a subfolder of that name. If the file testfw.txt
	 * exists there, fetchFirmwareInfo switches to its test query.
	 */
	private String getTestFlagPath() {
		String mPathAbsolute;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = context.getExternalFilesDir(Environment.MEDIA_MOUNTED);
			mPathAbsolute = file.getAbsolutePath();
		} else {
			File cacheDir = context.getCacheDir();
			mPathAbsolute = cacheDir.getAbsolutePath();
		}
		return mPathAbsolute + "/testfw.txt";
	}

	// Fetch for fwVersion API
	public boolean fetchFirmwareInfo(int version) {
		// Returns true unless the reply contains "NO" anywhere or any step throws. A reply of
		// "42,site\n" stores version 42 and site "site". The version is saved before the second
		// field is read, so a reply with no comma stores the version and then fails on
		// listSplit[1], returning false.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = null;
		boolean res = true;

		File testFlagFile;
		testFlagFile = new File(getTestFlagPath());

		// The two branches differ in the page they request and in the extra test=test parameter.
		if (testFlagFile.exists()) // check testfw flag for set the firmware
									// version flag
			httpget = new HttpGet(firmwareServer() + "/dount.aspx?fw="
					+ version + "&test=test");
		else
			httpget = new HttpGet(firmwareServer() + "/dount1.aspx?fw="
					+ version);
		try {
			HttpResponse response = httpclient.execute(httpget);
			// readEntityToString ends every line with "\n", so the last comma field carries a
			// trailing newline, which is stripped below.
			String str_res = readEntityToString(response.getEntity());
			if (str_res.contains("NO"))
				res = false;
			else {
				String[] listSplit = str_res.split(",");
				prefs = new UserPreferences(context);
				prefs.setLastOnlineFwVersion(Integer.valueOf(listSplit[0]));
				// avoid to get the last line if last line is \n
				if (listSplit[1].endsWith("\n")) {
					listSplit[1] = listSplit[1].substring(0,
							listSplit[1].length() - 1);
				}
				prefs.setLastOnlineFwSite(listSplit[1]);
			}
		} catch (Exception e) {
			res = false;
			e.printStackTrace();
		} finally {
			// A new client is created on every call, so its connection manager is shut down here
			// whether the request succeeded or not.
			httpclient.getConnectionManager().shutdown();
		}

		return res;
	}

	// Download a file into the storage folder unless it already exists
	public boolean downloadFile(String url, String fname) {
		boolean res = true;
		if (url.equals("") || fname.equals("")) {
			return false;
		}

		File file = new File(getStoragePath(context), fname);
		if (file.exists()) {
			return res;
		}

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		try {
			HttpResponse response = client.execute(request);

			InputStream in = response.getEntity().getContent();
			response.getEntity().getContentLength();
			// The whole body is read into memory before the file is opened, so a failure while
			// reading leaves no file behind and the next call retries the download.
			ByteArrayOutputStream tempArray = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int count = 0;

			try {
				while ((count = in.read(data)) != -1) {
					tempArray.write(data, 0, count);
				}
			} finally {
				in.close();
			}
			tempArray.close();
			FileOutputStream outStream = new FileOutputStream(file);
			try {
				outStream.write(tempArray.toByteArray());
			} finally {
				outStream.close();
			}
		} catch (Exception e) {
			res = false;
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}

		return res;
	}

	/**
	 * Identifies the user by custom id and account ticket rather than the login email. Any
	 * exception ends as false.
	 */
	public boolean uploadPrivacyPolicy() {
		boolean ret = false;
		try {
			String userId = prefs.getCustomId();
			String ticket = prefs.getAccountTicket();
			ret = NewCloudManager.instance().setPrivacyPolicyAgreement(userId,
					ticket);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Same identity and error handling as uploadPrivacyPolicy; the returned value is whatever the
	 * cloud call reports about the agreement.
	 */
	public boolean checkPrivacyPolicy() {
		boolean ret = false;
		try {
			String userId = prefs.getCustomId();
			String ticket = prefs.getAccountTicket();
			ret = NewCloudManager.instance().getPrivacyPolicyAgreement(userId,
					ticket);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	/**
	 * Builds the profile from the preferences. Sex 0 maps to "M" and any other value to "F". The
	 * birthday parts are not zero-padded, so year 1990, month 3, day 7 gives "1990/3/7". Only the
	 * custom id is passed, with no ticket. Any exception returns false.
	 */
	public boolean uploadUserProfile() {

		boolean ret = false;
		try {
			UserProfileData data = new UserProfileData();
			data.setNickName(prefs.getUserName());

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			String logTime = formatter.format(new Date());

			data.setTime(logTime);
			data.setGender((prefs.getUserSex() == 0) ? "M" : "F");

			String birth = String.valueOf(prefs.getUserBirthYear()) + "/"
					+ String.valueOf(prefs.getUserBirthMonth()) + "/"
					+ String.valueOf(prefs.getUserBirthDay());
			data.setBirthday(birth);

			data.setHeight(String.valueOf(prefs.getUserHeight()));
			data.setWeight(String.valueOf(prefs.getUserWeight()));

			String userId = prefs.getCustomId();
			ret = NewCloudManager.instance().setUserProfile(userId, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	/**
	 * Copies the cloud profile into the preferences and returns true only when a profile came back
	 * and every step succeeded. Gender and birthday are read before anything is written, so a null
	 * in either throws before any preference changes.
	 */
	public boolean downloadUserProfile() {

		String userId = "";
		String ticket = "";

		try {
			userId = prefs.getCustomId();
			ticket = prefs.getAccountTicket();
			deviceId = prefs.getPairedDeviceId();
			UserProfileData userProfileData = NewCloudManager.instance()
					.getUserProfile(userId, ticket, deviceId);

			if (userProfileData != null) {
				String gender;
				String weight, height;
				String birth;
				gender = userProfileData.getGender().toLowerCase();
				birth = userProfileData.getBirthday();
				String birthGroup[] = birth.split("/");

				UserProfileData.Measurement[] data = userProfileData
						.getMeasurement();
				// Only the first measurement entry is used. When the profile has no measurement
				// array, 60 and 170 are written instead.
				if (data != null) {
					weight = data[0].getWeight();
					height = data[0].getHeight();
				} else {
					weight = "60";
					height = "170";
				}

				Log.e("Obfuscation",
						"setUserProfileName= " + userProfileData.getNickName());

				prefs.setUserName(userProfileData.getNickName());
				// A gender other than m or f leaves the stored sex unchanged.
				if (gender.equals("m") || gender.equals("f")) {
					prefs.setUserSex((gender.equals("m")) ? 0 : 1);
				}

				// the birthday may be stored year first or day first
				if (birthGroup.length >= 3) {
					if (Integer.valueOf(birthGroup[0]) >= 1900) {
						prefs.setUserBirth(Integer.valueOf(birthGroup[0]),
								Integer.valueOf(birthGroup[1]),
								Integer.valueOf(birthGroup[2]));
					} else {
						prefs.setUserBirth(Integer.valueOf(birthGroup[2]),
								Integer.valueOf(birthGroup[1]),
								Integer.valueOf(birthGroup[0]));
					}
				}

				// The value is stored with the unit type already in the preferences. If it fails
				// to parse, the exception returns false after name, sex and birthday have already
				// been saved.
				int weightUnit = prefs.getUserWeightType();
				float fweight = Float.valueOf(weight);
				prefs.setUserWeight(weightUnit, fweight);

				int heightUnit = prefs.getUserHeightType();
				float fheight = Float.valueOf(height);
				prefs.setUserHeight(heightUnit, fheight);

				return true;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Per-kind JSON strings collected by syncAllNotUploadDataToCloud. Each is sent as one batch,
	 * then reused on the next run after being cleared.
	 */
	ArrayList<String> hqRecords = new ArrayList<String>();
	ArrayList<String> pendingRecords = new ArrayList<String>();
	ArrayList<String> dailyInfoRecords = new ArrayList<String>();
	ArrayList<String> hrvRecords = new ArrayList<String>();
	ArrayList<String> sleepRecords = new ArrayList<String>();
	ArrayList<String> exerciseRecords = new ArrayList<String>();
	ArrayList<String> gpsRecords = new ArrayList<String>();

	/**
	 * Sleep and exercise intervals as field maps for ActivityDataManager, filled only when
	 * isSyncGoogleFit is on.
	 */
	ArrayList<TreeMap> healthActivityMaps= new ArrayList<TreeMap>();

	/*
	 * Collects the paired device's records day by day, from today back to the
	 * day before the last upload, and uploads them to the cloud service.
	 */
	public boolean syncAllNotUploadDataToCloud() {
		FileLogger.getInstance().log(TAG,
				"[syncAllNotUploadDataToCloud] Begin.");
		boolean res = false;

		try {
			// The login may have changed since construction, so the email embedded in the payloads
			// is read again.
			if (!userId.equals(prefs.getLoginEmail())) {
				userId = prefs.getLoginEmail();
			}

			Calendar cal = Calendar.getInstance();

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			cal.clear();
			// Truncates to local midnight today; day_time steps back from here one day at a time.
			cal.set(year, month, day, 0, 0, 0);

			Log.i("now day", "Year:" + String.valueOf(year) + "Month:"
					+ String.valueOf(month) + "Day:" + String.valueOf(day));

			long day_time = cal.getTimeInMillis();
			// 23:59:59 today. It becomes the new last upload time only when every upload succeeds.
			long end_time = day_time + 24 * 3600 * 1000 - 1000; // minus 1 second
			long begin_time = prefs.getLastUploadTime();

			// Together with the loop bound, which subtracts another day, this reaches back past
			// the last upload. If the saved time is 23:59:59 of day D, the loop visits every
			// midnight from today down to day D-1, so the last uploaded day and the day before it
			// are sent again.
			begin_time -= (24 * 3600 * 1000);

			deviceId = prefs.getPairedDeviceId();

			// Cleared so records from an earlier run on this instance are not sent twice.
			hqRecords.clear();
			pendingRecords.clear();
			dailyInfoRecords.clear();
			hrvRecords.clear();
			exerciseRecords.clear();
			sleepRecords.clear();
			gpsRecords.clear();
			healthActivityMaps.clear();

			ArrayList<ArrayList<GpsPoint>> gpsDayList = new ArrayList<ArrayList<GpsPoint>>();

			while (day_time > begin_time - 24 * 3600 * 1000) {
				// prepare data
				try {

					SleepReport reportD = new SleepReport(context, day_time,
							true);

					// A last time of zero means the report found nothing for that day. The other
					// record kinds below use the same zero test.
					if (reportD.getLastTimeMillis() != 0) {
						RestPayload restD = new RestPayload(
								reportD.getLastTimeMillis(),
								reportD.getSleepMinutes(), userId, deviceId);
						hqRecords.add(restD.toJson(prefs.getCustomId()));
					}

					DailyStats dayD = new DailyStats(context, day_time, false);
					if (dayD.getLatestTimeMillis() != 0) {
						SummaryPayload sumD = new SummaryPayload(
								dayD.getLatestTimeMillis(), userId, deviceId,
								dayD);
						dailyInfoRecords
						.add(sumD.toJson(prefs.getCustomId()));
						// HRV is only built when daily stats exist. An empty JSON string means
						// there is no HRV data, and it is not queued.
						HrvPayload hrvD = new HrvPayload(
								prefs.getCustomId(), deviceId, dayD.getLatestTimeMillis(), dayD, context);
						
						String hrvStr = hrvD.toJson();
						if (!hrvStr.equals("")) {
							hrvRecords.add(hrvStr);
						}
					}

					SleepHistory histD = new SleepHistory(context, day_time,
							true);

					if (histD.getStartMillis() != 0) {
						for (int i = 0; i < histD.getSessionCount(); i++) {
							// selectSession changes which session the getters below read, so it
							// must come before each payload and map are built.
							histD.selectSession(i);
							SleepPayload sleepD = new SleepPayload(
									histD.getStartMillis(), userId, deviceId,
									histD);
							sleepRecords
							.add(sleepD.toJson(prefs.getCustomId()));
							if (prefs.isSyncGoogleFit()) {
								TreeMap sleepmap = new TreeMap<>();
								long startTime =
										histD.getStartMillis();
								// The end is the start plus the duration in milliseconds; 420
								// minutes puts it 25,200,000 ms after the start.
								long endTime =
										histD.getStartMillis()
												+ (histD.getDurationMinutes() * 60 * 1000);

								sleepmap.put(ActivityDataManager.FieldType.TYPE_START_TIME,
										startTime);
								sleepmap.put(ActivityDataManager.FieldType.TYPE_END_TIME,
										endTime);
								sleepmap.put(ActivityDataManager.FieldType.TYPE_ACTIVITY_TYPE,
										"sleep");
								sleepmap.put(ActivityDataManager.FieldType.TYPE_HEART_RATE,
										(float) histD.getMeanHeartRate());

								healthActivityMaps.add(sleepmap);
							}
						}
					}

					ExerciseReport exerciseReport = new ExerciseReport(
							context, day_time, true);

					if (exerciseReport.getStartTime() != 0) {
						for (int i = 0; i < exerciseReport.getIntervalCount(); i++) {
							exerciseReport.selectInterval(i);
							ActivityPayload activityD = new ActivityPayload(
									exerciseReport.getStartTime(), userId,
									deviceId, exerciseReport);
							exerciseRecords
							.add(activityD.toJson(prefs.getCustomId()));
							if(prefs.isSyncGoogleFit() == true) {
								TreeMap runningmap = new TreeMap<>();
								long startTime =
										exerciseReport.getStartTime();
								long endTime = exerciseReport
										.getStartTime()
										+ (exerciseReport.getDurationMinutes() * 60 * 1000);

								runningmap.put(ActivityDataManager.FieldType.TYPE_START_TIME,
										startTime);
								runningmap.put(ActivityDataManager.FieldType.TYPE_END_TIME,
										endTime);
								runningmap.put(ActivityDataManager.FieldType.TYPE_ACTIVITY_TYPE,
										"running.jogging");
								runningmap.put(ActivityDataManager.FieldType.TYPE_STEP_COUNT,
										exerciseReport.getSteps());
								runningmap.put(ActivityDataManager.FieldType.TYPE_CALORIES,
										(float) exerciseReport.getCalories());
								runningmap.put(ActivityDataManager.FieldType.TYPE_HEART_RATE,
										(float) exerciseReport.getAverageHr());

								healthActivityMaps.add(runningmap);
							}
						}
					}

					// Runs only while MainActivity exists with gpsEnabled set. For each exercise
					// interval it queries the stored points between the interval's start and end,
					// keeps them in gpsDayList for updateRecords after the upload, and queues one
					// GPS payload per interval.
					if(MainActivity.getInstance() != null && MainActivity.getInstance().gpsEnabled==true){

						GpsCloudStore gpsEntries = new GpsCloudStore(context);
						SimpleDateFormat TIMESTAMP_FORMATTER = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");

						for (int i = 0; i < exerciseReport.getIntervalCount(); i++) {
							exerciseReport.selectInterval(i);
							long startTime = exerciseReport.getStartTime();
							long endTime = exerciseReport.getStartTime()
									+ (exerciseReport.getDurationMinutes() * 60 * 1000);
							gpsEntries.hasRecords(TIMESTAMP_FORMATTER.format(new Date(startTime)),
									TIMESTAMP_FORMATTER.format(new Date(endTime)), false, true);
							GpsPoint gpsRecords_Fun = new GpsPoint();
							gpsDayList.add(gpsEntries.getEntries());
							String gpsPayload = gpsRecords_Fun.toJson(prefs.getCustomId(),
									deviceId, gpsEntries.getEntries());
							Log.i("GpsDebug",TIMESTAMP_FORMATTER.format(new Date(day_time))+"->"+
									TIMESTAMP_FORMATTER.format(new Date(day_time + 24 * 3600 * 1000 - 1000)));


							if(gpsPayload != "")
							{
								Log.i("GpsDebug",gpsPayload);
								gpsRecords.add(gpsPayload);
							}
						}
					}

				} catch (Exception ex) {
					Log.e(TAG, ex.toString());
					FileLogger
					.getInstance()
					.log(TAG,
							"[upload cloud paring]" + ex.getMessage());
				}
				day_time -= (24 * 3600 * 1000);
				// The flag is checked once per day, after that day's data is collected.
				if (interrupted) {
					interrupted = false;
					return false;
				}
			}

			// now upload data to cloud
			boolean uploadedOK = false;

			// upload HQ
			int iteratorCount = maxRetries;
			// Retry pattern used for every kind: an empty list counts as success, each send uses
			// one of maxRetries attempts, and running out or an interrupt aborts the whole sync
			// with false. Kinds after it are then not sent, and the last upload time is left
			// unchanged.
			while (!uploadedOK) {
				if (iteratorCount <= 0 || interrupted) {
					interrupted = false;
					return false;
				}
				if (hqRecords.size() == 0) {
					uploadedOK = true;
					break;
				}
				prefs.setSyncProcessReport("Upload HI");

				uploadedOK = NewCloudManager.instance().setUserHqRecords(
						hqRecords, prefs.getAccountTicket());
				iteratorCount--;
			}

			// upload sleep
			iteratorCount = maxRetries;
			uploadedOK = false;
			while (!uploadedOK) {
				if (iteratorCount <= 0 || interrupted) {
					interrupted = false;
					return false;
				}
				if (sleepRecords.size() == 0) {
					uploadedOK = true;
					break;
				}
				prefs.setSyncProcessReport("Upload Sleep");

				uploadedOK = NewCloudManager.instance().setUserSleepRecords(
						sleepRecords, prefs.getAccountTicket());
				iteratorCount--;

				// After a successful sleep upload, each record's start_time up to its first space
				// is sent as an analytics screen hit. Failures here are only logged and do not
				// change the upload result.
				if (uploadedOK) {
					try {
						for (int i = 0; i < sleepRecords.size(); i++) {
							String record = sleepRecords.get(i);
							JSONObject sleepInfo = new JSONObject(record);
							String timeKey = "start_time";
							String tmpTime = sleepInfo.optString(timeKey);
							if (tmpTime == null || tmpTime.equals("")) {
							} else {

								int index = tmpTime.indexOf(" ");
								String tmpTime2 = tmpTime;
								if (index >= 0) {
									tmpTime2 = tmpTime.substring(0, index);
								}

								FileLogger.getInstance().log(TAG,
										"[upSleepGA] " + tmpTime2);
								// send the sleep date to GA
								AnalyticsApplication application = (AnalyticsApplication) context
										.getApplicationContext();
								Tracker mTracker = application.getTracker();
								mTracker.setScreenName("SettingReminder");
								mTracker.send(new HitBuilders.ScreenViewBuilder()
										.set("&cd8", tmpTime2).build());
							}
						}
					} catch (Exception ec) {
						FileLogger.getInstance().log(TAG,
								"[upSleepGA] " + ec.toString());
					}
				}
			}

			// Upload Real time Gps Info
			if(MainActivity.getInstance() != null && MainActivity.getInstance().gpsEnabled==true){

				iteratorCount = maxRetries;
				uploadedOK = false;
				while (!uploadedOK) {
					if (iteratorCount <= 0 || interrupted) {
						interrupted = false;
						return false;
					}
					if (gpsRecords.size() == 0) {
						uploadedOK = true;
						break;
					}
					prefs.setSyncProcessReport("Upload GPSInfo");

					uploadedOK = NewCloudManager.instance().setGpsRecords(gpsRecords, prefs.getAccountTicket());
					iteratorCount--;

				}

				GpsCloudStore gpsEntries = new GpsCloudStore(context);
				gpsEntries.updateRecords(gpsDayList);

				Log.i("GpsDebug","Already do Upload Gps Data");
			}


			// upload exercise
			iteratorCount = maxRetries;
			uploadedOK = false;
			while (!uploadedOK) {
				if (iteratorCount <= 0 || interrupted) {
					interrupted = false;
					return false;
				}
				if (exerciseRecords.size() == 0) {
					uploadedOK = true;
					break;
				}
				prefs.setSyncProcessReport("Upload Exercise");

				uploadedOK = NewCloudManager.instance().setUserExerciseRecords(
						exerciseRecords, prefs.getAccountTicket());
				iteratorCount--;

			}

			// upload daily information
			iteratorCount = maxRetries;
			uploadedOK = false;
			while (!uploadedOK) {
				if (iteratorCount <= 0 || interrupted) {
					interrupted = false;
					return false;
				}
				if (dailyInfoRecords.size() == 0) {
					uploadedOK = true;
					break;
				}
				prefs.setSyncProcessReport("Upload DailyInfo");

				uploadedOK = NewCloudManager.instance().setUserDailyInfo(
						dailyInfoRecords, prefs.getAccountTicket());
				iteratorCount--;

			}

			// upload HRV
			iteratorCount = maxRetries;
			uploadedOK = false;
			while (!uploadedOK) {
				if (iteratorCount <= 0 || interrupted) {
					interrupted = false;
					return false;
				}
				if (hrvRecords.size() == 0) {
					uploadedOK = true;
					break;
				}
				prefs.setSyncProcessReport("Upload HRV");

				uploadedOK = NewCloudManager.instance().setUserHRVRecord(
						hrvRecords, prefs.getAccountTicket());
				iteratorCount--;
				Log.d("[HRV Upload]", "Upload result =" + uploadedOK);
			}

			if (!uploadedOK) {
				interrupted = false;
				return false;
			}

			// Stores the current minute minus one minute as the HRV download time: at 10:37:45 it
			// saves 10:36:00.
			if (uploadedOK) {

				// record Hrv end time period for download
				Calendar cal_1 = Calendar.getInstance();

				int year_1 = cal_1.get(Calendar.YEAR);
				int month_1 = cal_1.get(Calendar.MONTH);
				int day_1 = cal_1.get(Calendar.DAY_OF_MONTH);
				int hour_1 = cal_1.get(Calendar.HOUR_OF_DAY);
				int minute_1 = cal_1.get(Calendar.MINUTE);

				cal_1.clear();
				cal_1.set(year_1, month_1, day_1, hour_1, minute_1, 0);
				long lastTime = cal_1.getTimeInMillis() - 60 * 1000;
				prefs.setLastDownloadHrvTime(lastTime);
			}

			// Makes up to two connect attempts. The inserts are skipped when the connection is not
			// up or an interrupt is pending, and neither case changes the sync result.
			if(prefs.isSyncGoogleFit() == true) {

				int iteratorCount_G = 2;
				while(!ActivityDataManager.getInstance().isConnected() && iteratorCount_G > 0)
				{
					ActivityDataManager.getInstance().connect();
					iteratorCount_G--;
				}

				if (ActivityDataManager.getInstance().isConnected() && !interrupted) {
					ActivityDataManager.getInstance().insertActivities(healthActivityMaps);
				}
			}

			// Saving today's 23:59:59 moves the start of the next day walk forward.
			if (uploadedOK) {
				prefs.setLastUploadTime(end_time);
				res = true;
			}
			FileLogger.getInstance().log(TAG,
					"[syncAllNotUploadDataToCloud] End.");
			return res;

		} catch (Exception ex) {
			FileLogger.getInstance().log(TAG, ex.getMessage());
		}
		return res;
	}

	/**
	 * Takes begin and end already formatted by the caller. downloadFromCloudBeginTime writes no
	 * download times, so this leaves the incremental download state untouched.
	 */
	public boolean downloadCloudDataBetween(String begin, String end) {
		boolean res = false;
		try {
			if (!userId.equals(prefs.getLoginEmail())) {
				userId = prefs.getLoginEmail();
				userToken = prefs.getLoginPassword();
			}
			deviceId = prefs.getPairedDeviceId();

			res = downloadFromCloudBeginTime(begin, end);

		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.getInstance()
			.log(TAG,
					"[getCloudDataToDBUntilNow] "
							+ ex.toString());
		}
		return res;
	}

	/**
	 * Runs only until migration is marked done. If the cloud reports the account as not migrated,
	 * it starts the migration and resets every per-kind download time. It also sets the general
	 * download time back one month and clears the older-data window to -1, so later downloads
	 * fetch everything again and the window is recomputed.
	 */
	private void checkNewCloudMigration() {
		if (!prefs.isCloudMigrationDone()) {
			if (!NewCloudManager.instance().getMigrationStatus(userId)) {
				NewCloudManager.instance().startMigrationCloud(userId,
						prefs.getCustomId());

				Log.e(TAG, "checkNewCloudMigrationStatus");
				prefs.setCloudMigrationDone(false);
				prefs.resetLastDownloadHqTime();
				prefs.resetLastDownloadExerciseTime();
				prefs.resetLastDownloadSleepTime();
				prefs.resetLastDownloadInfoTime();
				prefs.setLastDownloadTime(prefs.getOneMonthAgoMillis());
				prefs.setStartDownloadTime(-1);
				prefs.setEndDownloadTime(-1);
			} else {
				prefs.setCloudMigrationDone(true);
			}
		}
	}

	/**
	 * Downloads from the last download time up to 23:59:59 today. On success it moves the download
	 * time to one hour ago and, on the first download, checks the cloud migration and sets an
	 * older-data window.
	 */
	public boolean getCloudDataToDBUntilNow(boolean downloadOldData) {

		boolean res = false;

		try {
			if (!userId.equals(prefs.getLoginEmail())) {
				userId = prefs.getLoginEmail();
				userToken = prefs.getLoginPassword();
			}
			deviceId = prefs.getPairedDeviceId();

			Calendar cal = Calendar.getInstance();

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			cal.clear();
			cal.set(year, month, day, 0, 0, 0);

			long end_time = cal.getTimeInMillis() + 24 * 3600 * 1000 - 1000; // minus 1 second

			long begin_time = prefs.getLastDownloadTime();
			String begin_time_ss = PacketCodec.getInstance().formatTime(
					begin_time);
			String end_time_ss = PacketCodec.getInstance().formatTime(end_time);
			// Each kind inside this call queries from its own saved download time rather than from
			// the first string passed.
			res = downloadFromCloudSaveTime(begin_time_ss, end_time_ss);

			FileLogger.getInstance().log(TAG,
					"[getCloudDataToDBUntilNow] downloadFromCloudAndSyncToDBWithSaveTime() return " + res);

			if (res) {

				// after get all data from cloud, save the download time
				long lastTime = Calendar.getInstance().getTimeInMillis() - 3600 * 1000;

				prefs.setLastDownloadTime(lastTime);

				long oneMonthAgoMillis = prefs.getOneMonthAgoMillis();
				// The first download is recognised when the saved start equals the one-month-ago
				// value, which is what checkNewCloudMigration stores.
				boolean downloadForFirstTime = (oneMonthAgoMillis == begin_time);

				// on the first download, check the cloud migration status
				if (downloadForFirstTime) {
					FileLogger.getInstance().log(TAG, "[getCloudDataToDBUntilNow] before checkNewCloudMigrationStatus()");

					checkNewCloudMigration();

					FileLogger.getInstance().log(TAG, "[getCloudDataToDBUntilNow] after checkNewCloudMigrationStatus()");
				}

				// Runs only when no window has been stored, which is marked by a negative start.
				// lastTime % ytime is the time since UTC midnight, and adding the raw offset and
				// subtracting gives local midnight. With offset 28,800,000 (UTC+8) and lastTime at
				// 02:00 UTC, tmp is 36,000,000, landing on 00:00 local. The window then spans 90
				// to 31 days before that midnight.
				if (downloadForFirstTime && prefs.getStartDownloadTime() < 0) {
					long ytime = 24 * 3600 * 1000;
					long offset = TimeZone.getDefault().getRawOffset();

					long tmp = lastTime % ytime + offset;
					lastTime = lastTime - tmp;

					long startTime = lastTime - 90 * ytime;
					long endTime = lastTime - 31 * ytime;

					prefs.setStartDownloadTime(startTime);
					prefs.setEndDownloadTime(endTime);
				}
			}

			FileLogger.getInstance().log(TAG,
					"[getCoudDataToDBUntilNow] END.");

		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.getInstance().log(TAG,
					"[getCloudDataToDBUntilNow] " + ex.toString());
		}
		return res;
	}

	// called by downloadCloudDataBetween()
	public boolean downloadFromCloudBeginTime(String begin_time_ss,
			String end_time_ss) {
		FileLogger.getInstance().log(TAG, "[downloadFromCloud...BeginTime] Begin.");
		String userId = prefs.getCustomId();
		String userToken = prefs.getAccountTicket();
		boolean res = true;
		int i = 0;

		i = maxRetries;
		// A non-null list is saved record by record and ends the retry loop. A null list or an
		// exception uses up an attempt.
		do {

			try {
				List<SleepHqRecord> data = NewCloudManager.instance()
						.getUserHqData(userId, userToken, deviceId,
								begin_time_ss, end_time_ss);

				if (data != null) {
					for (SleepHqRecord hq : data) {
						recordWriter.saveEvent(hq);
						prefs.setSyncProcessReport("[HQResponse]"
								+ hq.recordTime);

						if (interrupted) {
							interrupted = false;
							return false;
						}
					}
					res = true;
					break;
				} else {
					res = false;
				}

			} catch (Exception ex) {
				res = false;

				FileLogger.getInstance().log(TAG, "[HQResponse]" + ex.toString());

			}

			if (interrupted) {
				interrupted = false;
				return false;
			}
		} while (--i > 0);

		// now do sleep info
		if (!res) {
			return res;
		}

		i = maxRetries;
		do {

			try {
				List<SleepData> data = NewCloudManager.instance()
						.getUserSleepData(userId, userToken, deviceId,
								begin_time_ss, end_time_ss);
				if (data != null) {
					for (SleepData item : data) {
						recordWriter.saveSleepSession(item);
						prefs.setSyncProcessReport("[SleepResponse]"
								+ item.getStartTime());

						if (interrupted) {
							interrupted = false;
							return false;
						}
					}
					break;
				} else {
					res = false;
				}
			} catch (Exception ex) {
				res = false;
			}

			if (interrupted) {
				interrupted = false;
				return false;
			}
		} while (--i > 0);

		// now do real time steps

		if (!res) {
			return res;
		}

		List<ActivityData> data = null;
		i = maxRetries;
		// This loop and the ones after it repeat only while the list is still null.
		do {

			try {
				data = NewCloudManager.instance().getUserExerciseData(userId,
						userToken, deviceId, begin_time_ss, end_time_ss);

				if (data != null) {
					for (ActivityData item : data) {
						recordWriter.saveHeartRate(item);
						prefs.setSyncProcessReport("[ActivityResponse]"
								+ item.startTime);

						if (interrupted) {
							interrupted = false;
							return false;
						}
					}
				} else {
					res = false;
				}
			} catch (Exception ex) {
				Log.e(TAG, "[ActivityResponse]" + ex.toString());
				res = false;
			}

			if (interrupted) {
				interrupted = false;
				return false;
			}
		} while (data == null && --i > 0);

		// now do Daily information
		if (!res) {
			return res;
		}

		List<DailyInfo> hdata = null;
		i = maxRetries;
		do {

			try {
				hdata = NewCloudManager.instance().getUserDailyInfoData(userId,
						userToken, deviceId, begin_time_ss, end_time_ss);

				if (hdata != null) {
					for (DailyInfo hitem : hdata) {
						recordWriter.saveSteps(hitem);
						prefs.setSyncProcessReport("[DailyInfo]"
								+ hitem.startTime);

						if (interrupted) {
							interrupted = false;
							return false;
						}
					}
				} else {
					res = false;
				}
			} catch (Exception ex) {
				Log.e(TAG, "[DailyInfo]" + ex.toString());
				res = false;
			}
			if (interrupted) {
				interrupted = false;
				return false;
			}
		} while (hdata == null && --i > 0);

		// now do HRV information
		if (!res) {
			return res;
		}

		List<HrvReport> hrvdata = null;
		i = maxRetries;
		do {

			try {
				hrvdata = NewCloudManager.instance().getUserHRVData(userId,
						userToken, deviceId, begin_time_ss, end_time_ss);

				if (hrvdata != null) {
					for (HrvReport hrvItem : hrvdata) {
						recordWriter.saveActivity(hrvItem);
						prefs.setSyncProcessReport("[HRVInfo]"
								+ hrvItem.deviceId);

						if (interrupted) {
							interrupted = false;
							return false;
						}
					}
				} else {
					res = false;
				}
			} catch (Exception ex) {
				Log.e(TAG, "[HRVInfo]" + ex.toString());
				res = false;
			}
			if (interrupted) {
				interrupted = false;
				return false;
			}
		} while (hrvdata == null && --i > 0);

		if (!res) {
			return res;
		}

		//Download Gps data from cloud
if(MainActivity.getInstance() != null && MainActivity.getInstance().gpsEnabled == true)
{
	List<GpsPoint> gpsData = null;
	i = maxRetries;
	do {
		try {
			gpsData = NewCloudManager.instance().getUserGpsData(userId,
					userToken, deviceId, begin_time_ss, end_time_ss);

			Log.i("GPS",begin_time_ss+":"+end_time_ss);


			if (gpsData!=null)
			{
				Log.i("GPS",gpsData.toString());

				GpsCloudStore gpsEntries = new GpsCloudStore(context);

				int count = 0;

				for (GpsPoint gpsItem : gpsData) {

					count = count+1;

					gpsEntries.addPoint(gpsItem);

					// save the points in batches of 100
					if(count % 100 ==0) {
						gpsEntries.savePoint(null);
						gpsEntries = new GpsCloudStore(context);
					}

					Log.e("GPS",gpsItem.toString());
					// A time string shorter than ten characters throws here. The exception is
					// caught and counts as a failed attempt.
					prefs.setSyncProcessReport("[GpsInfo]"
							+ gpsItem.time.substring(0, 10));

					if (interrupted) {
						interrupted = false;
						return false;
					}
				}

				gpsEntries.savePoint(null);

			} else {
				res = false;
			}
		} catch (Exception ex) {
			Log.e(TAG, "[GpsInfo]" + ex.toString());
			res = false;
		}
		if (interrupted) {
			interrupted = false;
			return false;
		}
	} while (gpsData == null && --i > 0);
}



	FileLogger.getInstance().log(TAG, "[downloadFromCloud...BeginTime] End.");

		return res;
	} // downloadFromCloudBeginTime

	// called by getCloudDataToDBUntilNow()
	public boolean downloadFromCloudSaveTime(String begin_time_ss,
			String end_time_ss) {
		FileLogger.getInstance().log(TAG, "[downloadFromCloud...SaveTime] Begin.");
		if (interrupted) {
			interrupted = false;
			return false;
		}

		boolean res = false;
		int i = 0;

		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		cal.clear();
		cal.set(year, month, day, hour, minute, 0);

		// The current minute minus one minute becomes the new HQ, sleep and exercise download
		// time; at 10:37:45 it is 10:36:00.
		long lastTime = cal.getTimeInMillis() - 60 * 1000;

		String userId = prefs.getCustomId();
		String userToken = prefs.getAccountTicket();

		// download HQ
		res = true;
		i = maxRetries;
		prefs.setSyncProcessReport("[HQResponse]");

		do {

			try {
				long userDefaultTime = prefs.getLastDownloadHqTime();
				String userDefaultString = PacketCodec.getInstance()
						.formatTime(userDefaultTime);

				List<SleepHqRecord> data = NewCloudManager.instance()
						.getUserHqData(userId, userToken, deviceId,
								userDefaultString, end_time_ss);

				if (data != null) {
					for (SleepHqRecord s : data) {
						recordWriter.saveEvent(s);
						prefs.setSyncProcessReport("[HQResponse]"
								+ s.recordTime);

						if (interrupted) {
							interrupted = false;
							return false;
						}
					}

					prefs.setLastDownloadHqTime(lastTime);
					res = true;
					break;
				}
				res = false;
			} catch (Exception ex) {
				res = false;
			}
		} while (--i > 0);

		if (interrupted) {
			interrupted = false;
			return false;
		}
		// sleep
		i = maxRetries;
		prefs.setSyncProcessReport("[SleepResponse]");
		do {

			try {
				// start half a day before the last sleep download time
				long userDefaultTime = prefs.getLastDownloadSleepTime();
				// The query reaches back 43,200 seconds, 12 hours, before the saved sleep time.
				userDefaultTime = userDefaultTime - 43200 * 1000;
				String userDefaultString = PacketCodec.getInstance()
						.formatTime(userDefaultTime);

				List<SleepData> data = NewCloudManager.instance()
						.getUserSleepData(userId, userToken, deviceId,
								userDefaultString, end_time_ss);

				if (data != null) {
					for (SleepData item : data) {
						recordWriter.saveSleepSession(item);
						prefs.setSyncProcessReport("[SleepResponse]"
								+ item.getStartTime());

						if (interrupted) {
							interrupted = false;
							return false;
						}
					}
					prefs.setLastDownloadSleepTime(lastTime);

					break;
				}
			} catch (Exception ex) {
				res = false;
			}
		} while (--i > 0);

		if (interrupted) {
			interrupted = false;
			return false;
		}
		// now do real time steps
		List<ActivityData> data = null;
		i = maxRetries;
		prefs.setSyncProcessReport("[ActivityResponse]");
		do {

			try {
				// get latest by last download time
				long userDefaultTime = prefs.getLastDownloadExerciseTime();
				String userDefaultString = PacketCodec.getInstance()
						.formatTime(userDefaultTime);

				data = NewCloudManager.instance().getUserExerciseData(userId,
						userToken, deviceId, userDefaultString, end_time_ss);

				if (data != null) {
					for (ActivityData item : data) {
						recordWriter.saveHeartRate(item);
						prefs.setSyncProcessReport("[ActivityResponse]"
								+ item.startTime);

						if (interrupted) {
							interrupted = false;
							return false;
						}
					}
					prefs.setLastDownloadExerciseTime(lastTime);
					break;
				}
			} catch (Exception ex) {
				res = false;
			}
		} while (--i > 0);

		if (interrupted) {
			interrupted = false;
			return false;
		}
		// now do HRV information
		List<HrvReport> hrvdata = null;
		i = maxRetries;
		prefs.setSyncProcessReport("[HRVInfo]");
		do {

			try {
				cal.clear();
				cal.set(year, month, day, 0, 0, 0);
				// Today's midnight minus one second, 23:59:59 yesterday. Saving it as the HRV
				// start means today's HRV is fetched again on every run.
				long hrvLateTime = cal.getTimeInMillis() - 1000;

				long hrvBeginTime = prefs.getHrvBeginningTime();
				String hrvBeginString = PacketCodec.getInstance().formatTime(
						hrvBeginTime);

				hrvdata = NewCloudManager.instance().getUserHRVData(userId,
						userToken, deviceId, hrvBeginString, end_time_ss);

				if (hrvdata != null) {
					for (HrvReport hrvItem : hrvdata) {
						recordWriter.saveActivity(hrvItem);
						prefs.setSyncProcessReport("[HRVInfo]"
								+ hrvItem.deviceId);

						if (interrupted) {
							interrupted = false;
							return false;
						}
					}

					// last midnight time
					prefs.setHrvBeginningTime(hrvLateTime);
					break;
				}
			} catch (Exception ex) {
				res = false;
			}
		} while (--i > 0);

		if (interrupted) {
			interrupted = false;
			return false;
		}
		// now do daily information
		List<DailyInfo> hdata = null;
		i = maxRetries;
		prefs.setSyncProcessReport("[DailyInfo]");
		do {

			try {
				cal.clear();
				cal.set(year, month, day, 0, 0, 0);
				long hLateTime = cal.getTimeInMillis() - 1000;

				long hBeginTime = prefs.getLastDownloadInfoTime();
				// Starts one second before the saved time, which is itself 23:59:59 of the
				// previous day after a success.
				hBeginTime = hBeginTime - 1 * 1000;
				String hBeginString = PacketCodec.getInstance().formatTime(
						hBeginTime);

				hdata = NewCloudManager.instance().getUserDailyInfoData(userId,
						userToken, deviceId, hBeginString, end_time_ss);

				if (hdata != null) {
					for (DailyInfo hitem : hdata) {
						recordWriter.saveSteps(hitem);
						prefs.setSyncProcessReport("[DailyInfo]"
								+ hitem.startTime);
						if (interrupted) {
							interrupted = false;
							return false;
						}
					}

					// last midnight time save point
					prefs.setLastDownloadInfoTime(hLateTime);
					break;
				}
			} catch (Exception ex) {
				res = false;
			}
		} while (--i > 0);

		if (interrupted) {
			interrupted = false;
			return false;
		}


		if(MainActivity.getInstance() != null && MainActivity.getInstance().gpsEnabled==true) {

			//Gps information
			prefs.setSyncProcessReport("[GpsInfo]");

			Log.i("GpsDebug","Do Download GpsData");

			List<GpsPoint> pdata = null;
			i = maxRetries;
			do {

				try {
					cal.clear();
					cal.set(year, month, day, hour, minute, 0);
					// Unlike the other kinds, the GPS download time is the current minute without
					// subtracting a minute.
					long PLateTime = cal.getTimeInMillis();

					long PBeginLongTime = prefs.getLastDownloadGpsTime();
					String PBeginTime = PacketCodec.getInstance().formatTime(
							PBeginLongTime);

					Log.i("GPS", PBeginTime + ":" + end_time_ss);

					pdata = NewCloudManager.instance().getUserGpsData(userId,
							userToken, deviceId, PBeginTime, end_time_ss);

					if (pdata != null) {
						Log.i("GPS", "GpsResponse is not null");

						GpsCloudStore gpsEntries = new GpsCloudStore(context);

						int count = 0;

						for (GpsPoint pitem : pdata) {

							count = count+1;

							gpsEntries.addPoint(pitem);

							// save the points in batches of 100
							if(count % 100 ==0) {
								gpsEntries.savePoint(null);
								gpsEntries = new GpsCloudStore(context);
							}

							Log.e("GPS",pitem.toString());

							prefs.setSyncProcessReport("[GpsInfo]"
									+ pitem.time.substring(0, 10));

							if (interrupted) {
								Log.e(TAG, "[downloadFromCloud...SaveTime] taskInterrupt in while-loop.");
								interrupted = false;
								return false;
							}
						}

						gpsEntries.savePoint(null);

						prefs.setLastDownloadGpsTime(PLateTime);

						break;
					}
				} catch (Exception ex) {
					Log.e(TAG, "[downloadFromCloud...SaveTime] Ex: "+ex.toString());
					FileLogger.getInstance().log(TAG, "[downloadFromCloud...SaveTime] Ex: "+ex.toString());
					res = false;
				}
			} while (--i > 0);

			if (interrupted) {
				Log.e(TAG, "[downloadFromCloud...SaveTime] taskInterrupt after while-loop.");
				interrupted = false;
				return false;
			}

		}


		FileLogger.getInstance().log(TAG, "download from Cloud Over...");
		FileLogger.getInstance().log(TAG, "[downloadFromCloud...SaveTime] End.");
		return res;
	}

	/**
	 * Uses the app's external files folder under the MEDIA_MOUNTED name when external storage is
	 * mounted, and the internal cache folder otherwise.
	 */
	private String getStoragePath(Context context) {
		String mPathAbsolute;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = context.getExternalFilesDir(Environment.MEDIA_MOUNTED);
			mPathAbsolute = file.getAbsolutePath();
		} else {
			File cacheDir = context.getCacheDir();
			mPathAbsolute = cacheDir.getAbsolutePath();
		}
		return mPathAbsolute;
	}

	/**
	 * Reads with the platform default charset and ends every line with "\n", so "a\r\nb" becomes
	 * "a\nb\n". An IOException is rethrown unchecked, which the caller's catch turns into false.
	 */
	private String readEntityToString(HttpEntity entity) {
		InputStream in = null;
		StringBuilder resultString = new StringBuilder();
		try {
			in = entity.getContent();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));

			String line = "";
			while ((line = reader.readLine()) != null) {
				resultString.append(line + "\n");
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return resultString.toString();
	}
}
