/*
 * Collects the UUIDs GattConnection uses: a proprietary watch service whose write, notify and
 * extra characteristics share one base and differ only in the last digit, plus the standard
 * battery and device information services and their characteristics.
 */
package com.galvevik.dountapp.service.libs.ble;

import java.util.UUID;

public class WatchUuids {
  // proprietary service & characteristics
  public static final UUID watchServiceUuid = UUID.fromString("20210baa-35d3-649a-4f47-3cc752a14480");
  public static final UUID watchWriteUuid = UUID.fromString("20210baa-35d3-649a-4f47-3cc752a14481");
  /**
   * handleNotification ignores changes on any other characteristic, and onServicesDiscovered
   * enables notifications only on this one.
   */
  public static final UUID watchNotifyUuid = UUID.fromString("20210baa-35d3-649a-4f47-3cc752a14482");
  public static final UUID watchExtraUuid = UUID.fromString("20210baa-35d3-649a-4f47-3cc752a14483");

  // standard service & characteristics
  public static final UUID batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
  public static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  /**
   * onCharacteristicRead matches these three to store the battery level, serial number and
   * firmware version.
   */
  public static final UUID batteryLevelCharUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
  public static final UUID serialNumberCharUuid = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
  public static final UUID firmwareCharUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
}
