package com.galvevik.dountapp.service.libs.health;

/**
 * 睡眠状态分别为: 未睡眠、浅睡、深睡、REM
 */
public enum SleepStage {
    /**
     * Declaration order fixes ordinals 0 to 3: none, light, deep, REM.
     */
    NOT_SLEEP,      // 未睡眠
    LIGHT_SLEEP,    // 浅睡
    DEEP_SLEEP,     // 深睡
    ERM             // Rapid eye movement, REM
}
