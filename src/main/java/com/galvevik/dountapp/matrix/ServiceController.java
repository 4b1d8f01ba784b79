/*
 * Keeps one shared controller that starts, binds and rebuilds the background device service, sends
 * it device and cloud requests, and turns its broadcasts back into callback results. Each request
 * method checks a gate, which is either the bound service reporting a connection or, for cloud
 * calls, a Wi-Fi or mobile network. It then stores its ResultDispatcher in pendingCallbacks under
 * a fixed integer key and posts the service call on the worker thread, with or without a delay.
 * The registered receiver pulls a key and a success value out of each broadcast and passes them to
 * handleResult, which dispatches OK or FAILURE to the stored callback and removes it.
 * bindAndRegister must run before requests so that appContext, the binding and the receiver exist.
 * Firmware progress broadcasts drive a dialog shown on the context given to setActivityContext.
 */
package com.galvevik.dountapp.matrix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.gps.GoogleLocationTrackerService;
import com.galvevik.dountapp.service.GalveVikService;
import com.galvevik.dountapp.service.WatchDogService;
import com.galvevik.dountapp.service.libs.hmp.HmpClient;
import com.galvevik.dountapp.service.libs.records.CloudSyncManager;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;
import com.galvevik.dountapp.service.libs.workqueue.HmpEventTask;
import com.galvevik.dountapp.utils.progress.ProgressDialogView;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Process-wide bridge to GalveVikService. It binds to the service, posts each device or cloud
 * request on one background HandlerThread, keeps one pending callback per request kind, and routes
 * the service's broadcasts back to those callbacks.
 */
public class ServiceController {
    private static final String TAG = ServiceController.class.getSimpleName();
    /**
     * Created lazily by getInstance. The constructor is also public, so further instances, each
     * with its own worker thread, can be made directly.
     */
    private static ServiceController instance = null;
    /**
     * Context the firmware progress dialog is built on; it is set only through setActivityContext
     * and used for nothing else in this class.
     */
    private Context activityContext = null;
    /**
     * Context for binding, service start and stop, system services and strings. It is set by
     * bindAndRegister, or by ensureServiceRunning while still null. isWifiConnected and
     * isMobileConnected dereference it directly, so one of those setters must run before them.
     */
    private Context appContext = null;
    private Runnable pendingRunnable = null;
    /**
     * One waiting callback per request kind, keyed by the fixed integer each request method uses,
     * not by the id from nextRequestId. A second request of the same kind sent before the first
     * one's broadcast replaces the earlier callback, which then gets no answer. Entries leave
     * through handleResult or through the clear in bindAndRegister.
     */
    private HashMap<Integer, ResultDispatcher> pendingCallbacks = new HashMap<>();
    /**
     * Backing value for nextRequestId; see there for how it wraps.
     */
    private int requestCounter;
    /**
     * Runs for each action added in buildReceiverFilter. Most branches reduce the broadcast to a
     * key and a result for handleResult, where result 0 means failure and any other value success.
     * The disconnect action is matched and dropped, and the firmware branch drives the progress
     * dialog instead of a callback.
     */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean result;
            int code;
            String action = intent.getAction();
            // Here the success value is an int and 0 maps to failure. For example, action_result 0
            // with write_attribute 2 makes handleResult dispatch FAILURE to the callback under key
            // 2. The isEmpty checks skip the call entirely when nothing is waiting.
            if ("com.galvevik.dountapp.hivivoservice.ACTION_GATT_CONNECTED".equals(action)) {
                int connectResult = intent.getExtras().getInt("action_result", 0);
                int requestCode = intent.getExtras().getInt("write_attribute", 0);
                if (connectResult == 0) {
                    if (!ServiceController.this.pendingCallbacks.isEmpty()) {
                        ServiceController.this.handleResult(requestCode, 0, null);
                    }
                } else if (!ServiceController.this.pendingCallbacks.isEmpty()) {
                    ServiceController.this.handleResult(requestCode, 1, null);
                }
            } else if (!"com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                if ("com.example.bluetooth.le.ACTION_GATT_DEVICES_DISCOVERED".equals(action)) {
                    // Discovery carries no key or status of its own. It reports success for key 7,
                    // the key requestWithTimeout registers, and handleResult answers that key with
                    // the service's connected-device list.
                    ServiceController.this.handleResult(7, 1, null);
                } else if ("com.example.bluetooth.le.ACTION_GATT_ATTRIBUTE_WRITE".equals(action)) {
                    // Write results carry the key in write_attribute and a boolean outcome. A
                    // missing write_attribute reads as key 0, and a missing action_result counts
                    // as false and so as failure.
                    int requestCode2 = intent.getExtras().getInt("write_attribute");
                    if (intent.getExtras().getBoolean("action_result", false)) {
                        result = true;
                    } else {
                        result = false;
                    }
                    if (result) {
                        code = 1;
                    } else {
                        code = 0;
                    }
                    ServiceController.this.handleResult(requestCode2, code, null);
                } else if ("com.example.bluetooth.le.ACTION_GATT_ATTRIBUTE_READ".equals(action)) {
                    int read_attribute = intent.getExtras().getInt("read_attribute");
                    // The read status int is passed through unchanged as the result, so status 0
                    // means failure and any other value, negative ones included, counts as
                    // success. The action_result bundle is passed as the data argument.
                    int action_status = intent.getIntExtra("action_status", 0);
                    ServiceController.this.handleResult(read_attribute, action_status, intent.getExtras().getBundle("action_result"));
                } else if ("com.galvevik.dountapp.ACTION_FW_UPDATE_PROGRESS".equals(action)) {
                    // With the defaults of 0 and 100, a broadcast lacking both extras still opens
                    // the dialog when none is showing.
                    int progress = intent.getIntExtra("progress_offset", 0);
                    int wholeSize = intent.getIntExtra("whole_size", 100);
                    ServiceController.this.updateFirmwareProgress(progress, wholeSize);
                } else if ("com.galvevik.dountapp.hivivoservice.ACTION_CLOUD".equals(action)) {
                    // Cloud replies use action_type as the key. A reply whose type equals a stored
                    // key, for instance 80 from getUserCloudData, answers that callback, and a
                    // missing action_result counts as failure.
                    int code3 = !intent.getExtras().getBoolean("action_result", false) ? 0 : 1;
                    int type = intent.getExtras().getInt("action_type", 0);
                    ServiceController.this.handleResult(type, code3, null);
                } else if ("com.galvevik.dountapp.hivivoservice.ACTION_HMP_EVENT".equals(action)) {
                    // HMP events are keyed by event id. handleResult gives ids 16, 17 and 18 a
                    // response read from HmpClient, and other ids get a null response.
                    int eventId = intent.getExtras().getInt(HmpEventTask.EVENT_ID_KEY);
                    int code2 = !intent.getExtras().getBoolean(HmpEventTask.EVENT_RESULT_KEY, false) ? 0 : 1;
                    ServiceController.this.handleResult(eventId, code2, null);
                }
            }
        }
    };
    /**
     * Local service object taken from the binder. It is null before onServiceConnected and after
     * onServiceDisconnected. Posted request tasks check it again on the worker thread because it
     * can change between posting and running.
     */
    private GalveVikService service = null;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only when the binder is a GalveVikService.ServiceBinder, that is, a
            // binding within this process; any other binder makes it throw ClassCastException.
            ServiceController.this.service = ((GalveVikService.ServiceBinder) service).getService();
            // resetWork is called only when isWorking reports false, so binding to a service that
            // is already busy leaves its work alone.
            if (!ServiceController.this.service.isWorking()) {
                ServiceController.this.service.resetWork();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Once this is null, isServiceConnected returns false and the device requests gated on
            // it fail at once with FAILURE.
            ServiceController.this.service = null;
        }
    };
    /**
     * Intent of the most recent bind; bindAndRegister builds a new one each time.
     */
    private Intent serviceIntent = null;
    /**
     * Non-null only while a firmware dialog is open. updateFirmwareProgress uses this to choose
     * between creating, updating and dismissing.
     */
    private ProgressDialogView updateDialog = null;
    /**
     * One background thread runs every posted task in posting order. A sleeping task, such as the
     * 500 ms pause in ensureServiceRunning or the 1000 ms pause in renewService, holds back every
     * request queued behind it.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Creates the shared controller on the first call and returns the same one afterwards.
     */
    public static ServiceController getInstance() {
        if (instance == null) {
            instance = new ServiceController();
        }
        return instance;
    }

    /**
     * Dismissing the dialog and dropping its reference makes the next progress broadcast build a
     * new dialog on the new activity.
     */
    public void setActivityContext(Context ctx) {
        dismissUpdateDialog();
        this.activityContext = ctx;
    }

    /**
     * Runs on the worker thread. From stored preferences it decides whether the service has failed
     * or gone quiet long enough to rebuild it, then starts WatchDogService in either case.
     * Exceptions are logged, not thrown.
     */
    public void ensureServiceRunning(final Context context) {
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the first context is kept here. Later calls leave appContext as it is,
                    // including a value set earlier by bindAndRegister.
                    if (ServiceController.this.appContext == null) {
                        ServiceController.this.appContext = context;
                    }
                    // Failure count, renew count and the two timestamps come from UserPreferences.
                    // now is wall-clock milliseconds, compared directly with those stored times.
                    UserPreferences prefs = new UserPreferences(context);
                    int bleFailCount = prefs.getBleFailCount();
                    int bleRenewCount = prefs.getBleRenewCount();
                    long now = Calendar.getInstance().getTimeInMillis();
                    long bleRenewTime = prefs.getBleRenewTime();
                    long serWorkKeepAliveTime = prefs.getWorkKeepAliveTime();
                    FileLogger.getInstance().log(ServiceController.TAG, "[SerCtrl.makSerWork] bleFailCount = " + bleFailCount + ", bleRenewCount = " + bleRenewCount);
                    Intent intent = new Intent(context.getApplicationContext(), WatchDogService.class);
                    // Renews when any of these holds: at least 2 failures with a non-zero renew
                    // count and more than 180000 ms (three minutes) since the last renew; a renew
                    // count of 2 or more; or more than three minutes since the last keep-alive.
                    // Example: fail 3, renew 1, last renew 200000 ms ago gives true. Fail 5, renew
                    // 0, keep-alive 60000 ms ago gives false, so only the start below runs.
                    if ((2 <= bleFailCount && bleRenewCount != 0 && ((long) 180000) < now - bleRenewTime) || 2 <= bleRenewCount || ((long) 180000) < now - serWorkKeepAliveTime) {
                        FileLogger.getInstance().log(ServiceController.TAG, "[SerCtrl.makSerWork] renew ser");
                        // renewService only posts to this same worker. Its teardown and rebind
                        // therefore run after this task ends, that is after the watchdog stop,
                        // pause and start below.
                        ServiceController.this.renewService();
                        context.stopService(intent);
                        try {
                            // Pause between stopping and starting the watchdog. The worker thread
                            // is blocked meanwhile, and an interruption is ignored.
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                    // Reached on both paths, so every call starts the watchdog. Android delivers a
                    // further start to a running service instead of creating a second instance.
                    context.startService(intent);
                } catch (Exception ex) {
                    FileLogger.getInstance().log(ServiceController.TAG, "[SerCtrl.makSerWork] ex: " + ex.toString());
                }
            }
        });
    }

    /**
     * Posts a full restart: drop the binding and receiver, stop and start GalveVikService, wait,
     * then rebind on the main thread. Nothing happens while appContext is still null.
     */
    public void renewService() {
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = ServiceController.this.appContext;
                    if (context != null) {
                        // If the receiver is not registered, unregisterReceiver throws
                        // IllegalArgumentException. The outer catch then logs it, and the restart
                        // and rebind steps are skipped.
                        ServiceController.this.unbindAndUnregister(context);
                        Intent intent = new Intent(ServiceController.this.appContext, GalveVikService.class);
                        ServiceController.this.appContext.stopService(intent);
                        ServiceController.this.appContext.startService(intent);
                        try {
                            // Gives the restarted service a second to come up before binding. The
                            // worker thread is blocked for that second.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        // The rebind goes through the main looper. bindAndRegister, including its
                        // clearing of pendingCallbacks, therefore runs on the main thread and not
                        // on the worker.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ServiceController.this.bindAndRegister(context);
                                } catch (Exception ex) {
                                    FileLogger.getInstance().log(ServiceController.TAG, "[SerCtrl.renewSer] ex: " + ex.toString());
                                }
                            }
                        });
                        // Logged right after the rebind is posted and before it runs, so it
                        // reports the service field as it stood before binding.
                        FileLogger.getInstance().log(ServiceController.TAG, "[SerCtrl.renewSer] ***** renewSer : " + (ServiceController.this.service != null) + " *****");
                    }
                } catch (Exception ex) {
                    FileLogger.getInstance().log(ServiceController.TAG, "[SerCtrl.renewSer] ex: " + ex.toString());
                }
            }
        });
    }

    /**
     * getLooper waits until the new thread's looper exists, so workerHandler is usable by the time
     * the constructor returns.
     */
    public ServiceController() {
        this.workerThread = new HandlerThread("ServiceController");
        this.workerThread.start();
        this.workerHandler = new Handler(this.workerThread.getLooper());
        this.requestCounter = 0;
    }

    /**
     * A non-null argument is used first, with appContext as the fallback. When both are null the
     * call only logs.
     */
    public void startLocationService(final Context context) {
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                Context ctx;
                try {
                    if (context != null) {
                        ctx = context;
                    } else if (ServiceController.this.appContext == null) {
                        FileLogger.getInstance().log(ServiceController.TAG, "[SerCtrl.makLocSerWork] null context");
                        return;
                    } else {
                        ctx = ServiceController.this.appContext;
                    }
                    // isServiceRunning reads appContext, not ctx. Before appContext is set it
                    // reports not running, so the start is issued anyway.
                    if (!ServiceController.this.isServiceRunning("com.galvevik.dountapp.gps.GoogleLocationTrackerService")) {
                        FileLogger.getInstance().log(ServiceController.TAG, "[SerCtrl.makLocSerWork] start LocSer");
                        ctx.startService(new Intent(ctx, GoogleLocationTrackerService.class));
                    }
                } catch (Exception ex) {
                    FileLogger.getInstance().log(ServiceController.TAG, "[SerCtrl.makLocSerWork] ex: " + ex.toString());
                }
            }
        });
    }

    /**
     * Looks for a running service whose class name equals serviceName. It returns false when
     * appContext is null, when nothing matches, or when the lookup throws. On newer Android,
     * getRunningServices lists only the caller's own services, which still includes this app's
     * services.
     */
    private boolean isServiceRunning(String serviceName) {
        try {
            if (this.appContext == null) {
                return false;
            }
            // "activity" is Context.ACTIVITY_SERVICE, and Integer.MAX_VALUE asks for as many
            // entries as exist.
            for (ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) this.appContext.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE)) {
                if (serviceName.equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            FileLogger.getInstance().log(TAG, "[SerCtrl.isSerRun] ex: " + ex.toString());
        }
        return false;
    }

    /**
     * Must run before the request methods. It sets appContext, binds with flag 1
     * (Context.BIND_AUTO_CREATE, so binding creates the service when needed) and registers the
     * receiver. pendingCallbacks is cleared first, dropping any callback still waiting without
     * dispatching to it.
     */
    public void bindAndRegister(Context context) {
        this.appContext = context;
        this.pendingCallbacks.clear();
        this.serviceIntent = new Intent(context, GalveVikService.class);
        this.appContext.bindService(this.serviceIntent, this.serviceConnection, 1);
        registerServiceReceiver(context);
        // Lowers the cloud interrupt flag that unbindAndUnregister and a cancelled firmware dialog
        // raise.
        CloudSyncManager.interrupted = false;
    }

    private void registerServiceReceiver(Context context) {
        // RECEIVER_NOT_EXPORTED takes only broadcasts from this app, and the three-argument form
        // with flags is used only from API 33. Before it, the manifest's signature permission
        // does the same.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.serviceReceiver, buildReceiverFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.serviceReceiver, buildReceiverFilter(),
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * The receiver is always unregistered and the binding always released. Raising the cloud
     * interrupt flag happens only while a service reference is held.
     */
    public void unbindAndUnregister(Context context) {
        // A null context skips every step, including raising the interrupt flag.
        if (context != null) {
            context.unregisterReceiver(this.serviceReceiver);
            context.unbindService(this.serviceConnection);
            if (this.service != null) {
                CloudSyncManager.interrupted = true;
            }
        }
    }

    public boolean isWifiConnected() {
        // getNetworkInfo(1) asks for ConnectivityManager.TYPE_WIFI. A null result means no such
        // network and counts as not connected.
        NetworkInfo network = ((ConnectivityManager) this.appContext.getSystemService("connectivity")).getNetworkInfo(1);
        return network != null && network.isConnected();
    }

    public boolean isMobileConnected() {
        // getNetworkInfo(0) asks for ConnectivityManager.TYPE_MOBILE, handled the same way as the
        // Wi-Fi check.
        NetworkInfo network = ((ConnectivityManager) this.appContext.getSystemService("connectivity")).getNetworkInfo(0);
        return network != null && network.isConnected();
    }

    /**
     * Reports the bound service's own connection state. No binding, or any exception from the
     * service, counts as false. Device requests use this as their gate.
     */
    public boolean isServiceConnected() {
        try {
            if (this.service != null) {
                return this.service.isConnected();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void requestBluetoothEnable(Activity activity) {
        // The action is BluetoothAdapter.ACTION_REQUEST_ENABLE. The activity receives request code
        // 250 back in onActivityResult.
        activity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 250);
    }

    /**
     * Runs on the caller's thread, unlike reconnectDevice, which goes through the worker.
     * Exceptions are swallowed.
     */
    public void disconnectDevice() {
        try {
            if (this.service != null) {
                this.service.disconnect();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts a scan on the worker. It does nothing if no service is bound when the task runs.
     */
    public void reconnectDevice() {
        this.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ServiceController.this.service != null) {
                        ServiceController.this.service.startScan();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns nothing and assigns no request id. With a connected service, it stores the callback
     * under key 2 and calls requestDeviceInfo after delay milliseconds on the worker; otherwise it
     * dispatches FAILURE at once. A null callback, or one without a listener, is ignored without
     * any dispatch.
     */
    public void sendBindRequest(ResultDispatcher callback, String nodeId, String nodeHandle, int delay) {
        if (callback != null && callback.hasListener()) {
            if (isServiceConnected()) {
                this.pendingCallbacks.put(2, callback);
                this.workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If the service went away during the delay, nothing is sent and
                            // nothing is dispatched. The callback then waits in pendingCallbacks
                            // until a broadcast for its key arrives or a rebind clears the map,
                            // and every request method below shares this behaviour.
                            if (ServiceController.this.service != null) {
                                ServiceController.this.service.requestDeviceInfo(nodeId, nodeHandle);
                            }
                        } catch (Exception e) {
                            // Reached only when the service call throws. EXCEPTION is dispatched,
                            // but the entry under key 2 stays in the map.
                            callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                        }
                    }
                }, (long) delay);
                return;
            }
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
    }

    /**
     * Same flow as sendBindRequest under key 32. It calls sendRecordAction with the fixed trailing
     * arguments 0 and 5.
     */
    public void sendDelayedBind(ResultDispatcher callback, String nodeId, String nodeHandle, int delay) {
        if (callback != null && callback.hasListener()) {
            if (isServiceConnected()) {
                this.pendingCallbacks.put(32, callback);
                this.workerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ServiceController.this.service != null) {
                                ServiceController.this.service.sendRecordAction(nodeId, nodeHandle, 0, 5);
                            }
                        } catch (Exception e) {
                            callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                        }
                    }
                }, (long) delay);
                return;
            }
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
    }

    /**
     * Posts syncTime at once, with no delay and no request id, after storing the callback under
     * key 7. The discovery broadcast reports key 7, and handleResult answers it with the
     * connected-device list.
     */
    public boolean requestWithTimeout(ResultDispatcher callback, final int requestCode) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            this.pendingCallbacks.put(7, callback);
            this.workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.syncTime(requestCode);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            });
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        // true means the task was posted. false means it was rejected, either with a FAILURE
        // dispatch when disconnected or with no dispatch at all when the listener is missing.
        return result;
    }

    /**
     * Pattern shared by the boolean request methods below. A callback without a listener is
     * rejected with no dispatch. Otherwise the callback gets a fresh request id, is stored under
     * this method's key (38 here), and the service call is posted after delay milliseconds.
     * Without a connected service, FAILURE is dispatched at once and false returned.
     */
    public boolean sendTargets(String nodeId, String nodeHandle, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            // The id is stored only on the callback. handleResult looks callbacks up by key, so
            // two requests of one kind share a single slot whatever their ids.
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(38, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendClear(nodeId, nodeHandle);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 53; posts sendReadRequest with the two node strings.
     */
    public boolean refreshProfile(String nodeId, String nodeHandle, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(53, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendReadRequest(nodeId, nodeHandle);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 50; index is passed to sendIndexedAction unchanged.
     */
    public boolean sendWatchLanguage(String nodeId, String nodeHandle, int index, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(50, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendIndexedAction(nodeId, nodeHandle, index);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 51; index and offset are forwarded to sendUpdate as given.
     */
    public boolean sendParameter(String nodeId, String nodeHandle, int index, int offset, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(51, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendUpdate(nodeId, nodeHandle, index, offset);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 35; posts sendDelete with the two node strings.
     */
    public boolean deleteDevice(String nodeId, String nodeHandle, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(35, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendDelete(nodeId, nodeHandle);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 52; modIndex and modType are forwarded to sendToggle unchanged.
     */
    public boolean sendFeatureSwitch(String nodeId, String nodeHandle, int modIndex, boolean modType, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(52, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendToggle(nodeId, nodeHandle, modIndex, modType);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 130. A result for this key also makes handleResult notify any callback under key 2081
     * with DUPLICATED before answering this one.
     */
    public boolean sendPairRequest(String nodeId, String nodeHandle, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(130, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendMode(nodeId, nodeHandle);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 33. The two times are joined with a colon when the task runs, so startTime 1000 and
     * endTime 5000 become the string 1000:5000, sent with modType to sendNotifyAction.
     */
    public boolean setSingleAlarm(String nodeId, String nodeHandle, long startTime, long endTime, boolean modType,
                                    ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(33, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            String param = startTime + ":" + endTime;
                            ServiceController.this.service.sendNotifyAction(nodeId, nodeHandle, param, modType);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Forwards unchanged to updateAlarms, so it shares that method's key 529.
     */
    public boolean setAlarms(String nodeId, String nodeHandle, String[] nodeHandleList, int[] dataList, ResultDispatcher callback, int delay) {
        return updateAlarms(nodeId, nodeHandle, nodeHandleList, dataList, callback, delay);
    }

    /**
     * Also forwards unchanged to updateAlarms under key 529. A request from either entry point
     * replaces a pending one from the other.
     */
    public boolean sendAlarms(String nodeId, String nodeHandle, String[] nodeHandleList, int[] dataList, ResultDispatcher callback, int delay) {
        return updateAlarms(nodeId, nodeHandle, nodeHandleList, dataList, callback, delay);
    }

    /**
     * Key 529. Both arrays are passed to sendMultiWrite as given, with no length check made here.
     */
    public boolean updateAlarms(String nodeId, String nodeHandle, String[] nodeHandleList, int[] dataList,
                                  ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(529, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendMultiWrite(nodeId, nodeHandle, nodeHandleList, dataList);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 34; recordNumber and actionNumber are forwarded to sendQuery unchanged.
     */
    public boolean sendWatchFaceSetting(String nodeId, String nodeHandle, int recordNumber, int actionNumber, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(34, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendQuery(nodeId, nodeHandle, recordNumber, actionNumber);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 129; posts sendAlarm with the two node strings.
     */
    public boolean setAlarm(String nodeId, String nodeHandle, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(129, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendAlarm(nodeId, nodeHandle);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 132; posts sendMessageAction with the two node strings.
     */
    public boolean sendUnpairRequest(String nodeId, String nodeHandle, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(132, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendMessageAction(nodeId, nodeHandle);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 131; posts sendReminder with the two node strings.
     */
    public boolean sendConfirmPair(String nodeId, String nodeHandle, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(131, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendReminder(nodeId, nodeHandle);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 133; posts sendSchedule with the two node strings.
     */
    public boolean setSchedule(String nodeId, String nodeHandle, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(133, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendSchedule(nodeId, nodeHandle);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Cloud request under key 90. It is gated on a Wi-Fi or mobile network rather than on the
     * service connection. The callback can therefore be stored and the task posted while no
     * service is bound, and the task then sends nothing.
     */
    public boolean checkPrivacyPolicy(ResultDispatcher callback, int delay) {
        boolean result;
        FileLogger.getInstance().log(TAG, "[checkPrivacyPolicyAgreement] Begin.");
        if (callback == null || !callback.hasListener()) {
            FileLogger.getInstance().log(TAG, "[CheckPrivacyPolicyAgreement] Wrong args.");
            return false;
        } else if (isWifiConnected() || isMobileConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(90, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendSyncRequest();
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
            // Logged when the task is posted, not when it has run.
            FileLogger.getInstance().log(TAG, "[checkPrivacyPolicyAgreement] END.");
            return result;
        } else {
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
            return false;
        }
    }

    /**
     * Key 80, with the same network gate as checkPrivacyPolicy; posts sendRefresh. No log line
     * marks the rejected paths.
     */
    public boolean getUserCloudData(ResultDispatcher callback, int delay) {
        boolean result;
        FileLogger.getInstance().log(TAG, "[getUserCloudData] Begin.");
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isWifiConnected() || isMobileConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(80, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendRefresh();
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
            FileLogger.getInstance().log(TAG, "[getUserCloudData] END.");
            return result;
        }
        callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        return false;
    }

    /**
     * Key 86, network gate; node0 and node1 go to sendLookup in that order.
     */
    public boolean requestRange(ResultDispatcher callback, int delay, String node0, String node1) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isWifiConnected() || isMobileConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(86, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendLookup(node0, node1);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 81, network gate; sendReset takes no arguments.
     */
    public boolean resetDevice(ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isWifiConnected() || isMobileConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(81, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendReset();
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Forwards to pushUserProfile and so shares key 82.
     */
    public boolean pushProfile(ResultDispatcher callback, int delay) {
        return pushUserProfile(callback, delay);
    }

    /**
     * Key 82, gated on the service connection; the posted call is sendFirmwareQuery.
     */
    public boolean pushUserProfile(ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(82, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendFirmwareQuery();
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 41; addr, text and len are passed to sendTextAction unchanged.
     */
    public boolean sendText(String addr, String nodeHandle, String text, int len, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(41, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendTextAction(addr, nodeHandle, text, len);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 84; posts sendBatteryQuery, which takes no arguments.
     */
    public boolean queryBattery(ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(84, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendBatteryQuery();
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Key 85; posts sendPinCode with the two node strings.
     */
    public boolean sendPinCodeRequest(String nodeId, String nodeHandle, ResultDispatcher callback, int delay) {
        boolean result;
        if (callback == null || !callback.hasListener()) {
            return false;
        }
        if (isServiceConnected()) {
            result = true;
            callback.setRequestId(nextRequestId());
            this.pendingCallbacks.put(85, callback);
            this.workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ServiceController.this.service != null) {
                            ServiceController.this.service.sendPinCode(nodeId, nodeHandle);
                        }
                    } catch (Exception e) {
                        callback.dispatch(ResultDispatcher.ResultCode.EXCEPTION, e);
                    }
                }
            }, (long) delay);
        } else {
            result = false;
            callback.dispatch(ResultDispatcher.ResultCode.FAILURE, null);
        }
        return result;
    }

    /**
     * Increments, then wraps. Ids run from 1 up to 100000000; the next call makes 100000001, which
     * exceeds the limit and resets to 0. So 0 is returned once before 1 comes round again.
     */
    protected int nextRequestId() {
        this.requestCounter++;
        if (100000000 < this.requestCounter) {
            this.requestCounter = 0;
        }
        return this.requestCounter;
    }

    /**
     * Called from the receiver, which runs on the main thread because it was registered without a
     * handler. No dialog and progress short of maxSize opens one; an open dialog with progress
     * short of maxSize is updated; progress equal to maxSize closes any open dialog. Example with
     * maxSize 500: 0 opens, 250 shows 250 of 500, 500 closes.
     */
    public void updateFirmwareProgress(int progress, int maxSize) {
        try {
            // A new dialog starts at 0 of 100, not at the received values, and the next broadcast
            // shows the real ones. progress equal to maxSize with no dialog open does nothing.
            if (updateDialog == null && progress != maxSize) {
                // Built on activityContext with a title string read through appContext. If either
                // step throws, the catch only prints the stack trace.
                updateDialog = new ProgressDialogView(activityContext);
                updateDialog.setCanceledOnTouchOutside(false);
                updateDialog.setTitle(appContext.getString(R.string.activity_watch_update));
                updateDialog.updateProgress(0, 100);
                updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling raises the cloud interrupt flag and forgets the dialog. A
                        // later broadcast below maxSize opens a new one.
                        CloudSyncManager.interrupted = true;
                        updateDialog.dismiss();
                        updateDialog = null;
                    }
                });
                updateDialog.show();
            } else if (progress != maxSize) {
                // Also reached when progress exceeds maxSize, because only equality closes the
                // dialog.
                updateDialog.updateProgress(progress, maxSize);
            } else if (updateDialog != null) {
                updateDialog.dismiss();
                updateDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes and forgets the open dialog; does nothing when none is open.
     */
    public void dismissUpdateDialog() {
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    /**
     * Turns one key and result into a single dispatch and removes the entry. A key with no stored
     * callback is ignored. result 0 gives FAILURE with the text Fail...; any other value gives OK
     * with a response chosen by key. Any exception, including one thrown by a callback, is
     * swallowed, and the entry is then left in the map.
     */
    private void handleResult(int requestCode, int result, Bundle data) {
        try {
            // A result for key 130 first sends DUPLICATED with the text KeepAlwaysConnect to any
            // callback under key 2081. That callback stays stored.
            if (130 == requestCode) {
                ResultDispatcher callback = this.pendingCallbacks.get(2081);
                if (callback != null) {
                    callback.dispatch(ResultDispatcher.ResultCode.DUPLICATED, "KeepAlwaysConnect");
                }
            }
            if (this.pendingCallbacks.containsKey(requestCode)) {
                Object response = null;
                ResultDispatcher callback2 = this.pendingCallbacks.get(requestCode);
                if (result == 0) {
                    callback2.dispatch(ResultDispatcher.ResultCode.FAILURE, "Fail...");
                    this.pendingCallbacks.remove(Integer.valueOf(requestCode));
                    return;
                }
                // Key 7 is answered with the bound service's connected devices, keys 16, 17 and 18
                // with data read from HmpClient, and every other key with a null response.
                if (requestCode != 7) {
                    switch (requestCode) {
                        case 16:
                            response = HmpClient.getInstance().getWeightEntries();
                            break;
                        case 17:
                            response = HmpClient.getInstance().getCalorieEntries();
                            break;
                        case 18:
                            response = HmpClient.getInstance().getWeightPlan();
                            break;
                    }
                } else {
                    // Reads this.service directly. If the binding is gone, the
                    // NullPointerException is swallowed by the catch and the callback under key 7
                    // stays pending.
                    response = this.service.getConnectedDevices();
                }
                callback2.dispatch(ResultDispatcher.ResultCode.OK, response);
                this.pendingCallbacks.remove(Integer.valueOf(requestCode));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * This action list has to match the branches in serviceReceiver. An action left out here never
     * reaches onReceive, and one added here without a branch is dropped there.
     */
    private static IntentFilter buildReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galvevik.dountapp.hivivoservice.ACTION_GATT_CONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DEVICES_DISCOVERED");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_ATTRIBUTE_WRITE");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_ATTRIBUTE_READ");
        filter.addAction("com.galvevik.dountapp.ACTION_FW_UPDATE_PROGRESS");
        filter.addAction("com.galvevik.dountapp.hivivoservice.ACTION_CLOUD");
        filter.addAction("com.galvevik.dountapp.hivivoservice.ACTION_HMP_EVENT");
        return filter;
    }

}
