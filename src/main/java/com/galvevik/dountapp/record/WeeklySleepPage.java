/*
 * Shows a week of sleep as two series per day in a WeeklyChartView3, plus average efficiency,
 * quality and heart rate. hasChartDataFor clears dataReady first and loads a WeeklyActivity for
 * the given start time. It copies each day's value and secondaryValue into the chart, fills the
 * side texts, and sets dataReady last. The detail button opens the month-mode detail screen only
 * while dataReady is true. startAnimation empties the chart and clears the flag.
 */
package com.galvevik.dountapp.record;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.record.chart.ChartUtils;
import com.galvevik.dountapp.record.chart.WeeklyChartView3;
import com.galvevik.dountapp.service.libs.health.DaySleep;
import com.galvevik.dountapp.service.libs.health.WeeklyActivity;

public class WeeklySleepPage extends ShareableChartView {

    private Context context;
    private final int dayCount = 7;
    private boolean dataReady;
    private long startDate = 0;

    public WeeklySleepPage(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.weekly_record_sleep_page, this);
        computePoints();
    }

    protected void computePoints() {
        dataReady = false;
        ImageButton btnDetail = (ImageButton) findViewById(R.id.detail_button);
        btnDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recycleBitmap()) {

                    Intent intent = new Intent();
                    try {
                        // The detail activity gets the month period mode together with the loaded
                        // start time.
                        intent.putExtra("TYPE_MODE", ChartUtils.PERIOD_MONTH);
                        intent.putExtra("START_DATE", startDate);
                        intent.setClass(MainActivity.getInstance(), WeeklyRecordExerciseSleepDetail.class);
                        MainActivity.getInstance().startActivity(intent);
                    } catch (Exception e) {
                        Log.e("Exception", WeeklySleepPage.class.getName() + ".onClick() : " + e.toString());
                    }
                }
            }
        });

    }

    @Override
    public boolean recycleBitmap() {
        return dataReady;
    }

    @Override
    public boolean hasChartDataFor(Object obj) {
        try {

            startDate = (long) obj;
            // Cleared at the start, so the previous week's ready state does not carry over while
            // this load runs.
            dataReady = false;

            LinearLayout layout = (LinearLayout) findViewById(R.id.chart_container);
            layout.removeAllViews();
            //Draw Chart
            float[] thin = new float[dayCount];
            float[] deep = new float[dayCount];
            String[] dates = new String[dayCount];
            WeeklyChartView3 bar = new WeeklyChartView3(MainActivity.getInstance());
            layout.addView(bar);
            WeeklyActivity summary = new WeeklyActivity(context, startDate);
            DaySleep[] dailySummaries = summary.getDailySummaries();
            // Needs at least seven DaySleep entries. value feeds the first series and
            // secondaryValue the second.
            for (int i = 0; i < dayCount; i++) {
                thin[i] = dailySummaries[i].value;
                deep[i] = dailySummaries[i].secondaryValue;
                // Every label carries both month and day, e.g. 3/28.
                dates[i] = dailySummaries[i].month + "/" + dailySummaries[i].day;
            }

            // The side texts are filled only after setData succeeds. Efficiency uses %6.0f, so
            // 87.4 becomes "    87%".
            bar.setData(thin, deep, dates);

            //Update Side info
            ((TextView) findViewById(R.id.fragment_weekly_view_linearLayout_textView3)).setText(
                    String.format("%6.0f", Float.valueOf(summary.getAverageEfficiency())) + "%");
            ((TextView) findViewById(R.id.fragment_weekly_view_TextView_info_2)).setText(
                    summary.getAverageQuality() + "");
            ((TextView) findViewById(R.id.fragment_weekly_view_TextView_info_3)).setText(
                    summary.getAverageHeartRate() + "");

            //Start Animation
            bar.startAnimation();

            //Set Page Status
            dataReady = true;
        } catch(Exception ex){
            // On failure after startDate is set, dataReady stays false, so the detail button stays
            // disabled.
            Log.e("Exception", this.getClass().getName()+".drawContent() : "+ex.toString());
            return false;
        }
        return true;
    }

    /**
     * Empties the chart container and clears dataReady, so the detail button stays inactive until
     * the next successful load.
     */
    @Override
    public boolean startAnimation() {
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.chart_container);
            layout.removeAllViews();
            dataReady = false;    //Set Page Status
        } catch(Exception ex){
            Log.e("Exception", this.getClass().getName()+".cleanContent() : "+ex.toString());
            return false;
        }
        return true;
    }
}
