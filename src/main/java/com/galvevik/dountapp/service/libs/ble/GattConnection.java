/*
 * Keeps one Bluetooth LE GATT link to a watch and turns what the watch sends into stored settings
 * and a polled state number. initAdapter must run first, because connect and the read, write and
 * notification methods all check bluetoothAdapter. connect either reuses the current BluetoothGatt
 * for the same address or opens a new one bound to gattCallback. That callback starts service
 * discovery on connect, enables notifications on the watch notify characteristic, and only then
 * marks the link connected; on disconnect it closes and drops the handle. Notifications go through
 * handleNotification, which updates deviceState, totalLength, lastPacket and alarm preferences,
 * while read results reach the listener passed to readCharacteristic.
 */
package com.galvevik.dountapp.service.libs.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.health.PacketCodec;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;
import com.galvevik.dountapp.service.libs.workqueue.WorkQueueManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class GattConnection {
  private static final String TAG = GattConnection.class.getSimpleName();

  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothGatt bluetoothGatt;
  private String deviceAddress;

  /**
   * Holds a BluetoothProfile STATE_* value and is changed only through setConnectionState, so
   * connectTime stays consistent with it.
   */
  private int connectionState = 0;
  /**
   * Static, so shared by every instance: nonzero only while a connection attempt is pending, and
   * connect refuses new attempts for 30 seconds after it was stamped.
   */
  private static long connectTime = 0;

  private Context context;
  /**
   * Raw bytes of the last notification whose length is not 5, 7, 8 or 20; writeCharacteristic sets
   * it to null, so after a write getLastPacket returns null until such a reply arrives.
   */
  private byte[] lastPacket = null;
  /**
   * State number that notifications and setState advance and that callers read through getState.
   */
  private SequenceNumber deviceState;
  /**
   * Listener from the most recent readCharacteristic call; notifyResult reports every read result
   * to it.
   */
  private WorkQueueManager.ResultListener readCallback = null;

  public GattConnection(Context context) {
    this.deviceState = new SequenceNumber();
    this.context = context;
  }

  /**
   * Filled from 7-byte notifications: the little-endian 16-bit count in bytes 4 and 5 times four,
   * e.g. bytes 0x10, 0x01 give (16 + 256) * 4 = 1088.
   */
  int totalLength = 0;

  public int getTotalLength() { return totalLength; }

  /**
   * Dispatches first on packet length, then on the character at index 2; changes on any other
   * characteristic are ignored.
   */
  private void handleNotification(BluetoothGattCharacteristic characteristic) {
    if (! WatchUuids.watchNotifyUuid.equals(characteristic.getUuid())) return;

    int action = 0;
    byte[] packet = characteristic.getValue();
    // Five-byte replies: index 2 picks an action code, and some of them also move deviceState to a
    // fixed number.
    if (packet.length == 5) {
      if (packet[2] == 'T') { // 84
        action = 35;
      }
      else if (packet[2] == 'K') {
        action = 32;
        FileLogger.getInstance().log("updateByNotification", "SET_AUTH_KEY - OK" );
      }
      else if (packet[2] == 'W') {
        action = 34;
      }
      else if (packet[2] == 'A') {
        action = 33;
      }
      else if (packet[2] == 'L') {
        action = 40;
        deviceState.setSequence(7);
      }
      else if (packet[2] == 'F') {
        action = 41;
        if (packet[3] == 0x0) {
          deviceState.setSequence(5);
        }
      }
      else if (packet[2] == 'N') {
        action = 49;
      }
      else if (packet[2] == 'r') {
        action = 133;
        deviceState.setSequence(3);
      }
      else if (packet[2] == 'w') {
        action = 39;
        if (deviceState.getSequence() != 1) deviceState.setSequence(1);
      }
      else {
        // An unmatched byte at index 2 is still accepted quietly when the high nibble of byte 0 is
        // 0xa, e.g. 0xA5 gives 0xa; the & 0xf mask keeps this right for signed bytes of 0x80 and
        // up, and the early return skips the byte-3 check below.
        if (((packet[0] >> 4) & 0xf) == 0xa) {
          if (packet[3] == 0) {
            deviceState.setSequence(3);
          }
          return;
        }
        Log.e("attributeNotification", "(unknow packet) "+toHexString(packet)+ " length: "+packet.length);
      }

      // action is used only in this log line: a nonzero byte 3 is logged as an error for every
      // five-byte reply except 'r'.
      if (packet[3] != 0x0 && action != 133) {
        Log.e("attributeNotification", "action: "+ action+" --- (something wrong)  "+PacketCodec.getInstance().toHex(packet));
      }
    } else if (packet.length == 7) {
      totalLength = ((packet[4] & 0xFF) + ((packet[5] & 0xFF) << 8)) * 4;
      deviceState.setSequence(8);
    } else if (packet.length == 8) {
      if (packet[2] == 'a') {
        // Unlike the 7-byte case this is big-endian: bytes 0x07, 0x1E give 0x071E = 1822, stored
        // as the time of alarm slot 0, with byte 6 equal to 1 meaning switched on.
        int time = (int) (((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF));
        int switchOn = packet[6];
        UserPreferences preferences = new UserPreferences(context);
        preferences.setAlarmTime(time, 0);
        preferences.setAlarmSwitchState((switchOn==0x1), 0);
      }
    } else if (packet.length == 20) {
      if (packet[2] == 'a') {
        int time;
        int weekdays;
        byte[] data = packet;
        UserPreferences preferences = new UserPreferences(context);

        // Five alarm records of three bytes each start at index 4 and cover bytes 4 to 18: a
        // big-endian time, then a weekday byte, with slot i switched on when that byte is nonzero.
        int start = 4;
        for (int i = 0; i < 5; i++) {
          time = (int) (((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF));
          weekdays = (int) (data[start + 2] & 0xFF);

          preferences.setAlarmTime(time, i);
          if(weekdays == 0) preferences.setAlarmSwitchState((weekdays == 0x1), i);
          preferences.setAlarmSwitchState((weekdays != 0), i);
          preferences.setAlarmWeekState(weekdays, i);

          start += 3;
        }
      }
    } else {
      // Any other length is kept for getLastPacket; a 2-byte reply is swapped for the fixed pair
      // {'r', 0x64} and sets state 6, and longer ones set state 4.
      lastPacket = characteristic.getValue();

      if (lastPacket.length == 2) {
        deviceState.setSequence(6);
        lastPacket = new byte[] {'r', 0x64};

      } else {
        deviceState.setSequence(4);
      }
    }
  }

  /**
   * Writes each byte as lowercase hex without zero padding, each followed by a space, e.g. {0x0A,
   * (byte) 0xFF} gives "a ff ".
   */
  private String toHexString(byte[] bytes) {
    StringBuilder hexbuffer = new StringBuilder();
    for (byte b : bytes) {
      hexbuffer.append( Integer.toHexString( b & 0xFF) + " ");
    }
    return hexbuffer.toString();
  }

  /*
  * gatt call back
  * **/
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      // Only service discovery starts here; connectionState stays CONNECTING until
      // onServicesDiscovered has set up notifications.
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        if (bluetoothGatt != null) bluetoothGatt.discoverServices();
        FileLogger.getInstance().log("WearableLog", "[ConnectionStateChange : CONNECTED]");
        FileLogger.getInstance().log(TAG, "[blecallback] CONNECTED");
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        FileLogger.getInstance().log("WearableLog", "[ConnectionStateChange : DISCONNECTED]");
        FileLogger.getInstance().log(TAG, "[blecallback] DISCONNECTED");
        // Resetting the state also clears connectTime, so connect can retry at once; nulling
        // bluetoothGatt makes the next connect build a new handle.
        setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        if (bluetoothGatt != null) {
          refreshDeviceCache(bluetoothGatt);
          bluetoothGatt.close();
          bluetoothGatt = null;
        }
        clearAppCache();
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      // The guard lets only the first discovery after a connect act. The 500 ms sleep blocks the
      // callback thread so the descriptor write can go out before the link counts as connected; an
      // exception, including an interrupted sleep, leaves the state unchanged.
      if (getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
        try {
          enableNotification(WatchUuids.watchServiceUuid, WatchUuids.watchNotifyUuid);
          Thread.sleep(500);
          FileLogger.getInstance().log("[Dural]", "onServicesDiscovered - set STATE_CONNECTED ");
          setConnectionState(BluetoothProfile.STATE_CONNECTED);
          FileLogger.getInstance().log("Wearable", "[Services are Discovered]");
        } catch (Exception ex) {
        }
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
      // A failed read still reaches notifyResult, with result false and peerState 0.
      boolean result = false;
      int peerState = 0;
      UserPreferences preferences = new UserPreferences(context);

      if (status == BluetoothGatt.GATT_SUCCESS) {
        byte[] data = characteristic.getValue();
        if (characteristic.getUuid().equals(WatchUuids.batteryLevelCharUuid)) {
          byte level = data[0]; // it's byte
          // A battery level of zero is not stored, so the last nonzero level is kept.
          if (level != 0) {
            preferences.setPairedBattery(level);
          }
          peerState = 130;
          result = true;
        } else if (characteristic.getUuid().equals(WatchUuids.serialNumberCharUuid)) {
          String serial = characteristic.getStringValue(0);
          preferences.setPairedDeviceId(serial);
          preferences.setWatchSerialNumber(serial);
          peerState = 132;
          result = true;
        } else if (characteristic.getUuid().equals(WatchUuids.firmwareCharUuid)) {
          String fw = characteristic.getStringValue(0);
          String[] vs = fw.split("\\.");
          int sum = 0;
          // Each dot-separated part is weighted by a power of 100, so "1.2.3" gives 1*10000 +
          // 2*100 + 3 = 10203; a part that is not a number throws NumberFormatException out of the
          // callback before notifyResult runs.
          for (int i=0; i<vs.length; i++) {
            int code = Integer.parseInt(vs[i].trim());
            int multiplier = (int) Math.pow(100, vs.length-i-1);
            sum += multiplier * code;
          }
          preferences.setPairedFwVersion(sum);
          peerState = 131;
          result = true;
        } else {
          peerState = 0;
          result = true;
        }
      }

      // Reached for every read, so readCallback must have been set by readCharacteristic.
      notifyResult(peerState, result, null);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      handleNotification(characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }
  };

  /*
  * life cycle
  * **/
  // MUST BE CALL!
  public BluetoothAdapter initAdapter() {
    if (bluetoothManager == null) {
      bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      if (bluetoothManager == null) {
        Log.e(TAG, "Unable to initialize BluetoothManager.");
        Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        return null;
      }
    }

    bluetoothAdapter = bluetoothManager.getAdapter();
    if (bluetoothAdapter == null) {
      Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
      Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
      return null;
    }

    return bluetoothAdapter;
  }

  /**
   * Refuses while a previous attempt is under 30 seconds old, then either reuses or replaces the
   * GATT handle; a new handle is opened with autoConnect false, and the CONNECTING state stamps
   * connectTime.
   */
  public boolean connect(final String address, int retryCount) {
    long elapsedTime = Calendar.getInstance().getTimeInMillis() - getConnectTime();
    if (elapsedTime < 30000L) {
      FileLogger.getInstance().log(TAG, "[bleser] wait last connecting response...");
      return false;
    }

    if (bluetoothAdapter == null || address == null) {
      FileLogger.getInstance().log(TAG, "BluetoothAdapter not initialized or unspecified address.");
      return false;
    }

    final BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(address);
    if (remoteDevice == null) {
      FileLogger.getInstance().log(TAG, "Device not found.  Unable to connect.");
      setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
      return false;
    } else {

      // Reuse needs the same address, a live handle and a state other than DISCONNECTED; if
      // bluetoothGatt.connect() returns false, control falls through to building a new connection.
      if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null && getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
        FileLogger.getInstance().log(TAG, "Trying to use an existing mBluetoothGatt for connection.");
        try {
          if (bluetoothGatt.connect()) {
            return true;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
          return false;
        }
      }

      if (bluetoothGatt != null) {
        bluetoothGatt.close();
      }
      bluetoothGatt = remoteDevice.connectGatt(context, false, gattCallback);
      refreshDeviceCache(bluetoothGatt);
      FileLogger.getInstance().log(TAG, "Trying to create a new connection.");
      deviceAddress = address;
      setConnectionState(BluetoothProfile.STATE_CONNECTING);
      return true;
    }
  }

  /**
   * Only asks the stack to disconnect; closing the handle and resetting the state happen later in
   * onConnectionStateChange.
   */
  public void disconnect() {
    if (bluetoothAdapter == null || bluetoothGatt == null) {
      Log.w(TAG, "disconnect BluetoothAdapter not initialized");
      return;
    }
    Log.d(TAG, "application ask disconnect with ble device");
    bluetoothGatt.disconnect();
  }

  public void close() {
    if (bluetoothGatt != null) bluetoothGatt.close();
  }

  /**
   * The listener is replaced even when the read cannot start. The return value only says whether
   * the read was started; the value itself arrives in onCharacteristicRead.
   */
  public boolean readCharacteristic(BluetoothGattCharacteristic characteristic, WorkQueueManager.ResultListener callback) {
    readCallback = callback;
    boolean result = false;
    if (bluetoothAdapter == null || bluetoothGatt == null) {
      Log.w(TAG, "read BluetoothAdapter not initialized");
    } else {
      result = bluetoothGatt.readCharacteristic(characteristic);
    }

    return result;
  }


  /**
   * Clears lastPacket first, so getLastPacket then shows only a reply that follows this write.
   */
  public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    lastPacket = null;
    boolean result = false;
    if (bluetoothAdapter == null || bluetoothGatt == null) {
      Log.w(TAG, "write BluetoothAdapter not initialized");
    } else {
      result = bluetoothGatt.writeCharacteristic(characteristic);
    }

    return result;
  }

  /**
   * Enabling notifications locally is not enough for the watch notify characteristic, so its
   * client configuration descriptor is also written to make the device send them.
   */
  public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
    if (bluetoothAdapter == null || bluetoothGatt == null) {
      Log.w(TAG, "set BluetoothAdapter not initialized");
    } else {
      bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
      if (WatchUuids.watchNotifyUuid.equals(characteristic.getUuid())) {
        BluetoothGattDescriptor descriptor = characteristic
            .getDescriptor(GattUuids.DescriptorUuids.clientConfigUuid);
        if (descriptor != null) {
          descriptor.setValue(enabled?BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE:BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
          bluetoothGatt.writeDescriptor(descriptor);
        } else {
          Log.e("descriptor","fail...........");
        }
      }
    }
  }

  public List<BluetoothGattService> getServices() {
    if (bluetoothGatt == null) return null;
    return bluetoothGatt.getServices();
  }

  public byte[] getLastPacket() {
    return lastPacket;
  }

  public void setState(int state) {
    if (deviceState != null) deviceState.setSequence(state);
  }

  public int getState() {
    if (deviceState != null) {
      return deviceState.getSequence();
    }

    return 133;
  }

  public int getConnectionState() {
    return connectionState;
  }

  /**
   * Synchronized so the time stamp and the state change together; any state other than CONNECTING
   * resets connectTime to 0, which lifts connect's 30-second guard.
   */
  public synchronized void setConnectionState(int state) {
    if (BluetoothProfile.STATE_CONNECTING == state) {
      FileLogger.getInstance().log(TAG, "[bleser] connecting");
      connectTime = Calendar.getInstance().getTimeInMillis();
    } else {
      connectTime = 0;
    }

    connectionState = state;
  }

  public static long getConnectTime() {
    return connectTime;
  }

  public void clearCallbacks() {
    readCallback = null;
  }

  /**
   * Forwards to readCallback with the fixed codes 16 and 4 plus the result and state; readCallback
   * must be set.
   */
  public void notifyResult(int state, boolean result, Bundle params) {
    readCallback.onResult(16, 4, result, state);
  }

  /**
   * Enables notifications on the characteristic of the first service whose UUID matches; errors
   * are only logged.
   */
  private void enableNotification(UUID service, UUID characteristic) {
    try{
      List<BluetoothGattService> serviceList = getServices();
      if (serviceList != null) {
        for (BluetoothGattService s : serviceList) {
          if (s == null) continue;

          if (s.getUuid().equals(service)) {
            setNotification(s.getCharacteristic(characteristic), true);
            break;
          }
        }
      }
    } catch (Exception e) {
      FileLogger.getInstance().log(TAG, "setResponseDescriptor:" + e.getMessage());
    }
  }

  public boolean refreshCache() {
    if (bluetoothGatt == null) return false;

    return refreshDeviceCache(bluetoothGatt);
  }

  /**
   * Calls BluetoothGatt's hidden refresh() method by reflection; a null gatt falls back to the
   * current handle, and any failure returns false.
   */
  public boolean refreshDeviceCache(BluetoothGatt gatt) {
    boolean isSuccess = false;
    try {
      BluetoothGatt localBluetoothGatt = gatt;
      if (gatt == null) localBluetoothGatt = bluetoothGatt;
      Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
      if (localMethod != null) {
        isSuccess = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
        FileLogger.getInstance().log(TAG, "refreshDeviceCache - Ble refresh cache: "+ isSuccess);
        return isSuccess;
      } else {
        FileLogger.getInstance().log(TAG, "refresh() not found");
      }
    } catch (Exception localException) {
      FileLogger.getInstance().log(TAG, "An exception occured while refreshing device");
      Log.e(TAG, "An exception occurred while refreshing device");
    }

    return isSuccess;
  }

  public void clearAppCache() {
    PackageManager pm = context.getPackageManager();
    Method[] methods = pm.getClass().getDeclaredMethods();
    try {
      Class[] type = new Class[2];
      type[0] = long.class;
      type[1] = Class.forName("android.content.pm.IPackageDataObserver");

      Method m = pm.getClass().getMethod("freeStorageAndNotify", type);
      m.invoke(pm, Long.valueOf(1024) * 1024 * 1024, null);
    } catch (Exception e) {
    }
  }
}
