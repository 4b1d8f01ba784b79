package com.galvevik.dountapp.service.libs.health;

import android.content.Context;

/**
 * 每日健康统计数据相关代码
 * Class provides stats for one daily activity and sleep report
 */

public class DailyHealthStats {
    SleepReport sleepDay = null;            // 当日睡眠报告
    DailyStats activityDay = null;          // 当日健康活动报告

    public DailyHealthStats() {
    }

    /**
     * 构造函数, 构造当日的睡眠及活动报告
     * @param context context
     * @param dayStart start of day for report
     */
    public DailyHealthStats(Context context, long dayStart) {
        SleepReport sd = new SleepReport(context, dayStart, false);

        // A zero last-sample time means the day has no sleep data, so sleepDay stays null and the
        // getters return defaults.
        if (sd.getLastTimeMillis() != 0L) {
            sleepDay = sd;
        }

        DailyStats ds = new DailyStats(context, dayStart, false);

        // Same rule for activity: a zero latest time leaves activityDay null.
        if (ds.getLatestTimeMillis() != 0L) {
            activityDay = ds;
        }
    }

    /**
     * 得到睡眠分钟数
     * @return translated value from detailed sleep report
     */
    public int getSleepValue() {
        // 0 when there is no sleep report for the day.
        int value;

        if (sleepDay != null) {
            value = sleepDay.getSleepMinutes(); // sleep in minutes
        } else {
            value = 0;
        }
        return value;
    }

    /**
     * 当日步数
     */
    public int getActivityCount() {
        // Returns the day's step total, or 0 when there is no activity data.
        int value;

        if (activityDay != null) {
            value = activityDay.getMaxSteps();
        } else {
            value = 0;
        }
        return value;
    }

    /**
     * 当日卡路里
     */
    public int getActivityTotal() {
        int value;

        if (activityDay != null) {
            value = activityDay.getMaxCalories();
        } else {
            value = 0;
        }
        return value;
    }

    /**
     * 得到当日活动的累计值
     */
    public double[] getActivityCurve() {
        // Curve getters return null, not an empty array, when the day has no activity data, so
        // callers must check for null.
        double[] value;

        if (activityDay != null) {
            value = activityDay.getQuarterActiveMinutes();
        } else {
            value = null;
        }
        return value;
    }

    /**
     * 得到当日心率曲线
     */
    public double[] getHeartRateCurve() {
        double[] value;

        if (activityDay != null) {
            value = activityDay.getHourlySteps();
        } else {
            value = null;
        }
        return value;
    }

    /**
     * 各个时间分段上的活动累计值
     * @return 当日各个时间分段上的活动累计值
     */
    public double[] getActivitySeries() {
        double[] value;

        if (activityDay != null) {
            value = activityDay.getHourlyCalories();
        } else {
            value = null;
        }
        return value;
    }

    // 当日精力变化曲线
    public double[] getEnergyCurve() {
        double[] value;

        if (activityDay != null) {
            value = activityDay.getQuarterStress();
        } else {
            value = null;
        }
        return value;
    }

    /**
     * 得到当日的锻炼总时长
     */
    public int getExerciseMinutes() {
        // Value comes from getAverageStress; 0 when there is no activity data.
        int value;

        if (activityDay != null) {
            value = activityDay.getAverageStress();
        } else {
            value = 0;
        }
        return value;
    }
}
