package com.galvevik.dountapp.service.libs.health;

/**
 * 数据汇总种类
 */
public enum  SummaryType {
    /**
     * Ordinal 0 makes findRecord match any subtype; ordinals also shift midnight summary stamps.
     */
    SUM_UNKNOWN,                // 未知
    SUM_PERIOD_SLEEP_QAUALITY,  // 睡眠质量
    SUM_PERIODIC_EXERCISE,      // 定期锻炼
    SUM_SLEEP_DAY,              // 每天睡眠
    SUM_ACTIVITY,               // 活动
    SUM_UV,                     // 紫外线
    SUM_DISTANCE                // 距离
}
