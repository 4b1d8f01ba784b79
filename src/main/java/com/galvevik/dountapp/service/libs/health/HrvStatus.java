package com.galvevik.dountapp.service.libs.health;

/**
 * HRV状态分别为: 正常、未知
 */
public enum HrvStatus {
    /**
     * RecordParser stores HRV packets only when their status is HRV_DEFAULT.
     */
    HRV_DEFAULT,     // 正常
    HRV_UNKNOWN      // 未知
}
