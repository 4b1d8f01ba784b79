/*
 * Numbers five watch features 1 to 5; getValue returns the code given to each constant.
 */
package com.galvevik.dountapp.service.libs.ble;

public enum WatchFeature {
  GLOBAL_VIBRATION (0x1),
  WALK_REMINDER (0x2),
  INCOMING_NOTIFICATION (0x3),
  MESSAGE_NOTIFICATION (0x4),
  HRV_SWITCH(0x5);

  private int value = 0;

  WatchFeature(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
