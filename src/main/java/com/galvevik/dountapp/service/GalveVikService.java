/*
 * Runs a background Android service that drives a Bluetooth LE link through a BleManager and a
 * work queue, and turns phone events into requests for the paired device. Bound clients get the
 * service through ServiceBinder and call its public send and query methods; each one builds a Work
 * item with the MessageFactory singleton, usually records the address in the static targetAddress,
 * and queues the item with addWork. Task results are reported through onResult, which routes them
 * by task type to broadcasts. GATT connect, read and write results also go through
 * checkBleActionResult, which counts failures in UserPreferences and swaps in a new BleManager
 * when failures persist. SystemEventReceiver is registered in initWorker and removed in
 * releaseWorker; it forwards notification-sync, SMS and call-state broadcasts to the device, and
 * releases or rebuilds the manager as the Bluetooth adapter turns off or on.
 */
package com.galvevik.dountapp.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.ble.BleManager;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;
import com.galvevik.dountapp.service.libs.workqueue.HmpEventTask;
import com.galvevik.dountapp.service.libs.workqueue.Work;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GalveVikService extends BaseService {

    private String TAG2 = GalveVikService.class.getSimpleName();

	/**
	 * Points at this service once initWorker runs; the receiver passes it as the Context for
	 * preferences and contact lookups, so those paths rely on initWorker having run first.
	 */
	private GalveVikService context = null;
    /**
     * Current BLE manager: replaced by checkBleActionResult after repeated failures, set to null
     * when the adapter turns off, and recreated by initBleManager, so code using it may see a
     * different instance, or null, between calls.
     */
    private BleManager bleManager = null;
    /**
     * Devices reported by the last device-found event; null until then, emptied by syncTime, and
     * returned as is by getConnectedDevices.
     */
    private List<BluetoothDevice> connectedDevices = null;

    private ServiceBinder binder = null;

    /**
     * Persistent settings: paired MAC, login email, alert switches, and the BLE failure and
     * renewal counters; created in initWorker, so anything reading it needs the service
     * initialized.
     */
    private UserPreferences prefence = null;
    /**
     * Created together with the service object, but it only receives broadcasts between
     * registration in initWorker and unregistration in releaseWorker.
     */
    protected SystemEventReceiver systemEventReceiver = new SystemEventReceiver();

    /**
     * Static, so every instance of the service shares it; each send method that takes an address
     * overwrites it first, and the call and message paths set it to the login email, so it holds
     * whichever address was used last.
     */
    private static String targetAddress = "";

    //----------- FOR LOG ---------//
    private String serviceStartTime = "";
    //----------- For Log -------------//


    @Override
    public void initWorker() {

        // Timestamp that tags this service lifetime in the file log; every checkBleActionResult
        // entry carries it, so entries from different starts can be told apart.
        serviceStartTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( new Date() );
        FileLogger.getInstance().log(TAG2, "[onServiceCreate] " + serviceStartTime);

        // The manager is created and initialized before the receiver is registered, so a Bluetooth
        // state broadcast that arrives right after registration finds a manager to release or
        // reuse.
        initBleManager();

        context = this;
        prefence = new UserPreferences(this);


        // From API 33 the receiver is registered as not exported, so only system broadcasts and
        // ones sent by this app reach it; the sync-notification broadcast sent by the SMS path
        // names this package, so it still gets through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(systemEventReceiver, createReceiverFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(systemEventReceiver, createReceiverFilter());
        }

        Log.e(TAG2, "onServiceCreate");

        // Resets the renewal counter and stamps the renewal and keep-alive times with now;
        // checkBleActionResult only renews after more than a minute past the stored renewal time,
        // so no renewal can happen in the first minute after start. The persisted failure count is
        // left as it is.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        prefence.setBleRenewCount(0);
        prefence.setBleRenewTime(currentTime);
        prefence.setWorkKeepAliveTime(currentTime);
		
		//------ watch dog service ---//
		startService(new Intent(this, WatchDogService.class));
    }

    /**
     * Stops broadcasts before closing the manager, so no receiver callback reaches the manager
     * while it is being closed; the null check covers the case where Bluetooth was turned off and
     * releaseBleManager had already cleared it.
     */
    @Override
    public void releaseWorker() {
        FileLogger.getInstance().log(TAG2, "[onServiceDestroy] " + serviceStartTime);

        unregisterReceiver(systemEventReceiver);
        if (null != bleManager) {
            bleManager.close();
        }
    }

    /**
     * Creates one ServiceBinder on the first bind and returns that same object to every later
     * bind.
     */
    @Override
    public Binder createBinder() {
        Log.e(TAG2, "onServiceBind");
        if (binder == null) {
            binder = new ServiceBinder();
        }
        return binder;
    }

    @Override
    public boolean handleUnbind(Intent intent) {
        return true;
    }

    /**
     * errorType carries the event or action code within each task type, and object is read only
     * for BLE results.
     */
    @Override
    public void onResult(int type, int errorType, boolean ret, Object object)
    {
        // 16: BLE task, 17: cloud task, 18: HMP task
        if (type == 16) {
            handleGattEvent(errorType, ret, object);
        } else if (type == 17) {
            sendCloudEvent(errorType, ret);
        } else if (type == 18) {
            sendHmpEvent(errorType, ret);
        }
    }

	/**
	 * For connect, read and write it first runs checkBleActionResult, which may replace
	 * bleManager, and then broadcasts the outcome. The read and write cases require object to be
	 * an Integer and the firmware progress case a Bundle; any other type throws ClassCastException
	 * here. Unlisted codes are ignored.
	 */
	private void handleGattEvent(int errorType, boolean ret, Object object) {
        Bundle gattBundle = null;

        switch (errorType)
        {
            case 2: // connect
                checkBleActionResult("CONNECT", ret);

                gattBundle = new Bundle();
                // Connect reports its result as an int, 1 for success and 0 for failure, while the
                // write case below puts a boolean under the same key, so receivers must read the
                // type that matches the action.
                gattBundle.putInt("action_result", (ret == false ? 0 : 1));
                // Stores the event code itself, 2 here, under the write attribute key.
                gattBundle.putInt("write_attribute", errorType);

                sendActionBroadcast("com.galvevik.dountapp.hivivoservice.ACTION_GATT_CONNECTED", gattBundle);
                break;

            case 4: // read
                checkBleActionResult("READ", ret);

                gattBundle = new Bundle();
                gattBundle.putInt("read_attribute", ((Integer)object).intValue());
                gattBundle.putInt("action_status", (ret == false ? 0 : 1));

                sendActionBroadcast("com.example.bluetooth.le.ACTION_GATT_ATTRIBUTE_READ", gattBundle);
                break;

            case 5: // write
                checkBleActionResult("WRITE", ret);

                gattBundle = new Bundle();
                gattBundle.putInt("write_attribute", ((Integer)object).intValue());
                gattBundle.putBoolean("action_result", ret);

                sendActionBroadcast("com.example.bluetooth.le.ACTION_GATT_ATTRIBUTE_WRITE", gattBundle);
                break;

            case 6: // scan
                // A scan result only clears the manager's scanning flag; no broadcast is sent.
                bleManager.setScanning(false);
                break;

            case 7: // device found
                // Keeps the manager's found-device list for getConnectedDevices; the broadcast
                // carries no data, so listeners fetch the list through the bound service.
                connectedDevices = bleManager.getFoundDevices();
                sendActionBroadcast("com.example.bluetooth.le.ACTION_GATT_DEVICES_DISCOVERED", new Bundle());
                break;

            case 48: // firmware update progress
                // The progress Bundle from the task is forwarded unchanged as the broadcast
                // extras.
                sendActionBroadcast("com.galvevik.dountapp.ACTION_FW_UPDATE_PROGRESS", (Bundle)object);
                break;

            default:
                break;
        }
    }

    /**
     * Puts the HMP event code and result under the keys HmpEventTask defines, so receivers read
     * them with the same constants.
     */
    private void sendHmpEvent(int errorType, boolean ret) {
        Bundle hmpBundle = new Bundle();

        hmpBundle.putInt(HmpEventTask.EVENT_ID_KEY, errorType);
        hmpBundle.putBoolean(HmpEventTask.EVENT_RESULT_KEY, ret);
        sendActionBroadcast("com.galvevik.dountapp.hivivoservice.ACTION_HMP_EVENT", hmpBundle);
    }

    private void sendCloudEvent(int errorType, boolean ret) {
        Bundle cloudBundle = new Bundle();
        cloudBundle.putInt("action_type", errorType);
        cloudBundle.putBoolean("action_result", ret);

        sendActionBroadcast("com.galvevik.dountapp.hivivoservice.ACTION_CLOUD", cloudBundle);
    }

    /**
     * Copies the bundle into an implicit broadcast for the given action; no package or permission
     * is set on the intent.
     */
    private void sendActionBroadcast(String action, Bundle actionBundle) {
        Intent intent = new Intent(action);
        intent.putExtras(actionBundle);
        sendBroadcast(intent);
    }

    /*************************
     * APIs
     *************************/
	
    public boolean isConnected()
    {
        // Reports whether the manager says Bluetooth is enabled, not whether a device link exists,
        // and false once the manager has been released. The receiver uses this result to drop
        // phone events while Bluetooth is unavailable.
        boolean connected = false;

        if (null != bleManager) {
           connected = bleManager.isBluetoothEnabled();
        }

        return connected;
    }

    /**
     * Creates a manager only when none exists, then always runs initBluetooth on it; called at
     * start and when the adapter turns back on.
     */
    public void initBleManager() {
        if (null == bleManager) {
            bleManager = new BleManager(this, this);
        }

        if (null != bleManager) {
            bleManager.initBluetooth();
        }
    }

    /**
     * Queues a header work item from the factory; no Bluetooth check is made here.
     */
    public void startScan() {
        MessageFactory factory = MessageFactory.getInstance();
        Work msg = factory.createHeader();

        addWork(msg);
    }

    /**
     * Queues the time request only when the manager exists and Bluetooth is enabled or can be
     * initialized now; otherwise the call does nothing. The old device list is emptied first, so
     * getConnectedDevices returns an empty list until the next device-found event.
     */
    public void syncTime(long time) {
        if (null != bleManager && ( bleManager.isBluetoothEnabled() || bleManager.initBluetooth() )) {
            if (null != connectedDevices) {
                connectedDevices.clear();
            }

            MessageFactory factory = MessageFactory.getInstance();
            Work msg = factory.buildScanTimeRequest(bleManager, time);

            addWork(msg);
        }
    }

    public void requestDeviceInfo(String fmac, String mac) {
        // Same enabled-or-initialize gate as syncTime; mac is stored in targetAddress, but only
        // fmac goes into the request.
        if (bleManager.isBluetoothEnabled() || bleManager.initBluetooth()) {
            targetAddress = mac;
            Work msg = MessageFactory.getInstance().buildStringRequest(bleManager, fmac);
            addWork(msg);
        }
    }

    public void sendRecordAction(String fmac, String mac, int cmd, int value) {
        // This and the send methods below store the address in targetAddress and queue the request
        // without checking Bluetooth state; each request is built against whatever manager is
        // current at call time.
        targetAddress = mac;
        Work msg = MessageFactory.getInstance().buildWriteAttr32Request(bleManager, fmac, mac, value, cmd);
        addWork(msg);
    }

    public void sendNotifyAction(String fmac, String mac, String name, boolean on) {
        targetAddress = mac;
        // This builder takes the address before fmac, unlike most builders here, so the argument
        // order must follow each factory method.
        Work msg = MessageFactory.getInstance().buildAlarmToggleRequest(bleManager, targetAddress, name, on, fmac);
        addWork(msg);
    }

    public void sendMultiWrite(String fmac, String mac, String[] nameArray, int[] valueArray) {
        targetAddress = mac;
        Work msg = MessageFactory.getInstance().buildAlarmsRequest(bleManager, targetAddress, nameArray, valueArray, fmac);
        addWork(msg);
    }

    public void sendQuery(String fmac, String mac, int type1, int type2) {
        targetAddress = mac;
        Work msg = MessageFactory.getInstance().buildSurfaceRequest(bleManager, fmac, targetAddress, type1, type2);
        addWork(msg);
    }

    public void sendIndexedAction(String fmac, String mac, int cmd) {
        targetAddress = mac;
        Work msg = MessageFactory.getInstance().buildLanguageRequest(bleManager, fmac, targetAddress, cmd);
        addWork(msg);
    }

    public void sendReadRequest(String fmac, String mac) {
        targetAddress = mac;
        Work msg = MessageFactory.getInstance().buildWriteAttr53Request(bleManager, fmac, targetAddress);
        addWork(msg);
    }

    public void sendUpdate(String fmac, String mac, int cat1, int cat2) {
        targetAddress = mac;
        Work msg = MessageFactory.getInstance().buildFeatureParamRequest(bleManager, fmac,targetAddress,cat1,cat2);
        addWork(msg);
    }

    public void sendToggle(String fmac, String mac, int cat, boolean enabled) {
        targetAddress = mac;
        Work msg = MessageFactory.getInstance().buildFeatureActiveRequest(bleManager, fmac, targetAddress, cat, enabled);
        addWork(msg);
    }

    public void sendDelete(String fmac, String address) {
        targetAddress = address;
        Work message = MessageFactory.getInstance().buildWriteAttr35Request(bleManager, fmac, targetAddress);
        addWork(message);
    }

    public void sendClear(String fmac, String address) {
        targetAddress = address;
        Work message = MessageFactory.getInstance().buildWriteAttr38Request(bleManager, fmac, targetAddress);
        addWork(message);
    }

    public void sendTextAction(String name, String address, String fmac, int size) {
        targetAddress = address;
        // Queues a firmware chunk request built from name, address, fmac and size.
        Work msg = MessageFactory.getInstance().buildFirmwareChunkRequest(bleManager, name, targetAddress, fmac, size);
        addWork(msg);
    }

    public void sendNamedAction(String fmac, String mac, int cmd, String value) {
        targetAddress = mac;
        // The call path uses this: cmd is the call state and value is the caller name or number.
        Work msg = MessageFactory.getInstance().buildPhoneCallRequest(bleManager, fmac, targetAddress, cmd, value);
        addWork(msg);
    }

    public void sendSyncNotification(String fAddr, String address, String app, String title, String subtitle, String time, String body) {
        targetAddress = address;

        // Used by onReceiveMsg both for app notifications and for SMS that come back through the
        // sync action.
        Work msg = MessageFactory.getInstance().buildNotificationRequest(bleManager, fAddr, targetAddress, app, title, subtitle, time, body);
        addWork(msg);
    }

    public void sendAlarm(String fAddr, String address) {
        targetAddress = address;
        // The address comes before fAddr here, while sendSchedule below passes fAddr first.
        Work msg = MessageFactory.getInstance().buildWriteAttr129Request(bleManager, targetAddress, fAddr);
        addWork(msg);
    }

    public void sendMode(String fAddr, String address) {
        targetAddress = address;
        Work msg = MessageFactory.getInstance().buildReadAttr130Request(bleManager, targetAddress, fAddr);
        addWork(msg);
    }

    public void sendReminder(String fAddr, String address) {
        targetAddress = address;
        Work msg = MessageFactory.getInstance().buildReadAttr131Request(bleManager, targetAddress, fAddr);
        addWork(msg);
    }

    public void sendMessageAction(String fAddr, String address) {
        targetAddress = address;
        Work msg = MessageFactory.getInstance().buildReadAttr132Request(bleManager, targetAddress, fAddr);
        addWork(msg);
    }

    public void sendSchedule(String fAddr, String address) {
        targetAddress = address;
        Work msg = MessageFactory.getInstance().buildWriteAttr133Request(bleManager, fAddr, targetAddress);
        addWork(msg);
    }

    public void disconnect() {
        Work  msg = MessageFactory.getInstance().buildCommandRequest(bleManager);
        addWork(msg);
    }

    /**
     * Returns the stored list itself, which is null before any device-found event.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        return connectedDevices;
    }

    public void sendSyncRequest() {
        // This and the commands below take no manager or address; each only hands a factory-built
        // work item to the queue.
        addWork(MessageFactory.getInstance().createCommand90());
    }

    public void sendRefresh() {
        addWork(MessageFactory.getInstance().createCommand80());
    }

    public void sendLookup(String email, String password) {
        // The email and password go straight into the work item.
        Work refresh = MessageFactory.getInstance().createCommand86(email, password);
        addWork(refresh);
    }

    public void sendReset() {
        Work refresh = MessageFactory.getInstance().createCommand81();
        addWork(refresh);
    }

    public void sendFirmwareQuery() {
        Work msg = MessageFactory.getInstance().createCommand82();
        addWork(msg);
    }

    public void sendBatteryQuery() {
        Work msg = MessageFactory.getInstance().createCommand84();
        addWork(msg);
    }

    public void sendPinCode(String handle, String pinCode) {
        Work msg = MessageFactory.getInstance().createCommand85(handle, pinCode);
        addWork(msg);
    }

    protected void onIncomingCall(int state, String phone) {
        // state is 0 while ringing, 255 once idle or off-hook
        if (isConnected()) {
            // Drops the call event unless Bluetooth is enabled. The paired MAC and the login email
            // from preferences become the device and target addresses, and nothing is sent when
            // either is empty.
            String fAddress = prefence.getPairedMacAddress();
            targetAddress = prefence.getLoginEmail();
            if (!fAddress.equals("") && !targetAddress.equals("")) {
                sendNamedAction(fAddress, targetAddress, state, phone);
            }
        }
    }

    /**
     * Has no Bluetooth check of its own; the receiver's isConnected gate covers it. Both the
     * paired MAC and the login email must be non-empty, otherwise the message is dropped and an
     * error is logged.
     */
    protected void onReceiveMsg(String app, String title, String subtitle, String date, String body) {
        String fAddress = prefence.getPairedMacAddress();
        targetAddress = prefence.getLoginEmail();

        if (!fAddress.equals("") && !targetAddress.equals("")) {
            sendSyncNotification(fAddress, targetAddress, app, title, subtitle, date, body);
        } else {
            FileLogger.getInstance().log(TAG2, "[GalveVikService.onReceiveMsg...] error");
        }
    }

    /**
     * Assumes a manager exists; afterwards isConnected returns false until onBluetoothOn creates a
     * new one.
     */
    protected void releaseBleManager() {
        bleManager.close();
        bleManager = null;
    }

    protected void onBluetoothOn() {
        initBleManager();
    }

    /***********************
     * Private function..
     ***********************/
    protected void checkBleActionResult(String action, boolean result) {
        // Tracks BLE failures in preferences, so the counts outlive service restarts, and replaces
        // the manager when failures persist. Each failure raises the fail count and tries the
        // manager's lock; a success clears both counters if any failure had been counted.
        FileLogger.getInstance().log(TAG2, "[checkBleActionResult] Service(" + serviceStartTime + ") : Action = " + action + ", Result = " + result);

        int bleFailCount = prefence.getBleFailCount();
        int renewCount = prefence.getBleRenewCount();
        long lastRenewTime = prefence.getBleRenewTime();

        long currentT = Calendar.getInstance().getTimeInMillis();

        if (false == result) {
            bleFailCount += 1;
            prefence.setBleFailCount(bleFailCount);
            FileLogger.getInstance().log(TAG2, "[checkBleActionResult] ===== connect fail : " + bleFailCount + " =====");

            if (null != bleManager) {
                if (!bleManager.tryLock()) {
                    FileLogger.getInstance().log(TAG2, "[checkBleActionResult] checkLock fail");
                }
            }

            // after repeated failures, replace the BleManager at most once a minute
            if (2 <= bleFailCount && 60*1000 < (currentT - lastRenewTime)) {
                // Example: the fail count goes from 1 to 2 and the last renewal was 70000 ms ago;
                // 70000 > 60000, so the manager is renewed and renewCount rises by one. Had it
                // been 30000 ms, nothing is renewed, and later failures keep counting until the
                // minute has passed.
                renewCount += 1;

                FileLogger.getInstance().log(TAG2, "[checkBleActionResult] renew BleManager(" + renewCount + ")");
                prefence.setBleRenewCount(renewCount);
                prefence.setBleRenewTime(currentT);

                // A renewal does not reset the fail count, so while failures continue a new
                // manager can be created about once a minute.
                BleManager newBleManager = new BleManager(this, this);
                if (true != newBleManager.initBluetooth()) {
                    FileLogger.getInstance().log(TAG2, "[checkBleActionResult] newBleManager.init() failed.");
                }

                // The new manager is swapped in before the old one is closed, so bleManager never
                // refers to a closed instance; the swap happens even when the new manager failed
                // to initialize.
                BleManager destroyBleManger = bleManager;
                bleManager = newBleManager;
                destroyBleManger.close();
            }
        } else {
            // Preferences are written only when a failure had been counted, so plain successes
            // cause no writes; the renewal time is kept.
            if (0 != bleFailCount) {
                prefence.setBleRenewCount(0);
                prefence.setBleFailCount(0);
            }
        }
    }

    /**
     * The four actions that SystemEventReceiver dispatches on: the phone, SMS and adapter
     * broadcasts come from the system, and the sync action comes from this app.
     */
    private static IntentFilter createReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.asus.galvevik.SYNCNOTIFICATION");
        filter.addAction("android.intent.action.PHONE_STATE"); // PHONE_STATE
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        return filter;
    }

    /**
     * Looks up a phone number in the contacts provider and returns the display name of the first
     * match, or null when the query gives no cursor or no rows; the cursor is closed on both
     * paths. The number is URI-encoded before it is appended to the filter URI.
     */
    public static String lookupContactName(Context context, String address) {
        String displayName = null;
        context.getContentResolver();
        String[] projectionLegacy = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, "_id" };

        Uri legacyUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        Cursor contactLookupCursor = context.getContentResolver().query(legacyUri, projectionLegacy, null, null, null);
        if (null != contactLookupCursor) {
            if (contactLookupCursor.moveToFirst()) {
                displayName = contactLookupCursor.getString(contactLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            contactLookupCursor.close();
        }
        return displayName;
    }

    /***********************
     * Inner Class
     ***********************/
    public class ServiceBinder extends Binder {
        /**
         * Gives bound clients the running service, so they can call its public methods directly.
         */
        public GalveVikService getService() {
            return GalveVikService.this;
        }
    }

    public class SystemEventReceiver extends BroadcastReceiver {

        @Override

        public void onReceive(Context context, Intent intent) {

            // An exception from any branch, such as a missing call state extra, is caught and
            // logged rather than propagating. Apart from adapter state changes, broadcasts are
            // ignored while Bluetooth is not enabled, so the manager can still be rebuilt when
            // Bluetooth returns.
            try {
                if ((intent != null) && intent.getAction() != null && (isConnected() || intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED"))) {

                    String action = intent.getAction();
                    if (action.equals("com.asus.galvevik.SYNCNOTIFICATION")) {

                        String appName = intent.getStringExtra("name");
                        String title = intent.getStringExtra("title");
                        String subtitle = intent.getStringExtra("subtitle");
                        String time = intent.getStringExtra("time");
                        String body = intent.getStringExtra("body");

                        // Extras that are missing arrive as null and are passed on unchanged.
                        GalveVikService.this.onReceiveMsg(appName, title, subtitle, time, body);
                    } else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                        /*
                         * SMS handling!
                         */
                        UserPreferences pref = new UserPreferences(GalveVikService.this.context);

                        // SMS are forwarded only after first use is over and the message alert
                        // switch is on; a fresh UserPreferences is read for each broadcast.
                        if (!pref.isFirstUse() && pref.isMessageAlertOn()) {

                            Bundle extras = intent.getExtras();

                            if (null != extras) {
                                try {
                                    // raw PDUs of the received messages
                                    Object[] smsextras = (Object[]) extras.get("pdus");
                                    // A missing pdus entry leaves the array null and the loop
                                    // throws, which the catch below logs; each PDU is forwarded as
                                    // its own notification.
                                    for (int i = 0; i < smsextras.length; i++) {

                                        SmsMessage smsmsg = SmsMessage.createFromPdu((byte[]) smsextras[i]);

                                        Calendar mCalendar = Calendar.getInstance();
                                        // Clearing first and then setting the time turns the
                                        // message timestamp into local calendar fields.
                                        mCalendar.clear();
                                        mCalendar.setTimeInMillis(smsmsg.getTimestampMillis());

                                        // Builds yyyyMMdd'T'HHmmss from local fields; MONTH is
                                        // zero-based, so 1 is added, and each part is zero-padded,
                                        // so month index 2 becomes "03" and minute 7 becomes "07".
                                        String sms_time = mCalendar.get(Calendar.YEAR) + String.format("%02d", mCalendar.get(Calendar.MONTH) + 1) + String.format("%02d", mCalendar.get(Calendar.DAY_OF_MONTH)) + "T"
                                                + String.format("%02d", mCalendar.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", mCalendar.get(Calendar.MINUTE)) + String.format("%02d", mCalendar.get(Calendar.SECOND));

                                        // The sender is shown by contact name when one is found,
                                        // by raw number otherwise, and by a placeholder when the
                                        // SMS has no address.
                                        String address = smsmsg.getDisplayOriginatingAddress();
                                        if (null == address) {
                                            address = "UNKNOWN NUMBER";
                                        } else {
                                            String displayName = GalveVikService.lookupContactName(GalveVikService.this.context, address);
                                            if (displayName != null) {
                                                address = displayName;
                                            }
                                        }

                                        String body = smsmsg.getDisplayMessageBody();

                                        // The SMS is not passed to onReceiveMsg directly: it is
                                        // re-sent as a sync-notification broadcast limited to this
                                        // package, which comes back into this receiver and takes
                                        // the notification path with app name SMS and an empty
                                        // subtitle.
                                        Intent sync_intent = new Intent();
                                        sync_intent.setAction("com.asus.galvevik.SYNCNOTIFICATION");
                                        sync_intent.setPackage(GalveVikService.this.getPackageName());
                                        sync_intent.putExtra("name", "SMS");
                                        sync_intent.putExtra("title", address);
                                        sync_intent.putExtra("subtitle", "");
                                        sync_intent.putExtra("time", sms_time);
                                        sync_intent.putExtra("body", body);

                                        GalveVikService.this.sendBroadcast(sync_intent);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (action.equals("android.intent.action.PHONE_STATE")) {

                        // Call alerts use the service's own preferences object and need first use
                        // to be over and the call alert switch on.
                        if (!prefence.isFirstUse() && prefence.isCallAlertOn()) {
                            if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                                String number = intent.getStringExtra("incoming_number");

                                if (null == number) {
                                    number = "UNKNOWN NUMBER";
                                } else {
                                    String displayName = GalveVikService.lookupContactName(GalveVikService.this.context, number);

                                    if (null != displayName) {
                                        // Names longer than 16 characters are cut to their first
                                        // 15, so a 20-character name becomes 15 characters, while
                                        // a name of exactly 16 is kept whole.
                                        if (displayName.length() > 16) {
                                            number = displayName.substring(0, 15);
                                        } else {
                                            number = displayName;
                                        }
                                    }
                                }

                                GalveVikService.this.onIncomingCall(0, number);
                            } else if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                // Idle and off-hook both send 255 with an empty name.
                                GalveVikService.this.onIncomingCall(255, "");
                            } else if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                GalveVikService.this.onIncomingCall(255, "");
                            }
                        }
                    } else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                        // Only the final OFF and ON states act; turning-on and turning-off
                        // transitions, and a missing extra read as -1, are ignored. OFF closes and
                        // clears the manager, and ON creates or reinitializes it.
                        if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == BluetoothAdapter.STATE_OFF) {
                                GalveVikService.this.releaseBleManager();
                        } else if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1) == BluetoothAdapter.STATE_ON) {
                                GalveVikService.this.onBluetoothOn();
                        }
                    }
                }
            } catch (Exception e) {
                FileLogger.getInstance().log(TAG2, "[IncomingCall]" + e.toString());
            }
        }
    }
}
