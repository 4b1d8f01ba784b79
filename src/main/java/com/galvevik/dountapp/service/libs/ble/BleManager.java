/*
 * Links the app to a Bluetooth LE watch: it scans for nearby devices, connects through a
 * GattConnection, and reads or writes characteristics on request. Reads and writes share one busy
 * flag, so only one runs at a time. Each write picks its packet by an integer mode taken from a
 * Bundle. Multi-step transfers (record pull, firmware upload, notification upload) poll
 * GattConnection's state every 20 ms, act at once on each new state, and repeat a step while the
 * state stays unchanged. They end on success, on timeout, or when the static
 * CloudSyncManager.interrupted flag is set. A static field tracks the newest manager, and
 * constructing another closes the previous one; initBluetooth must succeed before scanning,
 * because scanning uses the adapter it stores.
 */
package com.galvevik.dountapp.service.libs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.health.RecordParser;
import com.galvevik.dountapp.service.libs.health.PacketCodec;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.records.CloudSyncManager;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;
import com.galvevik.dountapp.service.libs.workqueue.WorkQueueManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Every packet value sent here comes from the unqualified build methods inherited through
 * PacketBuilder. This class decides which packet to send, when to send it, and on which
 * characteristic.
 */
public class BleManager extends PacketBuilder {
    /**
     * getFoundDevices keeps only devices whose name contains this text, so a name with extra text
     * before or after it also matches.
     */
    public static final String WATCH_NAME = "VivoWatch";

    private final static String TAG = BleManager.class.getSimpleName();
    /**
     * Newest manager constructed; the constructor closes the one held here unless it is already
     * closed, then replaces it.
     */
    private static BleManager instance = null;
    private Context context = null;
    /**
     * Set to null by close(). connect() recreates it when null, but most other methods use it
     * directly and land in their catch blocks when it is null.
     */
    private GattConnection gatt = null;
    /**
     * Stored by initBluetooth; setScanning, isBluetoothEnabled, startScan and stopScan use it
     * without a null check.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner = null;
    private ScanSettings scanSettings = null;
    /**
     * Refreshed from gatt on every lookupCharacteristic call.
     */
    private List<BluetoothGattService> services = null;
    /**
     * True from setScanning(true) until the 8-second timer or setScanning(false) clears it.
     */
    private boolean scanning;
    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so the
     * scan timeout callback runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Busy flag behind acquireLock and releaseLock: true means no read or write is in progress.
     */
    private boolean idle = true;
    /**
     * Static, so it is shared by all manager instances. It is set only when a notification upload
     * (write mode 36) succeeds.
     */
    private static long lastWriteTime = 0;
    /**
     * Filled by receiveRawData, cleared at the start of each pull, and passed to packetSender
     * after a successful one.
     */
    private ArrayList<byte[]> pendingPackets = new ArrayList<byte[]>();
    private RecordParser packetSender = null;
    /**
     * Passed to gatt.readCharacteristic and used for firmware-upload progress reports.
     */
    private WorkQueueManager.ResultListener progressListener = null;

    /**
     * The previous manager is closed before this one replaces it in instance. gatt starts at state
     * 0, the same state each transfer loop sets before it begins.
     */
    public BleManager(Context context, WorkQueueManager.ResultListener progressListener){
        if(instance != null && true != instance.closed) {
            instance.close();
        }
        instance = this;
        this.context = context;
        this.progressListener = progressListener;
        gatt = new GattConnection(context);
        gatt.setState(0);

        // The field starts as null, so this is always true and each manager gets its own
        // RecordParser.
        if(packetSender == null) {
            packetSender = new RecordParser(context);
        }
    }

    /**
     * Epoch milliseconds of the last successful notification upload in this process, or 0 if none
     * has happened.
     */
    public static long getLastWriteTime() { return lastWriteTime; }

    /**
     * Besides returning false, shows a short toast when the device lacks the BLE feature.
     */
    private boolean isBleSupported() {
        boolean support = true;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            support = false;
        }
        return support;
    }

    /**
     * Returns true only when the device has BLE, gatt exists and the adapter is enabled. The
     * adapter is fetched once and reused on later calls. An exception while getting it is logged
     * and yields false.
     */
    public boolean initBluetooth() {
        boolean initialized = false;
        if (!isBleSupported()) return initialized;
        if (gatt == null) {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return initialized; // cannot initialize ble control function
        }
        try {
            if (bluetoothAdapter == null) bluetoothAdapter = gatt.initAdapter();
            initialized = bluetoothAdapter.isEnabled();
        }
        catch (Exception ex) {
            Log.e(TAG, "initializing ble function failed.");
        }
        return initialized;
    }

    /**
     * Boxed flag that also serves as the monitor for close() and connect(). Once close() sets it
     * to true, connect() returns false.
     */
    private Boolean closed = false;

    /**
     * Does nothing when already closed or when gatt is null. closed is set before the callbacks
     * are cleared, so the manager counts as closed even if a later step throws; the exception is
     * only logged.
     */
    public void close() {
        synchronized (closed) {
            if (true != closed && gatt != null) {
                try {
                    FileLogger.getInstance().log(BleManager.TAG, "[blemgr] close");
                    closed = true;
                    gatt.clearCallbacks();
                    gatt.close();
                    gatt = null;
                } catch (Exception ex) {
                    FileLogger.getInstance().log(BleManager.TAG, "[blemgr] close ex: " + ex.toString());
                }
            }
        }
    }

    /**
     * Throws NullPointerException until initBluetooth has stored an adapter.
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Test-and-set under the instance monitor: the first caller flips idle to false and gets true;
     * every later caller gets false until releaseLock runs. It never blocks or queues.
     */
    private synchronized boolean acquireLock(){
        boolean locked = false;
        if(idle) {
            idle = false;
            locked = true;
        }
        return locked;
    }

    /**
     * Not synchronized. It must follow a successful acquireLock, as in readAttribute and
     * writeAttribute, where every path past the lock reaches it.
     */
    private void releaseLock(){
        idle = true;
    }

    /**
     * Probe only: it reports whether the lock was free at that instant and frees it again at once,
     * so a true result reserves nothing.
     */
    public boolean tryLock(){
        boolean locked = acquireLock();
        if(locked) releaseLock();
        return locked;
    }

    /**
     * Returns true without a new attempt when a link is already connecting or connected. Returns
     * false when closed, for an empty address, on a failed gatt.connect, or on any exception.
     */
    public boolean connect(String macAddress, int type) {
        try {
            synchronized (closed) {
                if (closed) return false;
                // A null address throws here; the outer catch turns that into false.
                if (macAddress.equals("")) { return false; }
                if (gatt == null) { gatt = new GattConnection(context); }
                // A target other than the paired address forces the disconnected state, so a fresh
                // connect is issued below even while another link is up.
                if (!macAddress.equals(new UserPreferences(context).getPairedMacAddress())) { gatt.setConnectionState(BluetoothProfile.STATE_DISCONNECTED); }
                Calendar calendar = Calendar.getInstance();
                long currentTime = calendar.getTimeInMillis();
                int connectionStatus = gatt.getConnectionState();
                if (connectionStatus == BluetoothProfile.STATE_CONNECTING) {
                    long connectTime = GattConnection.getConnectTime();
                    // Stalled attempt: with a connect time of 100000 ms and now 131000 ms, 31000
                    // exceeds 30000, so the attempt is dropped and restarted below. At exactly
                    // 30000 it is left alone.
                    if (30000 < currentTime - connectTime) {
                        FileLogger.getInstance().log(BleManager.TAG, "[blemgr] ===== connecting no response =====");
                        gatt.setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                        gatt.close();
                    }
                }

                // The state is read again because the stall check above may have changed it.
                if (gatt.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    FileLogger.getInstance().log("VivoWatchLog", "[BluetoothManager][Connecting to Watch]");
                    return gatt.connect(macAddress, type);
                } else {
                    FileLogger.getInstance().log(BleManager.TAG, "[blemgr.connect] not disconnstate (" + gatt.getConnectionState() + ")");
                    return true;
                }
            }
        } catch (Exception e) {
            FileLogger.getInstance().log(BleManager.TAG, "[blemgr.connect] ex: " + e.toString());
            return false;
        }
    }

    /**
     * A null gatt (after close) does nothing, and any exception is swallowed without logging.
     */
    public void disconnect() {
        try {
            if (gatt != null)
            gatt.disconnect();
        } catch (Exception ex) { }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Starting clears old results and seeds the map with the paired watch as the adapter knows it,
     * so getFoundDevices can return it without it being seen in this scan. A start while a scan is
     * running only resets the results; it does not restart the timer or the scan.
     */
    public void setScanning(boolean scanState) {
        if (scanState) {
            devicesByName.clear();
            UserPreferences userPreferences = new UserPreferences(context);
            String pairedMac = userPreferences.getPairedMacAddress();
            // An empty paired address skips the seeding.
            if(!pairedMac.equals("")){
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(pairedMac);
                if(bluetoothDevice != null && bluetoothDevice.getName() != null && !bluetoothDevice.getName().equals("")){
                    devicesByName.put(bluetoothDevice.getName(), bluetoothDevice);
                }
            }
            if (!scanning) {
                // The scan stops itself after 8000 ms; the timer clears scanning before it calls
                // stopScan.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanning = false;
                        stopScan();
                    }
                }, 8000L);

                scanning = true;
                startScan();
            }
        } else {
            // Removes every pending callback on this handler, including the 8-second stop timer,
            // so a later start gets a fresh timer.
            handler.removeCallbacksAndMessages(null);
            scanning = false;
            stopScan();
        }
    }

    private void startScan() {
        bluetoothAdapter.startLeScan(scanCallback);
    }

    private void stopScan() {
        bluetoothAdapter.stopLeScan(scanCallback);
    }

    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    private HashMap<String, BluetoothDevice> devicesByName = new HashMap<>();

    /**
     * Rebuilds and returns the same list object each time, so a list kept from an earlier call
     * changes when this is called again. Devices are keyed by name, so two watches with one name
     * appear once, as the last one seen.
     */
    public List<BluetoothDevice> getFoundDevices() {
        foundDevices.clear();
        for(String name : devicesByName.keySet()){
            if(name.contains(WATCH_NAME)){
                foundDevices.add(devicesByName.get(name));
            }
        }
        return foundDevices;
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback scanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // Unnamed devices are dropped; a device seen again replaces the entry for its
                // name.
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    if(device.getName() != null) {
                        devicesByName.put(device.getName(), device);
                    }
                }
            };

    /**
     * Reports disconnected when gatt is null after close() or when its call throws.
     */
    public int getConnectionState() {
        try {
            return gatt.getConnectionState();
        } catch (Exception e) {
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * The int under the key attribute in extra selects the read: 130 and 2081 both read the
     * battery level, 131 the firmware characteristic, and 132 the serial-number characteristic.
     * Returns false at once while another read or write holds the lock; otherwise it returns
     * gatt.readCharacteristic's result.
     */
    public boolean readAttribute(String macAddress, final String attribute, Bundle extra) {
        boolean r = false;
        try {
            if (!acquireLock()) {
                return r;
            }
            BluetoothGattCharacteristic ch = null;

            // Bundle.getInt gives 0 for a missing key; 0 matches no case and leaves ch null.
            switch (extra.getInt(attribute)) {
                case 130: {
                    ch = lookupCharacteristic(WatchUuids.batteryServiceUuid, WatchUuids.batteryLevelCharUuid);
                    break;
                }

                case 131: {
                    ch = lookupCharacteristic(WatchUuids.deviceInfoServiceUuid, WatchUuids.firmwareCharUuid);
                    break;
                }

                case 132: {
                    ch = lookupCharacteristic(WatchUuids.deviceInfoServiceUuid, WatchUuids.serialNumberCharUuid);
                    break;
                }

                case 2081: {
                    ch = lookupCharacteristic(WatchUuids.batteryServiceUuid, WatchUuids.batteryLevelCharUuid);
                    break;
                }
            }

            // Notifications are turned on and given 100 ms before the read. Only an interrupted
            // sleep is caught here; other exceptions go to the outer catch.
            try {
                gatt.setNotification(ch, true);
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // No read is attempted when no characteristic was found.
            if (ch != null) { r = gatt.readCharacteristic(ch, progressListener); }
        } catch (Exception e) {
            FileLogger.getInstance().log(BleManager.TAG, "[ReadAttribute]" + e.toString());
        }
        releaseLock();
        return r;
    }

    /**
     * Builds a packet for the watch's write characteristic, chosen by the int under the key
     * attribute. Most modes only place a packet in ch and rely on the single write after the
     * switch. Modes 133 and 41 run their own multi-step exchanges. Mode 36 uploads its chunks
     * first, and the common write then sends its final packet. Returns false when the lock is
     * busy, the characteristic is missing, or a step fails.
     */
    public boolean writeAttribute(String macAddress, final String attribute, Bundle extras) {
        boolean writeSuccess = false;
        try {
            if (!acquireLock()) {
                return writeSuccess;
            }
            // A missing key gives 0, which falls to the default case.
            int mode = extras.getInt(attribute);
            // When this is null, nothing is written and false is returned.
            BluetoothGattCharacteristic ch = lookupCharacteristic(WatchUuids.watchServiceUuid, WatchUuids.watchWriteUuid);
            if (ch != null) {
                switch (mode) {
                    case 32: {
                        writeSuccess = true;
                        String userName = extras.getString("user_id");
                        byte[] packet = buildNameChecksumPacket(userName);
                        ch.setValue(packet);
                        break;
                    }

                    case 33: {
                        writeSuccess = true;
                        boolean switchMode = extras.getBoolean("alarm_enable");
                        String alarms = extras.getString("alarm_time_hr");
                        // Mode 33 reads alarm_time_hr as a single String; mode 529 reads the same
                        // key as a String array.
                        byte[] packet = buildPairFlagPacket(alarms, switchMode);
                        ch.setValue(packet);
                        break;
                    }

                    case 34: {
                        writeSuccess = true;
                        int timeFormat = extras.getInt("surface_time_format");
                        int surfaceStyle = extras.getInt("surface_style");
                        byte[] packet = buildTwoBytePacket(timeFormat, surfaceStyle);
                        ch.setValue(packet);
                        break;
                    }

                    case 35: {
                        writeSuccess = true;
                        byte[] packet = buildTimeSyncPacket();
                        ch.setValue(packet);
                        break;
                    }

                    case 36: {
                        String notifyName = extras.getString("notify_name");
                        String notifyTitle = extras.getString("notify_title");
                        String notifySubTitle = extras.getString("notify_subtitle");
                        String notifyTime = extras.getString("notify_time");
                        String notifyBody = extras.getString("notify_body");
                        byte[] packet = buildFiveStringPacket(notifyName, notifyTitle, notifySubTitle, notifyTime, notifyBody);
                        writeSuccess = writeNotifyData(ch, packet);
                        // Only a completed chunk upload updates lastWriteTime; a failure leaves
                        // the earlier value.
                        if(writeSuccess) lastWriteTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    }

                    case 38: {
                        writeSuccess = true;
                        UserPreferences userPreferences = new UserPreferences(context);
                        byte[] packet = buildLongPairPacket(userPreferences.getTargetDailyStep(), userPreferences.getTargetDailyCalories());
                        ch.setValue(packet);
                        break;
                    }

                    case 41: {
                        writeSuccess = true;
                        try {
                            String firmwarePath = extras.getString("fw_path");
                            // fw_offset lets the upload start part-way through the file.
                            int offset = extras.getInt("fw_offset");
                            File firmware = new File(firmwarePath);
                            if(firmware.exists()){
                                // The whole file is loaded into memory before the upload starts.
                                ByteArrayOutputStream outputf = readFileBytes(firmwarePath);
                                byte[] databytes = outputf.toByteArray();
                                int length = outputf.size();
                                outputf.close();

                                writeSuccess = writeFirmware(ch, databytes, offset);
                                // The file is deleted only when writeFirmware reports success, so
                                // a failed or interrupted upload leaves it in place.
                                if(writeSuccess) firmware.delete();
                            }
                            else{
                                writeSuccess = false;
                            }
                        } catch (IOException ex){
                            ex.printStackTrace();
                            writeSuccess = false;
                        }
                        break;
                    }

                    case 49: {
                        writeSuccess = true;
                        int phoneCallMode = extras.getInt("phone_call_mode");
                        String number = extras.getString("phone_call_number");
                        byte[] packet = buildNamedPacket(phoneCallMode, number);
                        ch.setValue(packet);
                        break;
                    }

                    case 50: {
                        writeSuccess = true;
                        int languageIndex = extras.getInt("language_index");
                        byte[] packet = buildBytePacket(languageIndex);
                        ch.setValue(packet);
                        break;
                    }

                    case 51: {
                        writeSuccess = true;
                        int featureId = extras.getInt("feature_id");
                        int featureParam = extras.getInt("feature_param");
                        byte[] packet = buildTimestampPacket(featureId, featureParam);
                        ch.setValue(packet);
                        break;
                    }

                    case 52: {
                        writeSuccess = true;
                        int featureId = extras.getInt("feature_id");
                        // The boolean flag is sent as 1 or 0.
                        int featureActive = extras.getBoolean("feature_is_active") ? 1 : 0;
                        byte[] packet = buildNibblePacket(featureId, featureActive);
                        ch.setValue(packet);
                        break;
                    }

                    case 53: {
                        writeSuccess = true;
                        UserPreferences userPreferences = new UserPreferences(context);
                        // The stored sex is inverted: 1 is sent as 0 and any other value as 1. The
                        // int casts drop any fractional part of height and weight.
                        byte[] packet = buildSixIntPacket(userPreferences.getUserBirthYear(),
                                userPreferences.getUserBirthMonth(), userPreferences.getUserBirthDay(),
                                userPreferences.getUserSex() == 1 ? 0 : 1,
                                (int) userPreferences.getUserHeight(), (int) userPreferences.getUserWeight());
                        ch.setValue(packet);
                        break;
                    }

                    case 129: {
                        writeSuccess = true;
                        byte[] packet = buildPingPacket();
                        ch.setValue(packet);
                        break;
                    }

                    case 133: {
                        // The records are logged as hex and parsed only after a successful pull.
                        // On failure, pendingPackets keeps what was gathered until the next pull
                        // clears it.
                        writeSuccess = receiveRawData(ch);
                        if(writeSuccess && packetSender != null) {

                            for(byte[] p : pendingPackets) {
                                FileLogger.getInstance().log(TAG, PacketCodec.getInstance().toHex(p));
                            }

                            packetSender.processRecords(pendingPackets);
                        }
                        break;
                    }

                    case 529: {
                        String[] time = extras.getStringArray("alarm_time_hr");
                        int[] contents = extras.getIntArray("alarm_enable");
                        writeSuccess = true;
                        // The alarm time and enable arrays are passed together to
                        // buildSlotsPacket.
                        byte[] packet = buildSlotsPacket(time, contents);
                        ch.setValue(packet);
                        break;
                    }

                    // An unrecognised mode builds no packet, so the common write below sends
                    // whatever value ch already holds.
                    default: {
                        writeSuccess = true;
                        break;
                    }
                }
                // raw data pull and firmware upgrade do their own writes
                if(mode != 133 && mode != 41 && (mode != 36 || writeSuccess)) {
                    // For mode 36 this runs only after writeNotifyData succeeds; it sends the end
                    // packet left in ch, and its result replaces writeNotifyData's.
                    writeSuccess = gatt.writeCharacteristic(ch);
                }
            } else {
                // A missing characteristic is logged and writeSuccess stays false.
                FileLogger.getInstance().log(TAG, "[blewrite] null char.");
            }
        } catch (Exception ex) {
            FileLogger.getInstance().log(BleManager.TAG, "[blewrite] ex: " + ex.toString());
            writeSuccess = false;
        }
        // Runs after every caught exception too, so a failed write never leaves the manager busy.
        releaseLock();
        return writeSuccess;
    }

    /**
     * Pulls stored records through a state machine driven by gatt.getState(), which this method
     * also sets. A state different from the one last handled is acted on at once. An unchanged
     * state is handled again only on every 75th poll, about 1.5 s. After 150 unchanged polls,
     * about 3 s, the loop ends with false, as it does on an interrupt or an exception.
     */
    private boolean receiveRawData(BluetoothGattCharacteristic ch) {
        // Starts at 133 so the first poll, after gatt is set to 0, counts as a change and is
        // handled at once.
        int state = 133;
        boolean success = false;
        try {
            gatt.setState(0);
            pendingPackets.clear();
            UserPreferences userPreferences = new UserPreferences(context);
            int byteCount = 0;
            int stateCount = 0;
            while(stateCount < 150){
                // The static interrupt flag is reset as it is consumed, so it aborts only one
                // transfer.
                if(CloudSyncManager.interrupted){
                    CloudSyncManager.interrupted = false;
                    success = false;
                    return success;
                }
                Thread.sleep(20L);
                // while the state stays the same, the step is repeated only every 75 polls
                if(state == gatt.getState()) {
                    // The counter keeps climbing across retries and resets only when the state
                    // changes.
                    stateCount++;
                    if(stateCount % 75 != 0) continue;
                }
                else{
                    stateCount = 0;
                }
                switch (gatt.getState()) {
                    case 0: {
                        // Opening request. Local state records 0, so until gatt moves on the
                        // request is resent only on retry polls.
                        byte[] packet = buildSumPacket();
                        ch.setValue(packet);
                        boolean result = gatt.writeCharacteristic(ch);
                        state = 0;
                        break;
                    }
                    case 2: {
                        byte[] packet = buildFlagPacket(false);
                        ch.setValue(packet);
                        boolean result = gatt.writeCharacteristic(ch);
                        // Progress counts 18 bytes per request, not the bytes actually received:
                        // after three requests the report reads " 54bytes".
                        byteCount += 18;
                        userPreferences.setSyncProcessReport(" " + byteCount + "bytes");
                        state = 2;
                        break;
                    }
                    case 4: {
                        // The received packet is stored and gatt is set back to 2. The next poll
                        // sees 2 after 4, a change, and sends the next request at once.
                        byte[] data = gatt.getLastPacket();
                        if(data != null) {
                            pendingPackets.add(data);
                        }

                        state = 4;
                        gatt.setState(2);
                        break;
                    }
                    case 6: {
                        // gatt is left at 133 and true is returned.
                        gatt.setState(133);
                        success = true;
                        return success;
                    }
                    case 7: {
                        // Sends an acknowledgement and leaves gatt at 7. While nothing changes, it
                        // is resent on each retry poll until the loop times out with false.
                        byte[] packet = buildAckPacket();
                        ch.setValue(packet);
                        boolean result = gatt.writeCharacteristic(ch);
                        gatt.setState(7);
                        state = 7;
                        break;
                    }
                    case 133: {
                        // A gatt state of 133 also ends the pull as a success.
                        success = true;
                        return success;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            FileLogger.getInstance().log(BleManager.TAG, "[readRawDataProcess]" + e.toString());
        }
        return success;
    }

    /**
     * Uploads data in 16-byte blocks from offset, driven by gatt.getState() like receiveRawData.
     * It retries on every 60th unchanged poll, about 1.2 s, and times out after 240, about 4.8 s.
     * progressListener gets progress_offset and whole_size at the start, for each block, and at
     * the full size when the upload ends. Only state 5 returns true; every other exit returns
     * false.
     */
    private boolean writeFirmware(BluetoothGattCharacteristic ch, byte[] data, int offset) {
        int state = 133;
        int len = data.length;
        boolean success = false;
        Bundle extra = new Bundle();
        extra.putInt("progress_offset", offset);
        extra.putInt("whole_size", len);
        progressListener.onResult(16, 48, true, extra);

        int stateCount = 0;
        try {
            gatt.setState(0);
            final int BLOCK_SIZE = 16;

            UserPreferences userPreferences = new UserPreferences(context);
            byte[] packet = null;
            while(stateCount < 240){
                if(CloudSyncManager.interrupted){
                    CloudSyncManager.interrupted = false;
                    success = false;
                    // The reached offset is saved before breaking out; no final progress report is
                    // sent on this path.
                    userPreferences.setLastFwUpdateProgress(offset);
                    break;
                }
                Thread.sleep(20);

                if(state == gatt.getState()){
                    stateCount++;
                    if(stateCount % 60 > 0) continue;
                }
                else{
                    stateCount = 0;
                }
                switch (gatt.getState()) {
                    case 0: {
                        // Header carrying the total length and the start offset.
                        packet = buildIntPairPacket(data.length, offset);
                        ch.setValue(packet);
                        boolean result = gatt.writeCharacteristic(ch);
                        state = 0;
                        break;
                    }

                    case 1: {
                        // The last block may be short: with len 40 and offset 32 it is 8 bytes.
                        if(len - offset >= BLOCK_SIZE) {
                            packet = buildMaskedDataChunkPacket(data, offset, BLOCK_SIZE);
                        }
                        else {
                            packet = buildMaskedDataChunkPacket(data, offset, len - offset);
                        }
                        ch.setValue(packet);
                        extra.putInt("progress_offset", offset);
                        extra.putInt("whole_size", len);
                        progressListener.onResult(16, 48, true, extra);
                        boolean result = gatt.writeCharacteristic(ch);
                        state = 1;
                        break;
                    }

                    case 3: {
                        // State 3 advances after an accepted block. With len 40, offsets 0 and 16
                        // step on by 16. At 32, 48 is not below 40 and 32 is not 40, so the third
                        // branch sets offset to 40 and moves to 9. When state 3 comes again,
                        // offset equals len and 16 follows.
                        if(offset + BLOCK_SIZE < len) {
                            offset += BLOCK_SIZE;
                            state = 3;
                            gatt.setState(1);
                        }
                        else if(len == offset)
                        {
                            state = 3;
                            gatt.setState(16);
                        }
                        else if(offset + BLOCK_SIZE >= len)
                        {
                            state = 3;
                            gatt.setState(9);
                            offset = len;
                        }
                        break;
                    }

                    case 9: {
                        // An empty block at the final offset; gatt stays at 9, so it is resent on
                        // retry polls until the state changes.
                        packet = buildMaskedDataChunkPacket(null, offset, 0);
                        ch.setValue(packet);
                        boolean result = gatt.writeCharacteristic(ch);
                        state = 9;
                        gatt.setState(9);
                        break;
                    }

                    case 16: {
                        // Saved progress is cleared once all data is sent, then
                        // buildCrcChunkPacket's packet over all of data is written.
                        userPreferences.setLastFwUpdateProgress(0);
                        packet = buildCrcChunkPacket(data, data.length);
                        ch.setValue(packet);
                        boolean result = gatt.writeCharacteristic(ch);
                        state = 16;
                        gatt.setState(16);

                        extra.putInt("progress_offset", len);
                        extra.putInt("whole_size", len);
                        progressListener.onResult(16, 48, true, extra);
                        break;
                    }

                    case 5: {
                        // The only exit that returns true.
                        success = true;
                        gatt.setState(133);
                        extra.putInt("progress_offset", len);
                        extra.putInt("whole_size", len);
                        progressListener.onResult(16, 48, true, extra);
                        return success;
                    }

                    case 8: {
                        // Resumes from the length gatt reports, saves it as progress, and goes
                        // back to sending. Local state 3 differs from gatt's 1, so the block goes
                        // out on the next poll.
                        offset = gatt.getTotalLength();
                        userPreferences.setLastFwUpdateProgress(offset);
                        state = 3;
                        gatt.setState(1);
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
            // Reached only by timeout, because an interrupt breaks out before stateCount can reach
            // 240. The offset is saved and the listener gets a full-size report.
            if(stateCount == 240){
                success = false;
                userPreferences.setLastFwUpdateProgress(offset);
                extra.putInt("progress_offset", len);
                extra.putInt("whole_size", len);
                progressListener.onResult(16, 48, true, extra);
            }
        }
        catch (Exception e) {
            // On an exception the offset is not saved, but the listener still gets a full-size
            // report.
            e.printStackTrace();
            extra.putInt("progress_offset", len);
            extra.putInt("whole_size", len);
            progressListener.onResult(16, 48, true, extra);
        }

        return false;
    }

    /**
     * Sends data in 16-byte chunks after a length header, with the same 75-poll retry and 150-poll
     * timeout as receiveRawData. It never writes the closing packet itself: state 5 only places it
     * in ch and returns true, and writeAttribute's common write sends it. Interrupts, timeouts and
     * exceptions return false.
     */
    private boolean writeNotifyData(BluetoothGattCharacteristic ch, byte[] data) {
        int state = 133;
        boolean success = true;
        try {
            int len = data.length;
            int offset = 0;
            gatt.setState(0);
            int stateCount = 0;
            while(stateCount < 150){
                if(CloudSyncManager.interrupted){
                    CloudSyncManager.interrupted = false;
                    break;
                }
                Thread.sleep(20);
                // while the state stays the same, the step is repeated only every 75 polls
                if(state == gatt.getState()) {
                    stateCount++;
                    if(stateCount % 75 != 0) continue;
                }
                else{
                    stateCount = 0;
                }
                switch (gatt.getState()) {
                    case 0: {
                        // The header carries the full length of data, not of a single chunk.
                        byte[] packet = buildDurationPacket(data.length);
                        ch.setValue(packet);
                        boolean result = gatt.writeCharacteristic(ch);
                        state = 0;
                        break;
                    }
                    case 1: {
                        byte[] packet;
                        if(len - offset >= 16) {
                            packet = buildDataChunkPacket(data, offset, 16);
                        } else {
                            packet = buildDataChunkPacket(data, offset, len - offset);
                        }
                        ch.setValue(packet);
                        boolean result = gatt.writeCharacteristic(ch);
                        state = 1;
                        break;
                    }
                    case 3: {
                        // Skips past the accepted chunk: with len 40, offsets 16 and 32 go back to
                        // 1, and 48 moves on to 5.
                        offset += 16;
                        if(offset < len) {
                            gatt.setState(1);
                            state = 3;
                        } else {
                            gatt.setState(5);
                            state = 3;
                        }
                        break;
                    }
                    case 5: {
                        byte[] packet = buildDataChunkPacket(null, offset, 0);
                        ch.setValue(packet);
                        success = true;
                        gatt.setState(133);
                        return success;
                    }
                    case 8: {
                        // Resends from the length gatt reports, or finishes when that already
                        // covers all of data.
                        offset = gatt.getTotalLength();
                        Log.e("write notify error", offset + "............");
                        if(offset < len) {
                            gatt.setState(1);
                            state = 8;
                        }
                        else {
                            gatt.setState(5);
                            state = 8;
                        }
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the characteristic from the first service whose UUID matches, or null when services
     * are unavailable, no service matches, or gatt throws (for example when it is null after
     * close). The matched service's getCharacteristic can itself return null.
     */
    private BluetoothGattCharacteristic lookupCharacteristic(UUID serviceUuid, UUID charUuid) {
        try {
            services = gatt.getServices();

            if (services == null) {
                return null;
            }
            for (BluetoothGattService gattService : services) {
                if (gattService != null && gattService.getUuid().equals(serviceUuid)) {
                    return gattService.getCharacteristic(charUuid);
                }
            }
        } catch (Exception ex) {
            FileLogger.getInstance().log(TAG, "lookupCharacteristic:" + ex.getMessage());
        }

        return null;
    }
}
