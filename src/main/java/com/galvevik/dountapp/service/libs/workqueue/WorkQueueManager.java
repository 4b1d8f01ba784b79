/*
 * Routes works from a WorkDispatcher by work code to Bluetooth, cloud, HMP and watchdog handlers.
 * Each outcome goes to ResultListener.onResult as a work code, a task code, a success flag and
 * optional data. onWork runs on dispatcher pool threads. Connection polling and the later steps of
 * multi-step attribute tasks run on a private HandlerThread. A multi-step Bluetooth task first
 * connects, then writes an auth key, then performs the read or write, and it moves to each next
 * step by calling dispatchBluetoothWorks again. The constructor prepares the handler thread before
 * any submit, and stop ends that thread.
 */
package com.galvevik.dountapp.service.libs.workqueue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.galvevik.dountapp.service.libs.ble.BleManager;
import com.galvevik.dountapp.service.libs.records.CloudSyncManager;
import com.galvevik.dountapp.service.libs.hmp.HmpClient;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.util.Calendar;

/**
 * Executes queued Bluetooth, cloud, HMP and watchdog works and reports
 * their results to a listener.
 */
public class WorkQueueManager implements WorkDispatcher.WorkListener {
    /**
     * Log tag.
     */
    private static final String TAG = WorkQueueManager.class.getSimpleName();

    /**
     * Application context.
     */
    private Context context = null;

    /**
     * every request here should be subclass of Work
     */
    private WorkDispatcher dispatcher = null;

    /**
     * Cloud client, created on a background thread.
     */
    private CloudSyncManager cloudClient = null;

    /**
     * Handler of the background handler thread.
     */
    private Handler handler = null;

    /**
     * Background handler thread.
     */
    private HandlerThread handlerThread = null;

    /**
     * Callback on finish.
     */
    private WorkQueueManager.ResultListener resultListener = null;


    /**
     * Parameters of the pending multi-step attribute task.
     */
    private Bundle pendingBundle = null;

    /**
     * Number of polls while waiting for a connection.
     */
    private int retryCount = 0;

    /**
     * Default work code.
     */
    public static final int TASK_WORK_CODE = 0x0010;
    /**
     * onWork switches on these codes, so each must differ from the others and from 0, which
     * WorkDispatcher never hands on.
     */
    public static final int DOWNLOAD_WORK_CODE = 0x0011;
    public static final int EVENT_WORK_CODE = 0x0012;
    /**
     * Carried by plain Work items; onWork only refreshes the keep-alive time for it.
     */
    public static final int ALARM_WORK_CODE = 0x0110;

    /**
     * Bluetooth commands.
     */
    private static final int CMD_SCAN = 1;
    private static final int CMD_CONNECT = 2;
    private static final int CMD_DISCONNECT = 3;

    /**
     * Read attribute command.
     */
    private static final int TASK_READATTRIBUTE = 4;

    /**
     * Write attribute command.
     */
    private static final int TASK_WRITEATTRIBUTE = 5;

    /**
     * Steps of attribute tasks, also used as connect modes.
     */
    private static final int CMD_SINGLE_TASK = 0;
    /**
     * The connect modes passed to mgr.connect are the step values 1 and 2. Write tasks use the odd
     * steps 1, 3 and 5, and read tasks use the even steps 2, 4 and 6.
     */
    private static final int CMD_MULTI_WRITE_TASK_CONNECT = 1;
    private static final int CMD_MULTI_READ_TASK_CONNECT = 2;
    private static final int CMD_MULTI_WRITE_TASK_SETAUTH = 3;
    private static final int CMD_MULTI_READ_TASK_SETAUTH = 4;
    private static final int CMD_MULTI_WRITE_TASK_DOING = 5;
    private static final int CMD_MULTI_READ_TASK_DOING = 6;

    /**
     * Connection state of a connected device.
     */
    private static final int STATE_CONNECTED = 2;

    /**
     * Report task, posted when the scan time has passed.
     */
    private Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // Reports task codes 6 and 7, both successful and with no data, on the handler thread
            // once scan_time milliseconds have passed after a scan starts.
            resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                    6, true, null);
            resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                    7, true, null);
        }

    };


    /**
     * Callback to report task execution result back to activity.
     */
    public interface ResultListener {

        /**
         * Method to be triggered on fulfillment.
         * @param workCode      Which work is done.
         * @param taskCode      Which task is completed.
         * @param success       Result of execution.
         * @param data          Return value.
         */
        void onResult(int workCode, int taskCode, boolean success, Object data);
    }

    /**
     * Default constructor.
     * @param context   Application context.
     */
    public WorkQueueManager(Context context, ResultListener resultListener) {
        this.context = context;

        // Passing this makes onWork the listener. Works only reach it through submit, which
        // callers use after this constructor has also set resultListener.
        dispatcher = new WorkDispatcher(this);
        this.resultListener = resultListener;

        // Initialize handler thread.
        handlerThread = new HandlerThread("specialissue");
        // getLooper returns null for a thread that has not been started, so start must come first.
        // All connection polls and reportTask run on this looper.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Returns at once; cloudClient stays null until the background thread has built it.
        initCloudClient();
    }

    private void initCloudClient() {
        // Create the cloud client on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A cloud work handled before this assignment finds cloudClient null. The
                // resulting exception is caught in dispatchCloudWorks, and the work is reported as
                // failed.
                cloudClient = new CloudSyncManager(context);
            }
        }).start();
    }

    /**
     * Shutdown special issue processor.
     */
    public void stop() {
        // Removing all callbacks cancels pending connection polls and any pending reportTask, so
        // their results are never reported. quit then ends the looper, and later posts to handler
        // do not run.
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
    }

    /**
     * Check if the dispatcher is draining its queue.
     * @return      true while works are being handed out.
     */
    public boolean isRunning() {
        // True only while enqueue is submitting drain tasks, not while works are still executing
        // on the pool.
        return dispatcher.running;
    }

    /**
     * Enqueue new work.
     * @param work      Work to be executed.
     */
    public void submit(Work work) {
        // Drains on the caller's thread when no drain is in progress, and can return before the
        // work has been handled.
        dispatcher.enqueue(work);
    }

    /**
     * Does nothing.
     */
    public void onIdle() {
    }

    /**
     * Handler of drainTask.
     * @param work      Work to deal with.
     */
    @Override
    public void onWork(Work work) {
        // The casts rely on each code arriving with its matching subclass. A mismatch throws
        // ClassCastException, which the dispatcher's drain task catches, so no result is reported.
        switch (work.getCode()) {
            case TASK_WORK_CODE:
                dispatchBluetoothWorks(((DeviceTask) work).getCommand(),
                        ((DeviceTask) work).getDevice(),
                        ((DeviceTask) work).getAddress(),
                        ((DeviceTask) work).getBundle(),
                        ((DeviceTask) work).getStep());
                break;

            case DOWNLOAD_WORK_CODE:
                // toBundle always builds a fresh Bundle from the task's fields, so
                // dispatchCloudWorks never receives a null bundle from here.
                dispatchCloudWorks(((DownloadTask) work).getOperation(), ((DownloadTask) work).toBundle());
                break;

            case EVENT_WORK_CODE:
                // The event name and result are passed as the begin and end times of the HMP
                // query.
                dispatchCloudSync(((HmpEventTask) work).getEventId(),
                        ((HmpEventTask) work).getEventName(),
                        ((HmpEventTask) work).getEventResult());
                break;

            case ALARM_WORK_CODE:
                feedWatchdog();
                break;

            // Unknown codes are dropped without any onResult call.
            default:
                break;
        }
    }


    /**
     * Feed the watch dog.
     */
    private void feedWatchdog() {
        try {
            Calendar calendar = Calendar.getInstance();
            long time = calendar.getTimeInMillis();

            // A new UserPreferences is built on each call. Any exception is only logged, and the
            // stored keep-alive time then stays unchanged.
            UserPreferences pref = new UserPreferences(context);
            pref.setWorkKeepAliveTime(time);

        } catch (Exception e) {
            FileLogger.getInstance().log(TAG, "[dowatchdog] ex: " + e.toString());
        }
    }

    /**
     * Dispatch HMP events.
     * @param hmpId     HMP event code.
     * @param begin     Begin time to query.
     * @param end       End time to query.
     */
    private void dispatchCloudSync(int hmpId, String begin, String end) {
        boolean result = true;

        // Ids 17, 16 and 18 select the calorie records, weight records and weight plan fetches;
        // any other id reports false. The id is echoed as the task code, so id 17 with a failing
        // fetch gives onResult(EVENT_WORK_CODE, 17, false, null).
        if (hmpId == 17) {
            if (!HmpClient.getInstance().fetchCalorieRecords(begin, end)) {
                result = false;
            }
        } else if (hmpId == 16) {
            if (!HmpClient.getInstance().fetchWeightRecords(begin, end)) {
                result = false;
            }
        } else if (hmpId == 18) {
            if (!HmpClient.getInstance().fetchWeightPlan()) {
                result = false;
            }
        } else {
            result = false;
        }

        // Reached for known and unknown ids alike. An exception from HmpClient is not caught here,
        // so it skips this report and ends in the dispatcher's catch.
        resultListener.onResult(WorkQueueManager.EVENT_WORK_CODE, hmpId, result, null);
    }

    /**
     * Dispatch cloud requests.
     * @param operation     Operation code.
     * @param bundle      Parameters to pass to CloudClient.
     */
    private void dispatchCloudWorks(int operation, Bundle bundle) {
        // Stays false for unknown operations and when a call throws, so each operation still gets
        // one report.
        boolean result = false;

        try {
            // Each case code is echoed back as the task code. Operations 80 to 86, 90 and 91 are
            // handled; any other code reports false.
            switch (operation) {
                case 80: {
                    result = cloudClient.getCloudDataToDBUntilNow(false);
                }   break;

                case 81: {
                    result = cloudClient.syncAllNotUploadDataToCloud();
                }   break;

                case 82: {
                    result = cloudClient.uploadUserProfile();
                }   break;

                case 83: {
                    result = cloudClient.downloadUserProfile();
                }   break;

                case 84: {
                    result = cloudClient.fetchFirmwareInfo(230);
                }   break;

                // Site and name come from setSite and setName through toBundle, and they are empty
                // strings when the setters were never called.
                case 85: {
                    // Retrieve required parameters.
                    String site = bundle.getString("download_site");
                    String file = bundle.getString("download_name");

                    result = cloudClient.downloadFile(site, file);
                }   break;

                // Begin and end come from setTimeBegin and setTimeEnd in the same way, with empty
                // strings as defaults.
                case 86: {
                    // Retrieve required parameters.
                    String begin = bundle.getString("time_begin");
                    String end = bundle.getString("time_end");

                    result = cloudClient.downloadCloudDataBetween(begin, end);
                }   break;

                case 90: {
                    result = cloudClient.checkPrivacyPolicy();
                }   break;

                case 91:{
                    result = cloudClient.uploadPrivacyPolicy();
                 }   break;

                default: break;
            }

        } catch (Exception e) {

            // A null cloudClient before initialization finishes lands here as a
            // NullPointerException, and result stays false.
            FileLogger.getInstance().log(TAG, "[dispatchCloudWorks] " + e.toString());
            e.printStackTrace();
        }

        resultListener.onResult(WorkQueueManager.DOWNLOAD_WORK_CODE, operation, result, null);
    }


    /**
     * Dispatch Bluetooth requests.
     * @param command     Command code.
     * @param mgr           Bluetooth device.
     * @param address       Bluetooth address.
     * @param bundle      Parameters to pass to Bluetooth device.
     * @param step        Step of a multi-step attribute task.
     */
    private void dispatchBluetoothWorks(int command, final BleManager mgr, String address,
            final Bundle bundle, int step) {

        // Without a manager or a bundle the work is dropped silently, and nothing is reported for
        // any command.
        if ((mgr != null) && (bundle != null)) {

            //To slow down between different type commands
			try {
				// The 150 ms pause also applies to every internal step call. When that call comes
				// from a poll, the pause blocks the handler thread and delays other polls and
				// reportTask.
				Thread.sleep(150);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

            // A scan command only marks the manager as scanning and schedules reportTask, and it
            // does nothing while isScanning is already true.
            if (command == CMD_SCAN) {
                // Update scanning status.
                if (!mgr.isScanning()) {
                    // Retrieve Bluetooth parameters.
                    long timeout  = bundle.getLong("scan_time");

                    mgr.setScanning(true);
                    // scan_time is used as a delay in milliseconds. A missing key gives 0, and
                    // reportTask then runs as soon as the handler thread is free.
                    handler.postDelayed(reportTask, timeout);
                }

            } else if (command == CMD_CONNECT) {
                // Retrieve user token.
                String token = bundle.getString("user_id");

                // Connect to target device.
                mgr.connect(address, CMD_SINGLE_TASK);
                FileLogger.getInstance().log("[Dural]", "dispatchBluetoothWorks - Connect");

                // retryCount is one field shared by every polling loop, so a new connection resets
                // a loop that is already counting.
                retryCount = 0;

                // The first check runs immediately, and each failed check reposts itself after 50
                // ms. After 400 failed checks, about 20 seconds, the poll reports CMD_CONNECT as
                // false.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mgr.getConnectionState() != STATE_CONNECTED) {
                            ++retryCount;
                            if (retryCount == (400 + 0))
                            {
                                retryCount = 0;
                                FileLogger.getInstance().log("[Dural]", "dispatchBluetoothWorks - Connect Timout ................");
                                resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                                        CMD_CONNECT, false, null);

                            }
                            else
                                handler.postDelayed(this, 50);
                        } else {
                            retryCount = 0;
                            FileLogger.getInstance().log("[Dural]", "dispatchBluetoothWorks - Connect OK");
                            resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                                    CMD_CONNECT, true, null);
                        }
                    }
                });

            } else if (command == CMD_DISCONNECT) {
                // Turn off Bluetooth connection.
                mgr.disconnect();

            } else if (command == TASK_WRITEATTRIBUTE) {
                // Write Bluetooth command.
                proceedWriteAttribute(step, mgr, address, bundle);

            }else if (command == TASK_READATTRIBUTE) {
                // Read Bluetooth attribute.
                proceedReadAttribute(step, mgr, address, bundle);

            }
        }
    }

    /**
     * Write tasks step through 1 (connect and poll), 3 (write the auth key) and 5 (write the
     * requested value); step 0 writes directly, with no connect or auth. Every report uses
     * TASK_WRITEATTRIBUTE with the caller's write_attribute int as data, which is 0 when the key
     * is absent. Any other step does nothing.
     */
    private void proceedWriteAttribute(int step, final BleManager mgr, String address, final Bundle bundled) {

        if (step == CMD_SINGLE_TASK ){

            if (!mgr.writeAttribute(address, "write_attribute", bundled)) {
                FileLogger.getInstance().log("[WorkQueueManager]", "proceedWriteAttribute - CMD_SINGLE_TASK fail");
                resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                        TASK_WRITEATTRIBUTE, false, bundled.getInt("write_attribute"));
            } else {
                resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                        TASK_WRITEATTRIBUTE, true, bundled.getInt("write_attribute"));
            }

        } else if (step == CMD_MULTI_WRITE_TASK_CONNECT ) {
            FileLogger.getInstance().log("proceedWriteAttribute", "CMD_MULTI_WRITE_TASK_CONNECT");
            // Held in a single field, so a later multi-step task replaces it.
            pendingBundle = bundled;

            mgr.connect(address, CMD_MULTI_WRITE_TASK_CONNECT);

            retryCount = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (mgr.getConnectionState() != STATE_CONNECTED) {
                        ++retryCount;
                        // Twice the plain connect limit: 800 checks of 50 ms each, about 40
                        // seconds.
                        if (retryCount == (800 + 0))
                        {
                            retryCount = 0;
                            FileLogger.getInstance().log("[Dural]", "proceedWriteAttribute - Connect Timout ................");

                            resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                                    TASK_WRITEATTRIBUTE, false, bundled.getInt("write_attribute"));

                        }
                        else
                            handler.postDelayed(this, 50);

                    } else {
                        retryCount = 0;
                        FileLogger.getInstance().log("[Dural]", "proceedWriteAttribute - Connect OK");
                        // Runs on the handler thread, so the auth write and the value write also
                        // happen there, each after the 150 ms pause.
                        dispatchBluetoothWorks(TASK_WRITEATTRIBUTE, mgr, address, bundled, CMD_MULTI_WRITE_TASK_SETAUTH);
                    }
                }
            });

        } else if (step == CMD_MULTI_WRITE_TASK_SETAUTH) {
            FileLogger.getInstance().log("VivoWatchLog", "[Write Characteristic - AUTH_KEY]");

            boolean value = false;

            //write AUTH_KEY
            Bundle bundle = new Bundle();
            bundle.putInt("write_attribute", 32); //AUTH KEY
            // Only user_id is copied from the caller's bundle, and a missing id is stored as null.
            bundle.putString("user_id", bundled.getString("user_id"));
            value = mgr.writeAttribute(address, "write_attribute", bundle);

            // One retry, so the auth key write is attempted at most twice.
            if (!value) {
                value = mgr.writeAttribute(address, "write_attribute", bundle);
            }

            if (!value) {
                FileLogger.getInstance().log("[WorkQueueManager]", "proceedWriteAttribute - CMD_MULTI_WRITE_TASK_SETAUTH fail");
                // The outcome of tryLock is only logged, and the failure is reported either way.
                if (!mgr.tryLock())
                    FileLogger.getInstance().log("[WorkQueueManager]", "proceedWriteAttribute - CMD_MULTI_WRITE_TASK_SETAUTH mgr.lock() fail");

                // The data is the caller's write_attribute value, not the 32 written for the auth
                // key.
                resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                        TASK_WRITEATTRIBUTE, false, bundled.getInt("write_attribute"));

            } else {
                dispatchBluetoothWorks(TASK_WRITEATTRIBUTE, mgr, address, bundled, CMD_MULTI_WRITE_TASK_DOING);
            }

        } else if (step == CMD_MULTI_WRITE_TASK_DOING) {
            FileLogger.getInstance().log("VivoWatchLog", "[Write Characteristic - WRITE_VALUE]");

            if (bundled != null) {
                // Writes the caller's own bundle, unlike the auth step, which wrote a new one.
                if (mgr.writeAttribute(address, "write_attribute", bundled)) {
                    resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                            TASK_WRITEATTRIBUTE, true, bundled.getInt("write_attribute"));

                } else {
                    FileLogger.getInstance().log("[WorkQueueManager]", "proceedWriteAttribute - CMD_MULTI_WRITE_TASK_DOING fail");
                    resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                            TASK_WRITEATTRIBUTE, false, bundled.getInt("write_attribute"));
                }
            } else {
                FileLogger.getInstance().log("[WorkQueueManager]", "proceedWriteAttribute - CMD_MULTI_WRITE_TASK_DOING null bundle !?");
            }
        }
    }

    /**
     * Follows proceedWriteAttribute with the even steps 2, 4 and 6 and reports TASK_READATTRIBUTE
     * with the caller's read_attribute int. The auth step still writes through the write_attribute
     * key.
     */
    private void proceedReadAttribute(int step, final BleManager mgr, String address, final Bundle bundled) {
        if (step == CMD_SINGLE_TASK ){

            // Passes the bundle to writeAttribute under the read_attribute key and reports nothing
            // from here, whatever the call returns.
            mgr.writeAttribute(address, "read_attribute", bundled);

        } else if (step == CMD_MULTI_READ_TASK_CONNECT ) {
            pendingBundle = bundled;

            mgr.connect(address, CMD_MULTI_READ_TASK_CONNECT);

            retryCount = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (mgr.getConnectionState() != STATE_CONNECTED) {
                        ++retryCount;
                        // 800 checks of 50 ms each, about 40 seconds, as in the write path.
                        if (retryCount == (800 + 0))
                        {
                            retryCount = 0;
                            FileLogger.getInstance().log("[Dural]", "proceedReadAttribute - Connect Timout ................");
                            resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                                    TASK_READATTRIBUTE, false, bundled.getInt("read_attribute"));

                        }
                        else
                            handler.postDelayed(this, 50);

                    } else {
                        retryCount = 0;
                        FileLogger.getInstance().log("[Dural]", "proceedReadAttribute - Connect OK");
                        // Runs on the handler thread, so the auth and read steps that follow
                        // happen there too.
                        dispatchBluetoothWorks(TASK_READATTRIBUTE, mgr, address, bundled, CMD_MULTI_READ_TASK_SETAUTH);
                    }
                }
            });

        } else if (step == CMD_MULTI_READ_TASK_SETAUTH) {
            FileLogger.getInstance().log("VivoWatchLog", "[Read Characteristic - AUTH_KEY]");
            boolean value = false;

            //write AUTH_KEY
            Bundle bundle = new Bundle();
            bundle.putInt("write_attribute", 32); //AUTH KEY
            bundle.putString("user_id", bundled.getString("user_id"));
            value = mgr.writeAttribute(address, "write_attribute", bundle);

            if (!value) {
                value = mgr.writeAttribute(address, "write_attribute", bundle);
            }

            if (!value) {
                FileLogger.getInstance().log("[WorkQueueManager]", "proceedReadAttribute - CMD_MULTI_READ_TASK_SETAUTH fail");
                if (!mgr.tryLock())
                    FileLogger.getInstance().log("[WorkQueueManager]", "proceedReadAttribute - CMD_MULTI_READ_TASK_SETAUTH mgr.lock() fail");

                resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                        TASK_READATTRIBUTE, false, bundled.getInt("read_attribute"));

            } else {
                dispatchBluetoothWorks(TASK_READATTRIBUTE, mgr, address, bundled, CMD_MULTI_READ_TASK_DOING);
            }

        } else if (step == CMD_MULTI_READ_TASK_DOING) {
            FileLogger.getInstance().log("VivoWatchLog", "[Read Characteristic - READ_VALUE]");

            if (bundled != null) {
                // Only a failed read is reported from this method; a successful readAttribute
                // leads to no onResult call here.
                if (!mgr.readAttribute(address, "read_attribute", bundled)) {
                    FileLogger.getInstance().log("[WorkQueueManager]", "proceedReadAttribute - CMD_MULTI_READ_TASK_DOING fail");
                    resultListener.onResult(WorkQueueManager.TASK_WORK_CODE,
                            TASK_READATTRIBUTE, false, bundled.getInt("read_attribute"));
                }
            } else {
                FileLogger.getInstance().log("[WorkQueueManager]", "proceedReadAttribute - CMD_MULTI_READ_TASK_DOING null bundle !?");
            }
        }
    }
}
