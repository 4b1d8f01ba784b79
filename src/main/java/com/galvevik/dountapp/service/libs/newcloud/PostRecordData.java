/*
 * Fetches a user's health records from a remote API and parses the JSON replies into lists of
 * model objects, and uploads prepared data items through the same API. Each fetch method builds an
 * ApiRequestTask, runs it on a fresh single-thread executor, waits on get() for the response
 * string, then reads the response's "records" array into sleep, activity, HQ, daily, HRV or GPS
 * objects. The executor is kept in one shared field that each call creates at its start and shuts
 * down and clears in its finally block, so calls on one instance must not overlap. On failure a
 * method returns null, or false for uploads; the exception is that the HQ and GPS fetches return
 * an empty list when a non-FAILED response is not valid JSON.
 */
package com.galvevik.dountapp.service.libs.newcloud;

import android.util.Log;

import com.a.b.ActivityBpmSample;
import com.a.b.ActivityData;
import com.a.b.ActivityStateRecord;
import com.a.b.DailyInfo;
import com.a.b.GpsPoint;
import com.a.b.HrvReport;
import com.a.b.SleepBpmSample;
import com.a.b.SleepData;
import com.a.b.SleepHqRecord;
import com.a.b.SleepStateRecord;
import com.healthsync.api.client.ApiRequestTask;
import com.healthsync.api.client.TaskCallback;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the task's callback, but results are taken from the blocking get() call, not
 * from taskFinish.
 */
public class PostRecordData implements TaskCallback<String> {
    /**
     * The runtime class name serves as the log tag for every log call that passes TAG.
     */
    private final String TAG = getClass().getName();

    /**
     * Holds only the executor of the call in progress; it is null between calls, and each public
     * method replaces it when it starts.
     */
    private ExecutorService mExecutorService = null;

    /**
     * Left empty because every caller reads the task's result through get(), so nothing has to
     * happen when the task finishes.
     */
    @Override
    public void taskFinish(String result) {

    }

    /**
     * Returns null if the status reports FAILED or if an exception is thrown before the list
     * exists; it returns an empty list when "records" is empty. If parsing fails partway through,
     * the records already parsed are returned.
     */
    public List<SleepData> getSleepData(final String user_id, final String start_time, final String end_time, final String what_timezone, final String output_timezone) {
        List<SleepData> sleepDataList = null;
        String record_type = "SLEEP";
        SleepData sleepData = null;
        String Status, LastError;
        try {
            // A new executor on every call, so each request runs on its own thread and the finally
            // block can shut it down without touching any other call's executor.
            mExecutorService = Executors.newSingleThreadExecutor();

            ApiRequestTask apiRequestTask = new ApiRequestTask();
            apiRequestTask.devid = "YOUR_DEV_ID";
            apiRequestTask.devkey = "YOUR_DEV_KEY";
            // Gives the task this object as its callback; taskFinish ignores the result and the
            // value comes back through get().
            apiRequestTask.readFromServer = this;

            final String com = "getData";
            final String para4 = "";

            // The eight strings are positional: command, record type, user, the two time zones,
            // the two times, then an empty trailing value. The time zones come before the times
            // here, unlike the parameter order of this method, so the order must stay as written.
            String input = apiRequestTask.executeOnExecutor(mExecutorService, com, record_type, user_id, what_timezone, output_timezone, start_time, end_time, para4).get();
            // Only the status field is tested, so record text containing FAILED does not take
            // this branch. On failure the result stays null.
            if (new JSONObject(input).optString("status").contains("FAILED")) {
                JSONObject jsonObj = new JSONObject(input);
                Status = jsonObj.optString("status");
                LastError = jsonObj.optString("reason");
                // Only the reason is logged, and the method then falls through to return null.
                Log.d(TAG, "getData lastError: " + LastError);
            } else {
                JSONObject jsonObjects = new JSONObject(input);
                // getJSONArray throws when "records" is absent, so that response goes to the catch
                // block and the result stays null.
                JSONArray jsonArray = jsonObjects.getJSONArray("records");
                int arraySize = jsonArray.length();
                // The list is created before the loop. A later exception therefore still returns
                // the records already added, while a response without "records" returns null.
                sleepDataList = new LinkedList<SleepData>();
                if (arraySize > 0) {
                    for (int j = 0; j < arraySize; j++) {
                        sleepData = new SleepData();
                        LinkedList<SleepStateRecord> states = new LinkedList<>();
                        LinkedList<SleepBpmSample> bpms = new LinkedList<>();
                        // Each element is turned into text and parsed again, so an element that is
                        // not a JSON object throws and stops the loop.
                        JSONObject jsonObj = new JSONObject(jsonArray.get(j).toString());
                        // The opt getters give "" for a missing string and 0 for a missing number,
                        // so a record with absent fields is still added with those defaults.
                        sleepData.setBrand(jsonObj.optString("brand"));
                        sleepData.setModel(jsonObj.optString("model"));
                        sleepData.setStartTime(jsonObj.optString("start_time"));
                        sleepData.setDeviceId(jsonObj.optString("device_id"));
                        sleepData.setWebstorageId(jsonObj.optString("asusaccount"));
                        sleepData.setUserIdOnDevice(jsonObj.optString("user_id_on_device"));
                        sleepData.setTotalTime(jsonObj.optInt("total_time"));
                        sleepData.setLightSleepTime(jsonObj.optInt("light_sleep_time"));
                        sleepData.setDeepSleepTime(jsonObj.optInt("deep_sleep_time"));
                        sleepData.setSoberTime(jsonObj.optInt("sober_time"));
                        sleepData.setWakeUpCount(jsonObj.optInt("wake_up_count"));
                        sleepData.setTossCount(jsonObj.optInt("toss_count"));

                        JSONArray subArray = jsonObj.optJSONArray("bpms");
                        if (subArray != null) {
                            for (int n = 0; n < subArray.length(); n++) {
                                // Each sample needs both "time" and "hr". A missing one throws
                                // from getString or getInt, which abandons this record and every
                                // record after it.
                                SleepBpmSample sleepBpmSample = new SleepBpmSample(subArray.getJSONObject(n).getString("time"), subArray.getJSONObject(n).getInt("hr"));
                                bpms.add(sleepBpmSample);
                            }
                        }
                        sleepData.setBpms(bpms);

                        // The inner per-record state list uses the key "records", the same key as
                        // the outer array, but it is read from the record object.
                        JSONArray stateArray = jsonObj.optJSONArray("records");
                        if (stateArray != null) {
                            for (int n = 0; n < stateArray.length(); n++) {
                                SleepStateRecord sleepStateRecord = new SleepStateRecord(stateArray.getJSONObject(n).getString("time"), stateArray.getJSONObject(n).getInt("period"), stateArray.getJSONObject(n).getInt("state"));
                                states.add(sleepStateRecord);
                            }
                        }
                        sleepData.setStates(states);

                        sleepDataList.add(sleepData);

                    }
                }
            }
        } catch (Exception e) {
            // Every parse or request exception ends up here; the method still returns whatever the
            // list holds at this point.
            Log.e(TAG, e.getMessage());
        } finally {
            // Runs on every path, including the early failure branch, so the executor thread is
            // always asked to stop.
            mExecutorService.shutdown();
            try {
                // Waits up to one second for the thread to end. The field is cleared only if that
                // wait is not interrupted.
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                mExecutorService = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // null on failure, an empty list for no records, or all records parsed before any error.
        return sleepDataList;
    }

    /**
     * Follows the same request and parse flow as getSleepData, but writes the fields of
     * ActivityData directly and includes steps, calories, effective time and distance.
     */
    public List<ActivityData> getActivityData(String user_id, String start_time, String end_time, String what_timezone, String output_timezone) {
        List<ActivityData> activityDataList = null;
        String record_type = "ACTIVITY";
        ActivityData activityData = null;
        String Status, LastError;
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            ApiRequestTask apiRequestTask = new ApiRequestTask();
            apiRequestTask.devid = "YOUR_DEV_ID";
            apiRequestTask.devkey = "YOUR_DEV_KEY";
            apiRequestTask.readFromServer = this;

            final String com = "getData";
            final String para4 = "";
            String input = apiRequestTask.executeOnExecutor(mExecutorService, com, record_type, user_id, what_timezone, output_timezone, start_time, end_time, para4).get();
            // The whole response text is searched, so FAILED anywhere in it, including inside
            // record values, selects the failure branch and returns null.
            if (input.contains("FAILED")) {
                JSONObject jsonObj = new JSONObject(input);
                Status = jsonObj.optString("status");
                LastError = jsonObj.optString("reason");
                Log.d(TAG, "getData lastError: " + LastError);
            } else {
                JSONObject jsonObjects = new JSONObject(input);
                JSONArray jsonArray = jsonObjects.getJSONArray("records");
                int arraySize = jsonArray.length();
                activityDataList = new LinkedList<ActivityData>();
                if (arraySize > 0) {
                    for (int j = 0; j < arraySize; j++) {
                        activityData = new ActivityData();
                        LinkedList<ActivityBpmSample> bpms = new LinkedList<ActivityBpmSample>();
                        LinkedList<ActivityStateRecord> states = new LinkedList<ActivityStateRecord>();
                        JSONObject jsonObj = new JSONObject(jsonArray.get(j).toString());
                        activityData.brand = jsonObj.optString("brand");
                        activityData.model = jsonObj.optString("model");
                        activityData.startTime = jsonObj.optString("start_time");
                        activityData.deviceId = jsonObj.optString("device_id");
                        activityData.webstorageId = jsonObj.optString("asusaccount");
                        activityData.userIdOnDevice = jsonObj.optString("user_id_on_device");
                        activityData.totalTime = jsonObj.optInt("total_time");
                        activityData.steps = jsonObj.optInt("steps");
                        // optDouble returns NaN for a missing key, so a record without "calories"
                        // stores NaN cast to float, not 0.
                        activityData.calories = (float) jsonObj.optDouble("calories");
                        activityData.effectiveTime = jsonObj.optInt("effective_time");
                        activityData.totalActivityTime = jsonObj.optInt("total_activity_time");
                        // distance is assigned only when the key is present and not JSON null;
                        // otherwise it keeps whatever value a new ActivityData starts with.
                        if (!jsonObj.isNull("distance"))
                            activityData.distance = (float) jsonObj.optDouble("distance");
                        JSONArray subArray = jsonObj.optJSONArray("bpms");
                        if (subArray != null) {
                            for (int n = 0; n < subArray.length(); n++) {
                                // Each heart-rate sample needs "time" and "hr"; a missing key
                                // throws and ends parsing with the records gathered so far.
                                ActivityBpmSample sleepBpmSample = new ActivityBpmSample();
                                sleepBpmSample.time = subArray.getJSONObject(n).getString("time");
                                sleepBpmSample.heartRate = subArray.getJSONObject(n).getInt("hr");
                                bpms.add(sleepBpmSample);
                            }
                        }
                        activityData.bpms = bpms;
                        JSONArray stateArray = jsonObj.optJSONArray("records");
                        if (stateArray != null) {
                            for (int n = 0; n < stateArray.length(); n++) {
                                ActivityStateRecord activityStateRecord = new ActivityStateRecord();
                                activityStateRecord.time = stateArray.getJSONObject(n).getString("time");
                                activityStateRecord.period = stateArray.getJSONObject(n).getInt("period");
                                activityStateRecord.state = stateArray.getJSONObject(n).getInt("state");
                                states.add(activityStateRecord);
                            }
                        }
                        // The per-record state entries are stored in records; each needs "time",
                        // "period" and "state".
                        activityData.records = states;
                        activityDataList.add(activityData);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                mExecutorService = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return activityDataList;
    }

    /**
     * A FAILED response leaves the result null without logging a reason.
     */
    public List<SleepHqRecord> getHqData(String user_id, String start_time, String end_time, String what_timezone, String output_timezone) {
        // The list is created before the response is parsed, so a non-FAILED reply that is not
        // valid JSON, or has no "records", returns an empty list instead of null.
        List<SleepHqRecord> sleepHqRecordList = null;
        String record_type = "HQ";
        SleepHqRecord sleepHqRecord = null;
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            ApiRequestTask apiRequestTask = new ApiRequestTask();
            apiRequestTask.devid = "YOUR_DEV_ID";
            apiRequestTask.devkey = "YOUR_DEV_KEY";
            apiRequestTask.readFromServer = this;

            final String com = "getData";
            final String para4 = "";
            String input = apiRequestTask.executeOnExecutor(mExecutorService, com, record_type, user_id, what_timezone, output_timezone, start_time, end_time, para4).get();
            // Any occurrence of FAILED in the reply text skips parsing, and the result stays null.
            if (!input.contains("FAILED")) {
                sleepHqRecordList = new LinkedList<SleepHqRecord>();
                JSONObject jsonObjects = new JSONObject(input);
                JSONArray jsonArray = jsonObjects.getJSONArray("records");
                int arraySize = jsonArray.length();
                if (arraySize > 0) {
                    for (int j = 0; j < arraySize; j++) {
                        sleepHqRecord = new SleepHqRecord();
                        JSONObject jsonObj = new JSONObject(jsonArray.get(j).toString());
                        sleepHqRecord.brand = jsonObj.optString("brand");
                        sleepHqRecord.model = jsonObj.optString("model");
                        sleepHqRecord.recordTime = jsonObj.optString("record_time");
                        sleepHqRecord.deviceId = jsonObj.optString("device_id");
                        sleepHqRecord.webstorageId = jsonObj.optString("asusaccount");
                        sleepHqRecord.userIdOnDevice = jsonObj.optString("user_id_on_device");
                        sleepHqRecord.hqValue = jsonObj.optInt("hq_value");
                        sleepHqRecordList.add(sleepHqRecord);
                    }
                }
            }
        } catch (Exception e) {
            // Failures here are logged at debug level instead of error level.
            Log.d(TAG, e.getMessage());
        } finally {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                mExecutorService = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return sleepHqRecordList;
    }

    /**
     * Each record becomes a DailyInfo holding per-slot step and calorie values and a 24-by-4
     * heart-rate grid, one row per hour and one column per quarter hour.
     */
    public List<DailyInfo> getDailyInfoData(String user_id, String start_time, String end_time, String what_timezone, String output_timezone) {
        List<DailyInfo> dailyInfoList = null;
        String record_type = "DAILYINFO";
        DailyInfo dailyInfo = null;
        String Status, LastError;
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            ApiRequestTask apiRequestTask = new ApiRequestTask();
            apiRequestTask.devid = "YOUR_DEV_ID";
            apiRequestTask.devkey = "YOUR_DEV_KEY";
            apiRequestTask.readFromServer = this;

            final String com = "getData";
            final String para4 = "";
            String input = apiRequestTask.executeOnExecutor(mExecutorService, com, record_type, user_id, what_timezone, output_timezone, start_time, end_time, para4).get();
            if (input.contains("FAILED")) {
                JSONObject jsonObj = new JSONObject(input);
                Status = jsonObj.optString("status");
                LastError = jsonObj.optString("reason");
                Log.d(TAG, "getData lastError: " + LastError);
            } else {
                JSONObject jsonObjects = new JSONObject(input);
                JSONArray jsonArray = jsonObjects.getJSONArray("records");
                int arraySize = jsonArray.length();
                dailyInfoList = new LinkedList<DailyInfo>();
                if (arraySize > 0) {
                    for (int j = 0; j < arraySize; j++) {
                        dailyInfo = new DailyInfo();
                        JSONObject jsonObj = new JSONObject(jsonArray.get(j).toString());
                        dailyInfo.brand = jsonObj.optString("brand");
                        dailyInfo.model = jsonObj.optString("model");
                        dailyInfo.startTime = jsonObj.optString("start_time");
                        dailyInfo.deviceId = jsonObj.optString("device_id");
                        dailyInfo.webstorageId = jsonObj.optString("asusaccount");
                        dailyInfo.userIdOnDevice = jsonObj.optString("user_id_on_device");
                        // Each of the three arrays is optional; a missing one leaves the matching
                        // field of DailyInfo untouched, except the heart-rate grid, which is
                        // always replaced.
                        JSONArray stepsArray = jsonObj.optJSONArray("steps");
                        JSONArray calorieArray = jsonObj.optJSONArray("calories");
                        JSONArray bpmsArray = jsonObj.optJSONArray("bpms");
                        if (stepsArray != null) {
                            // The value arrays take the reply's length, so their size is whatever
                            // the server sends and is not fixed to 24 or 96 slots.
                            double[] steps = new double[stepsArray.length()];
                            for (int i = 0; i < stepsArray.length(); i++) {
                                JSONObject box = stepsArray.getJSONObject(i);
                                steps[i] = box.getDouble("steps");
                            }
                            dailyInfo.stepsValues = steps;
                        }
                        if (calorieArray != null) {
                            double[] calories = new double[calorieArray.length()];
                            for (int i = 0; i < calorieArray.length(); i++) {
                                JSONObject box = calorieArray.getJSONObject(i);
                                calories[i] = box.getDouble("calories");
                            }
                            dailyInfo.caloriesValues = calories;
                        }

                        // Without a bpms array the heart rates stay 0, which saving skips.
                        dailyInfo.bpmValues = new double[24][4];
                        if (bpmsArray != null) {
                            // Equal timestamps on the first two entries mean one value per hour
                            boolean isReverse = false;
                            // A single entry cannot be compared with another, so with fewer than
                            // two entries the minute-based layout is used.
                            if (bpmsArray.length() > 1) {
                                JSONObject date1 = bpmsArray.getJSONObject(0);
                                JSONObject date2 = bpmsArray.getJSONObject(1);
                                if (date1.getString("time").equals(date2.getString("time"))) {
                                    isReverse = true;
                                }
                            }

                            // A new grid is filled, so hour and quarter slots that no entry covers
                            // stay 0.
                            double bpms[][] = new double[24][4];
                            if (isReverse) {
                                // The entry index is the hour row and each value is copied into
                                // all four quarters, so the reply may hold at most 24 entries; a
                                // 25th throws and ends parsing with the records added so far.
                                for (int i = 0; i < bpmsArray.length(); i++) {
                                    JSONObject box = bpmsArray.getJSONObject(i);
                                    for (int rows = 0; rows < 4; rows++) {
                                        bpms[i][rows] = box.getDouble("hr");
                                    }
                                }
                            } else {
                                // The column comes from the minute, as described below.
                                // Entries with an empty time are skipped.
                                int index = 0;
                                for (int i = 0; i < bpmsArray.length(); i++) {
                                    JSONObject box = bpmsArray.getJSONObject(i);
                                    // getString throws when "time" is missing, so each entry needs
                                    // the key even when its value is empty.
                                    String time = box.getString("time");
                                    if (time.equals(""))
                                        continue;

                                    // transString2Date returns null for text that does not match
                                    // the pattern, and the get on the next line then throws, which
                                    // ends the daily parse.
                                    Calendar recordTime = transString2Date(time);
                                    // A minute outside 0, 15, 30 and 45 goes to the quarter that
                                    // contains it. For example, 10:20 writes bpms[10][1].
                                    switch (recordTime.get(Calendar.MINUTE)) {
                                        case 0:
                                            index = 0;
                                            break;
                                        case 15:
                                            index = 1;
                                            break;
                                        case 30:
                                            index = 2;
                                            break;
                                        case 45:
                                            index = 3;
                                            break;
                                        default:
                                            // Each explicit case above equals minute / 15, so the
                                            // column is always minute / 15, which ranges from 0 to
                                            // 3; for example, 23:59 goes to column 3 of row 23.
                                            index = recordTime.get(Calendar.MINUTE) / 15;
                                            break;
                                    }
                                    // Rows follow HOUR_OF_DAY, 0 to 23. Two entries in the same
                                    // quarter overwrite each other, and the later one wins.
                                    bpms[recordTime.get(Calendar.HOUR_OF_DAY)][index] = box.getDouble("hr");
                                }
                            }
                            // The filled grid replaces the all-zero default set earlier.
                            dailyInfo.bpmValues = bpms;
                        }
                        // A record is added whether or not it has a bpms array.
                        dailyInfoList.add(dailyInfo);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                mExecutorService = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return dailyInfoList;
    }

    /**
     * Reads HRV reports, each holding three value series (scores, rmssd, sdnn) with their own time
     * strings. A report is added to the list only when all three series are present.
     */
    public List<HrvReport> getHRVData(String user_id, String start_time, String end_time, String what_timezone, String output_timezone) {
        List<HrvReport> hrvReportList = null;
        String record_type = "HRV";
        HrvReport hrvReport = null;
        String Status, LastError;
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            ApiRequestTask apiRequestTask = new ApiRequestTask();
            apiRequestTask.devid = "YOUR_DEV_ID";
            apiRequestTask.devkey = "YOUR_DEV_KEY";
            apiRequestTask.readFromServer = this;

            final String com = "getData";
            final String para4 = "";
            String input = apiRequestTask.executeOnExecutor(mExecutorService, com, record_type, user_id, what_timezone, output_timezone, start_time, end_time, para4).get();
            if (input.contains("FAILED")) {
                JSONObject jsonObj = new JSONObject(input);
                Status = jsonObj.optString("status");
                LastError = jsonObj.optString("reason");
                Log.d(TAG, "getData lastError: " + LastError);
            } else {
                JSONObject jsonObjects = new JSONObject(input);
                JSONArray jsonArray = jsonObjects.getJSONArray("records");
                int arraySize = jsonArray.length();
                hrvReportList = new LinkedList<HrvReport>();
                if (arraySize > 0) {
                    for (int j = 0; j < arraySize; j++) {
                        hrvReport = new HrvReport();
                        JSONObject jsonObj = new JSONObject(jsonArray.get(j).toString());
                        // These keys are read as written, including the case of "CusID", and
                        // default to "" when absent.
                        hrvReport.cusId = jsonObj.optString("CusID");
                        hrvReport.deviceId = jsonObj.optString("device_id");
                        hrvReport.startTime = jsonObj.optString("start_time");

                        JSONArray hrvArray = jsonObj.optJSONArray("HRV");
                        if (hrvArray != null) {
                            // Only the first element of the "HRV" array is read; an empty array
                            // throws on get(0), which ends parsing with the reports gathered so
                            // far.
                            JSONObject hrvObj = new JSONObject(hrvArray.get(0).toString());
                            JSONArray scoresArray = hrvObj.optJSONArray("scores");
                            JSONArray rmssdArray = hrvObj.optJSONArray("rmssd");
                            JSONArray sdnnArray = hrvObj.optJSONArray("sdnn");
                            // If any of the three series is missing, the report is silently left
                            // out, so the list can hold fewer reports than the reply has records.
                            if (scoresArray != null && rmssdArray != null && sdnnArray != null) {
                                double[] scores = new double[scoresArray.length()];
                                double[] rmssd = new double[rmssdArray.length()];
                                double[] sdnn = new double[sdnnArray.length()];
                                String[] scoresTime = new String[scoresArray.length()];
                                String[] rmssdTime = new String[rmssdArray.length()];
                                String[] sdnnTime = new String[sdnnArray.length()];
                                // Each series has its own time points (the upload skips a
                                // series' empty slots), so each is read over its own length.
                                for (int i = 0; i < scoresArray.length(); i++) {
                                    JSONObject scoresObj = scoresArray.getJSONObject(i);
                                    // Each entry needs its value key and "time"; a missing key
                                    // throws and stops the whole parse.
                                    scores[i] = scoresObj.getDouble("score");
                                    scoresTime[i] = scoresObj.getString("time");
                                }
                                for (int i = 0; i < rmssdArray.length(); i++) {
                                    JSONObject rmssdObj = rmssdArray.getJSONObject(i);
                                    rmssd[i] = rmssdObj.getDouble("rmssd");
                                    rmssdTime[i] = rmssdObj.getString("time");
                                }
                                for (int i = 0; i < sdnnArray.length(); i++) {
                                    JSONObject sdnnObj = sdnnArray.getJSONObject(i);
                                    sdnn[i] = sdnnObj.getDouble("sdnn");
                                    sdnnTime[i] = sdnnObj.getString("time");
                                }
                                hrvReport.scores = scores;
                                hrvReport.rmssd = rmssd;
                                hrvReport.sdnn = sdnn;
                                hrvReport.scoresTimePoints = scoresTime;
                                hrvReport.rmssdTimePoints = rmssdTime;
                                hrvReport.sdnnTimePoints = sdnnTime;
                                // The report is added inside the series check, so only complete
                                // reports reach the list.
                                hrvReportList.add(hrvReport);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                mExecutorService = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return hrvReportList;
    }

    /**
     * Flattens the "GPS" arrays of all returned records into one list of points whose values are
     * all kept as strings.
     */
    public List<GpsPoint> getGpsData(String user_id, String start_time, String end_time, String what_timezone, String output_timezone) {
        List<GpsPoint> gpsPoints = null;
        String record_type = "GPS";
        try {
            mExecutorService = Executors.newSingleThreadExecutor();

            ApiRequestTask apiRequestTask = new ApiRequestTask();
            apiRequestTask.devid = "YOUR_DEV_ID";
            apiRequestTask.devkey = "YOUR_DEV_KEY";
            apiRequestTask.readFromServer = this;

            final String com = "getData";
            final String para4 = "";
            String input = apiRequestTask.executeOnExecutor(mExecutorService, com, record_type, user_id, what_timezone, output_timezone, start_time, end_time, para4).get();
            if (!input.contains("FAILED")) {
                // As with the HQ fetch, the list exists before parsing, so an unparsable
                // non-FAILED reply returns an empty list.
                gpsPoints = new LinkedList<GpsPoint>();
                JSONObject jsonObjects = new JSONObject(input);
                JSONArray jsonArray = jsonObjects.getJSONArray("records");
                int arraySize = jsonArray.length();
                if (arraySize > 0) {
                    for (int j = 0; j < arraySize; j++) {
                        JSONObject jsonObj = new JSONObject(jsonArray.get(j).toString());
                        // This inner try limits a failure to one record. That record's remaining
                        // points are skipped, but points already added from it stay, and the next
                        // record is still read.
                        try {
                            JSONArray gpsArray = jsonObj.optJSONArray("GPS");
                            // optJSONArray returns null for a record without "GPS", and toString
                            // then throws inside the inner try, so such a record adds nothing.
                            Log.e("GPS", gpsArray.toString());
                            for (int i = 0; i < gpsArray.length(); i++) {
                                GpsPoint gpsPoint = new GpsPoint();
                                JSONObject gpsObj = new JSONObject(gpsArray.get(i).toString());
                                Log.e("GPS", gpsObj.toString());
                                // Every value is kept as a string, "" when absent, and the keys
                                // must match the reply's spelling exactly as written here.
                                gpsPoint.latitude = gpsObj.optString("Latitude_value");
                                gpsPoint.longitude = gpsObj.optString("Longtitude_value");
                                gpsPoint.distance = gpsObj.optString("Distance");
                                gpsPoint.time = gpsObj.optString("time");
                                gpsPoint.speed = gpsObj.optString("Speed");
                                gpsPoint.altitude = gpsObj.optString("Altitude");
                                // Points from all records go into one list in reply order, with no
                                // marker of which record each came from.
                                gpsPoints.add(gpsPoint);
                            }

                        } catch (Exception e) {
                            Log.e("GPS", e.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                mExecutorService = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return gpsPoints;
    }

    /**
     * Sends each item of dataList as its own request, one after another, and returns true only if
     * none of the replies contains FAILED and nothing throws.
     */
    public boolean setData(String type, ArrayList<String> dataList, String token) {

        try {
            // One executor serves every item in the loop, and each request finishes through get()
            // before the next one starts.
            mExecutorService = Executors.newSingleThreadExecutor();
            String Status, LastError;

            // An empty dataList sends nothing and returns true.
            for (String data : dataList) {
                ApiRequestTask apiRequestTask = new ApiRequestTask();
                apiRequestTask.devid = "YOUR_DEV_ID";
                apiRequestTask.devkey = "YOUR_DEV_KEY";
                apiRequestTask.readFromServer = this;
                final String com = "sendData";

                String input = null;
                Log.i(type, data);
                // Four positional strings: the command, the data type, the item itself, and the
                // token with a "Bearer " prefix added here, so the token must be passed without
                // that prefix.
                input = apiRequestTask.executeOnExecutor(mExecutorService, com, type, data, "Bearer " + token).get();
                if (input.contains("FAILED")) {
                    JSONObject jsonobj = new JSONObject(input);
                    Status = jsonobj.optString("status");
                    LastError = jsonobj.optString("reason");
                    Log.d(TAG, "get UserProfile lastError: " + LastError);
                    // Returns at the first failed item; items sent before it are not undone, and
                    // items after it are never sent.
                    return false;
                }
            }
        } catch (Exception e) {
            // A thrown exception is written to the file log and reported as false, like a FAILED
            // response.
            FileLogger.getInstance().log(TAG, type + ": " + e.getMessage());
            return false;
        } finally {
            // Runs even after an early return, so the executor is shut down on every path.
            mExecutorService.shutdown();
            try {
                mExecutorService.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared outside the inner try, so here the field is null even when the wait is
            // interrupted.
            mExecutorService = null;
        }
        // Reached only when every item's reply lacked FAILED.
        return true;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string into a Calendar in the default time zone, or returns
     * null when parsing fails, so callers must be ready for null.
     */
    private Calendar transString2Date(String dateString) {
        String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
        // A new formatter on every call, because SimpleDateFormat instances are not thread-safe
        // and this helper keeps no shared one.
        DateFormat df = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        Date date;
        try {
            // DateFormat.parse reads from the start of the string and ignores trailing text, and
            // the formatter is lenient by default, so out-of-range fields roll over instead of
            // failing.
            date = df.parse(dateString);
            calendar.setTime(date);
        } catch (Exception e) {
            // Every parse failure, including a null argument, produces null instead of an
            // exception.
            calendar = null;
        }
        return calendar;
    }
}
