/*
 * Gives the app one shared client for the weight and calorie service; that instance holds the
 * access token, the auth SDK and a LocalStore. Its fetch methods post requests through the task
 * classes and cache successful results as "key:value" string sets. init must run first, since
 * nearly every other method uses the SDK and store it creates. Each fetch submits a FutureTask to
 * its own one-thread executor and blocks the caller for up to ten seconds per wait. On an
 * INVALID_TOKEN reply it relaunches the auth screen, rereads the token and sends once more, and
 * the get methods later rebuild typed entries from the cached strings without any network call.
 */
package com.galvevik.dountapp.service.libs.hmp;

import android.app.Activity;
import android.util.Log;

import com.healthweightsdk.HealthWeightAuth;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class HmpClient {

    private static String TAG = HmpClient.class.getSimpleName();

    private final String baseUrl = "https://api.71g.tw/hmpweb71g/";
    /**
     * Created lazily by getInstance; the synchronized getter keeps two threads from each building
     * one.
     */
    static HmpClient _instance = null;
    private HealthWeightAuth authSdk = null;
    private LocalStore store = null;
    private String accessToken = "";
    private Activity activity = null;
    private int retryCount = 0;
    private final int MAX_RETRIES = 2;


    private HmpClient() {
    }

    /**
     * A new single-thread executor per task; shutdown right after submit still lets the queued
     * task run, and then the thread ends, so nothing has to be closed later.
     */
    private static void submitTask(FutureTask<?> task) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(task);
        executor.shutdown();
    }


    public static synchronized HmpClient getInstance() {
        if (_instance == null) {
            _instance = new HmpClient();
        }
        return _instance;
    }

    /**
     * Must be called before the fetch, logout, isLoggedIn and get methods, which use authSdk and
     * store without null checks. The token is read once here and later replaced only by
     * isLoggedIn, logout or an INVALID_TOKEN retry.
     */
    public void init(Activity activity) {
        this.activity = activity;
        authSdk = new HealthWeightAuth(activity);
        accessToken = authSdk.getAccessToken();
        store = new LocalStore(activity);
    }

    /**
     * Does nothing when init has not run or activity is null; the result comes back to that
     * activity under request code 0x1234, and errors are only logged.
     */
    public void startAuth(Activity activity) {
        try {
            if (authSdk != null) {
                if (activity != null) {
                    activity.startActivityForResult(
                            authSdk.getAuthIntent(), 0x1234);
                }
            }
        }
        catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    public boolean isLoggedIn() {
        accessToken = authSdk.getAccessToken();
        // Only the exact string "NULL" counts as logged out; a null token from the SDK would throw
        // here.
        if (!accessToken.equals("NULL")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Blocks up to ten seconds for the server's answer. Only a 200 code with status SUCCESS drops
     * the token and wipes the cache; any other reply, a timeout or an exception returns false and
     * keeps both.
     */
    public boolean logout() {
        try {
            String urlStr = baseUrl + "auth/logout";

            //call logout
            LogoutTask task2 = new LogoutTask(urlStr, accessToken);
            FutureTask<LogoutResponse> myTask = new FutureTask<>(task2);
            submitTask(myTask);
            LogoutResponse response = myTask.get(10000, TimeUnit.MILLISECONDS);
            if (response != null) {
                Log.d(TAG, "[logout response] " + response.status );
                if (200 == response.statusCode && response.status.equals("SUCCESS")) {
                    accessToken = null;
                    // clear2 empties the whole preferences file, so cached weight records, plan
                    // and calorie records all go.
                    store.clear2();
                    return true;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean fetchWeightRecords(String startDate, String endDate) {
        try {
            String urlStr = baseUrl + "resource/getWeightRecord";

            WeightRecordTask task = new WeightRecordTask(urlStr, accessToken, startDate, endDate);

            FutureTask<WeightRecordResponse> myTask = new FutureTask<>(task);
            submitTask(myTask);
            //just for retrying order !!!
            retryCount = 0;
            // The loop runs at most MAX_RETRIES (2) passes. After an invalid token, the next pass
            // reads a new request sent with the refreshed token.
            do {
                // When the first reply was not INVALID_TOKEN, no new task was submitted, so the
                // second pass reads the same finished future and gets the same reply.
                WeightRecordResponse response = myTask.get(10000, TimeUnit.MILLISECONDS);
                if (response != null) {
                    Log.d(TAG, "[getweightrecord response] " + response.status );
                    // A null status with code 200 throws on equals and ends in the catch,
                    // returning false.
                    if (200 == response.statusCode && response.status.equals("SUCCESS")) {
                        // Each record becomes one "key:value" string; for example, data_time d1
                        // with weight 70.5 becomes "d1:70.5", which getWeightEntries later splits
                        // on the colon.
                        Set<String> tmp_str = new LinkedHashSet<>();
                        for (String key : response.records.keySet()) {
                            tmp_str.add(key + ":" + response.records.get(key));
                        }

                        // An empty result still returns true but leaves the previously stored set
                        // untouched.
                        if (tmp_str.size() != 0) {
                            store.saveWeightRecords(tmp_str);
                        }
                        return true;
                    }
                    else if (response.status.equals("INVALID_TOKEN")) {
                        //keep trying
                        startAuth(activity);
                        // Gives the auth screen time before the token is reread; startAuth only
                        // launches it, and this one-second pause does not wait for the user to
                        // finish.
                        Thread.sleep(1000);
                        accessToken = authSdk.getAccessToken();
                        myTask = new FutureTask<>(new WeightRecordTask(urlStr, accessToken, startDate, endDate));
                        submitTask(myTask);
                    }
                }
                retryCount++;
            } while (retryCount < MAX_RETRIES );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same request, retry and caching flow as fetchWeightRecords, but without a date range; the
     * stored set holds one "name:value" string per plan field, such as "bbe:3".
     */
    public boolean fetchWeightPlan() {
        try {
            String urlStr = baseUrl + "resource/getWeightPlan";

            WeightPlanTask task = new WeightPlanTask(urlStr, accessToken);

            FutureTask<WeightPlanResponse> myTask = new FutureTask<>(task);
            submitTask(myTask);
            //just for retrying order !!!
            retryCount = 0;
            do {
                WeightPlanResponse response = myTask.get(10000, TimeUnit.MILLISECONDS);
                if (response != null) {
                    Log.d(TAG, "[getweightplan response] " + response.status );
                    if (200 == response.statusCode && response.status.equals("SUCCESS")) {
                        Set<String> tmp_str = new LinkedHashSet<>();
                        for (String key : response.records.keySet()) {
                            tmp_str.add(key + ":" + response.records.get(key));
                        }

                        if (tmp_str.size() != 0) {
                            store.saveWeightPlan(tmp_str);
                        }
                        return true;
                    }
                    else if (response.status.equals("INVALID_TOKEN")) {
                        //keep trying
                        startAuth(activity);
                        Thread.sleep(1000);
                        accessToken = authSdk.getAccessToken();
                        myTask = new FutureTask<>(new WeightPlanTask(urlStr, accessToken));
                        submitTask(myTask);
                    }
                }
                retryCount++;
            } while (retryCount < MAX_RETRIES );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Same flow as fetchWeightRecords for calorie data; success stores "data_time:calorie" strings
     * under the calorie key.
     */
    public boolean fetchCalorieRecords(String startDate, String endDate) {
        try {
            String urlStr = baseUrl + "resource/getCalorieRecord";

            CalorieRecordTask task = new CalorieRecordTask(urlStr, accessToken, startDate, endDate);

            FutureTask<CalorieRecordResponse> myTask = new FutureTask<>(task);
            submitTask(myTask);
            //just for retrying order !!!
            retryCount = 0;
            do {
                CalorieRecordResponse response = myTask.get(10000, TimeUnit.MILLISECONDS);
                if (response != null) {
                    Log.d(TAG, "[getcalorierecord response] " + response.status );
                    if (200 == response.statusCode && response.status.equals("SUCCESS")) {
                        Set<String> tmp_str = new LinkedHashSet<>();
                        for (String key : response.records.keySet()) {
                            tmp_str.add(key + ":" + response.records.get(key));
                        }

                        if (tmp_str.size() != 0) {
                            store.saveCalorieRecords(tmp_str);
                        }
                        return true;
                    }
                    else if (response.status.equals("INVALID_TOKEN")) {
                        //keep trying
                        startAuth(activity);
                        Thread.sleep(1000);
                        accessToken = authSdk.getAccessToken();
                        myTask = new FutureTask<>(new CalorieRecordTask(urlStr, accessToken, startDate, endDate));
                        submitTask(myTask);
                    }
                }
                retryCount++;
            } while (retryCount < MAX_RETRIES );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when nothing is cached, when the cached set is empty, or when any entry fails
     * to parse. For an empty set the array stays null and the loop does not run.
     */
    public WeightEntry[] getWeightEntries() {
        Set<String> tmp = store.getWeightRecords();

        WeightEntry[] result = null;
        if (tmp != null) {
            try {
                if (tmp.size() > 0) {
                    result = new WeightEntry[tmp.size()];
                }
                int i = 0;
                for (String s : tmp) {
                    // A stored "d1:70.5" splits into {"d1", "70.5"}; an entry with no colon has no
                    // pair[1], and the catch returns null for the whole array.
                    String[] pair = s.split(":");
                    result[i] = new WeightEntry(pair[0], Float.valueOf(pair[1]));
                    i++;
                }
            } catch (Exception ex) {
                return null;
            }
        }

        return result;
    }

    /**
     * Rebuilds a PlanInfo from the cached "name:value" strings. Each of six known names fills its
     * field, unknown names are skipped, and absent ones keep their defaults of empty string or 0.
     * Returns null if nothing is cached, the set is empty, or a numeric field fails to parse, for
     * instance an empty value for bbe.
     */
    public PlanInfo getWeightPlan() {
        PlanInfo result = null;

        Set<String> tmp = store.getWeightPlan();

        try {
            String planDate = "";
            String targetDate = "";
            int limitCaloriePerDay = 0;
            int bbe = 0;
            float userBegin = 0;
            float userGoal = 0;

            if (tmp != null) {
                int i = 0;
                for (String s : tmp) {
                    String[] pair = s.split(":");

                    // The key limit_calorie/day contains a slash, not a colon, so splitting on ":"
                    // leaves it whole.
                    if (pair[0].equals("limit_calorie/day")) {
                        limitCaloriePerDay = Integer.valueOf(pair[1]);
                    } else if (pair[0].equals("plan_date")) {
                        planDate = pair[1];
                    } else if (pair[0].equals("user_begin")) {
                        userBegin = Float.valueOf(pair[1]);
                    } else if (pair[0].equals("user_goal")) {
                        userGoal = Float.valueOf(pair[1]);
                    } else if (pair[0].equals("target_date")) {
                        targetDate = pair[1];
                    } else if (pair[0].equals("bbe")) {
                        bbe = Integer.valueOf(pair[1]);
                    }

                    i++;
                }

                if (tmp.size() > 0) {
                    result = new PlanInfo(planDate, targetDate, limitCaloriePerDay, userBegin, userGoal, bbe);
                }
            }
        } catch (Exception e) {
            return null;
        }

        return result;
    }


    /**
     * Mirrors getWeightEntries for the cached calorie strings, with the same null results for a
     * missing, empty or malformed set.
     */
    public CalorieEntry[] getCalorieEntries() {
        Set<String> tmp = store.getCalorieRecords();

        CalorieEntry[] result = null;
        if (tmp != null) {
            try {
                if (tmp.size() > 0) {
                    result = new CalorieEntry[tmp.size()];
                }
                int i = 0;
                for (String s : tmp) {
                    String[] pair = s.split(":");
                    result[i] = new CalorieEntry(pair[0], Float.valueOf(pair[1]));
                    i++;
                }
            } catch (Exception ex) {
                return null;
            }
        }

        return result;
    }



    /**
     * One calorie record: name is the data_time key and value the parsed calorie figure.
     */
    public static class CalorieEntry {
        public CalorieEntry(String name, float value) {
            this.name = name;
            this.value = value;
        }

        public String name = "";
        public float value = 0;

    }

    /**
     * One weight record: name is the data_time key and value the parsed weight.
     */
    public static class WeightEntry {
        public WeightEntry(String name, float value) {
            this.name = name;
            this.value = value;
        }

        public String name = "";
        public float value = 0;

    }

    /**
     * Plan fields as parsed by getWeightPlan; bbe and the daily calorie limit are whole numbers,
     * and the begin and goal values are floats.
     */
    public static class PlanInfo {
        public PlanInfo(String planDate, String targetDate, int limitCaloriePerDay, float userBegin, float userGoal, int bbe) {
            this.planDate = planDate;
            this.targetDate = targetDate;
            this.limitCaloriePerDay = limitCaloriePerDay;
            this.userBegin = userBegin;
            this.userGoal = userGoal;
            this.bbe = bbe;
        }

        public int limitCaloriePerDay = 0;
        public String planDate = "";
        public float userBegin = 0;
        public float userGoal = 0;
        public String targetDate = "";
        public int bbe = 0;

    }



}
