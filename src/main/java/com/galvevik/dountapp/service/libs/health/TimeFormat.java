package com.galvevik.dountapp.service.libs.health;

/**
 * 时间显示的格式: 24小时, 12小时
 */
public enum TimeFormat {
    /**
     * Declaration order fixes ordinals: HOUR_24_FORMAT is 0, HOUR_12_FORMAT is 1.
     */
    HOUR_24_FORMAT,
    HOUR_12_FORMAT
}
