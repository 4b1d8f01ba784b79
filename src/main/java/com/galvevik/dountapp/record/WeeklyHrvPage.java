/*
 * Draws a seven-day chart for the week that starts at a given millisecond time. hasChartDataFor
 * replaces the container's content with a new SleepActivityChartView. loadWeekData then fills four
 * per-day arrays: scores and month/day labels from WeeklySummary, averages from WeeklyActivity,
 * and totals from getDailyValues via SleepStats. These arrays are passed to the chart before its
 * animation starts. startAnimation empties the container and clears hasData.
 */
package com.galvevik.dountapp.record;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.record.chart.SleepActivityChartView;
import com.galvevik.dountapp.service.libs.health.DayStat;
import com.galvevik.dountapp.service.libs.health.DaySleep;
import com.galvevik.dountapp.service.libs.health.SleepStats;
import com.galvevik.dountapp.service.libs.health.WeeklyActivity;
import com.galvevik.dountapp.service.libs.health.WeeklySummary;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WeeklyHrvPage extends ShareableChartView {

    private static String LOG_TAG = WeeklyHrvPage.class.getSimpleName() + "-" + "Page-Log";

    private Context context = null;

    private boolean hasData = false;

    /**
     * Millisecond start of the week shown; set by hasChartDataFor and read by loadWeekData.
     */
    private long selectedDate = 0;

    /**
     * Sets the length of all four per-day arrays and of the loop in loadWeekData.
     */
    private final int dayCount = 7;

    /**
     * Zero-filled until the first load; loadWeekData replaces all four arrays together.
     */
    float[] weeklyScores = new float[dayCount];
    float[] weeklyAverages = new float[dayCount];
    float[] dailyValues = new float[dayCount];
    private String[] dateLabels = new String[dayCount];

    /** @desc : constructor. */
    public WeeklyHrvPage(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.weekly_hrv_page, this);
        initViews();
    }

    /** @desc : initialize. */
    protected void initViews() {
        hasData = false;
    }

    /** @desc : whether the content has been drawn. */
    @Override
    public boolean recycleBitmap() {
        return hasData;
    }

    @Override
    public boolean hasChartDataFor(Object obj) {
        boolean bRet = false;
        try {
            // obj must be a boxed Long; any other value throws and is caught below with a false
            // result.
            selectedDate = ((long)obj);

            LinearLayout container = (LinearLayout) findViewById(R.id.chart_container);
            // The container is emptied and the new chart added before data loads, so if loading
            // throws the chart stays without data and hasData is not set.
            container.removeAllViews();
            SleepActivityChartView sleepActivityChart = new SleepActivityChartView(MainActivity.getInstance());
            container.addView(sleepActivityChart);

            // Must run before setData, which reads the fields this call replaces.
            loadWeekData();
            sleepActivityChart.setData(weeklyAverages, weeklyScores, dailyValues, dateLabels);
            sleepActivityChart.startAnimation();

            hasData = true;
            bRet = true;
        } catch(Exception _e) {
            Log.e("Exception", (this.getClass().getName() + ".drawContent() : " + _e.toString()));
        }

        return bRet;
    }

    private void loadWeekData() {
        WeeklySummary weeklySummary = new WeeklySummary(context, selectedDate);
        // Both summary arrays must hold at least seven entries; a shorter one throws an index
        // error that hasChartDataFor catches.
        DayStat[] weekStats = weeklySummary.getDailySummaries();
        WeeklyActivity weeklyActivity = new WeeklyActivity(context, selectedDate);
        DaySleep[] weekSleep = weeklyActivity.getDailySummaries();

        float[] weekScores = new float[dayCount];
        float[] weekAverages = new float[dayCount];
        String[] weekDateLabels = new String[dayCount];
        for (int i = 0; i < dayCount; i++) {
            weekScores[i] = weekStats[i].score;
            weekAverages[i] = weekSleep[i].average;
            // Label is the month field, a slash, then the day field, with no zero padding.
            weekDateLabels[i] = weekStats[i].month + "/" + weekStats[i].day;
        }

        float[] dValues = getDailyValues(selectedDate);

        // Fields are replaced only after every value has been read, so a failure part-way leaves
        // the previous week's arrays intact.
        weeklyScores = weekScores;
        weeklyAverages = weekAverages;
        dailyValues = dValues;
        dateLabels = weekDateLabels;
    }


    public float[] getDailyValues(long startDate) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        float[] arr = new float[7];
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));

        for (int i = 0; i < arr.length; i++) {
            // Day i starts exactly i × 86,400,000 ms after startDate; for i = 2 that is startDate
            // + 172,800,000.
            long dayFrom0 = 86400000L * i + startDate;
            SleepStats dailySummaryStats = new SleepStats(context, dayFrom0);
            int dailySleep = dailySummaryStats.getSleepTotal();
            // Each day's total is stored as a float without further averaging.
            float average = dailySleep;
            arr[i] = average;
        }
        return arr;
    }

    @Override
    public boolean startAnimation() {
        boolean bRet = false;

        try {
            LinearLayout container = (LinearLayout) findViewById(R.id.chart_container);
            container.removeAllViews();

            // recycleBitmap reports false until the next successful hasChartDataFor.
            hasData = false;
            bRet = true;
        } catch(Exception _e) {
            Log.e("Exception", (this.getClass().getName() + ".cleanContent() : " + _e.toString()));
        }

        return bRet;
    }
}
