/*
 * Holds Bluetooth SIG UUIDs built on the standard base UUID. The client characteristic
 * configuration descriptor is kept as a UUID for GattConnection.setNotification, and the standard
 * characteristic UUIDs are kept as strings. A private map gives display names for these strings
 * and for several standard service UUIDs.
 */
package com.galvevik.dountapp.service.libs.ble;

import java.util.HashMap;
import java.util.UUID;

public class GattUuids {

  public static class DescriptorUuids {
    /**
     * Descriptor 0x2902, which setNotification writes to switch watch notifications on or off.
     */
    public static final UUID clientConfigUuid = UUID
        .fromString("00002902-0000-1000-8000-00805f9b34fb");
  }

  /**
   * Public and not final; reassigning one after the class loads does not change the map keys
   * already added.
   */
  public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
  public static String batteryLevelUuid = "00002a19-0000-1000-8000-00805f9b34fb";
  public static String bodySensorLocationUuid = "00002a38-0000-1000-8000-00805f9b34fb";
  public static String appearanceUuid = "00002a01-0000-1000-8000-00805f9b34fb";
  public static String firmwareRevisionUuid = "00002a26-0000-1000-8000-00805f9b34fb";
  public static String serialNumberUuid = "00002a25-0000-1000-8000-00805f9b34fb";
  public static String modelNumberUuid = "00002a24-0000-1000-8000-00805f9b34fb";
  public static String manufacturerNameUuid = "00002a29-0000-1000-8000-00805f9b34fb";

  /**
   * Keyed by full lowercase 128-bit strings, so a lookup must use the same form.
   */
  private static HashMap<String, String> uuidNames = new HashMap<String, String>();

  static {
    uuidNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
    uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
    uuidNames.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
    uuidNames.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
    uuidNames.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
    uuidNames.put("00001814-0000-1000-8000-00805f9b34fb", "Running Speed and Cadence");
    uuidNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
    uuidNames.put(batteryLevelUuid, "Battery Level");
    uuidNames.put(bodySensorLocationUuid, "Body Sensor Location");
    uuidNames.put(appearanceUuid, "Appearance");
    uuidNames.put(firmwareRevisionUuid, "Firmware Revision String");
    uuidNames.put(serialNumberUuid, "Seiral Number String");
    uuidNames.put(modelNumberUuid, "Model Number String");
    uuidNames.put(manufacturerNameUuid, "Manufacturer String");
    // This is the same key as manufacturerNameUuid, so it replaces the earlier name and the map
    // keeps "Manufacturer Name String".
    uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
  }
}
