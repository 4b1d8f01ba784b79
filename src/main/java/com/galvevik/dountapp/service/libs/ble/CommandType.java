/*
 * Maps three command kinds to the fixed integer codes 1, 2 and 3, read back through getValue.
 */
package com.galvevik.dountapp.service.libs.ble;

public enum CommandType {
  WARNING_HEART_RATE (0x1),
  WALKING_STRIDE_LENGTH (0x2),
  PERCENTAGE_FOR_RUNNING_DISTANCE (0x3);

  private int value = 0;

  CommandType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
