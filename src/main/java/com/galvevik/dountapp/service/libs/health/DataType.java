package com.galvevik.dountapp.service.libs.health;

/**
 * 数据包内容类型: 时、活动、睡眠、心跳、汇总、HRV, 不明
 */

public enum  DataType {
    /**
     * Ordinals are stored in _TYPE; reordering would change how saved rows read.
     */
    TIME,           // 时间戳
    ACTIVITY,       // 活动
    SLEEP,          // 睡眠
    EXERCISE_HR,
    SUMMARY,        // 报告
    HRV,            // 心跳变异
    UNKNOWN         // 不明
}
