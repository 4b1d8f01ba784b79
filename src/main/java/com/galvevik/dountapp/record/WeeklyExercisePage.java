/*
 * Shows a week of daily step counts against daily goals as a bar chart, with the share of the
 * weekly goal reached and the average calories and steps. hasChartDataFor loads a WeeklySummary
 * for the given start time and fills a new WeeklyChartView with steps and goals. It sums both to
 * derive the percentage and marks the page ready only after every step succeeds. The detail button
 * opens the week-mode detail screen only while the page is ready. startAnimation clears the chart
 * and the ready flag again.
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
import com.galvevik.dountapp.record.chart.WeeklyChartView;
import com.galvevik.dountapp.service.libs.health.DayStat;
import com.galvevik.dountapp.service.libs.health.WeeklySummary;

public class WeeklyExercisePage extends ShareableChartView {

    private Context context;
    private final int dayCount = 7;
    private boolean dataReady;
    private long startDate = 0;

    public WeeklyExercisePage(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.weekly_record_exercise_page, this);
        computePoints();
    }

    protected void computePoints() {
        // The page starts not ready. Only a complete hasChartDataFor sets dataReady.
        dataReady = false;
        ImageButton btnDetail = (ImageButton) findViewById(R.id.detail_button);
        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recycleBitmap()) {
                    Intent intent = new Intent();
                    try {
                        // The week period mode plus the loaded start time tell the detail activity
                        // which week to show.
                        intent.putExtra("TYPE_MODE", ChartUtils.PERIOD_WEEK);
                        intent.putExtra("START_DATE", startDate);
                        intent.setClass(MainActivity.getInstance(), WeeklyRecordExerciseSleepDetail.class);
                        MainActivity.getInstance().startActivity(intent);
                    } catch (Exception e) {
                        e.toString();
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
            // A non-Long or null argument throws, and the catch below handles it.
            startDate = (long) obj;

            LinearLayout layout = (LinearLayout) findViewById(R.id.chart_container);
            // Old views are removed first, so the container holds exactly one chart per load.
            layout.removeAllViews();
            //Draw Chart
            float[] steps = new float[dayCount];
            float[] goal = new float[dayCount];
            String[] dates = new String[dayCount];
            float totalSteps = 0;
            float totalGoal = 0;

            WeeklyChartView bar = new WeeklyChartView(MainActivity.getInstance());
            layout.addView(bar);

            WeeklySummary summary = new WeeklySummary(context, startDate);
            DayStat[] dailySummaries = summary.getDailySummaries();
            // Assumes getDailySummaries returns at least seven entries. Fewer throws, and the load
            // returns false.
            for (int i = 0; i < dayCount; i++) {
                steps[i] = dailySummaries[i].value;
                goal[i] = dailySummaries[i].goal;
                dates[i] = dailySummaries[i].month + "/" + dailySummaries[i].day;
                // Totals are summed across the whole week, so the percentage is of the weekly goal
                // rather than an average of daily percentages.
                totalSteps += dailySummaries[i].value;
                totalGoal += dailySummaries[i].goal;
            }

            bar.setData(steps, goal, dates);

            TextView tvPercentage = (TextView) findViewById(R.id.fragment_weekly_view_linearLayout_textView3);
            // Sets the percentage while the goal is nonzero. Otherwise the text view is cleared.
            if (totalGoal != 0) {
                // %6.0f rounds to a whole number padded to six characters. For example, 35000
                // steps against a 70000 goal gives 50, shown as "    50%".
                String message = String.format("%6.0f", Float.valueOf((float) totalSteps / totalGoal * 100)) + "%";
                tvPercentage.setText(message);
            } else {
                tvPercentage.setText("");
            }


            //Update Side info
            ((TextView) findViewById(R.id.fragment_weekly_view_TextView_info_3)).setText(summary.getAverageCalories()
                    + " kcal");
            ((TextView) findViewById(R.id.fragment_weekly_view_TextView_info_2)).setText(summary.getAverageSteps() + "");

            //Start Animation
            bar.startAnimation();

            //Set Page Status
            dataReady = true;
        } catch (Exception ex) {
            // A failed load leaves the page not ready, so the detail button stays disabled.
            dataReady = false;
            Log.e("Exception", this.getClass().getName() + ".drawContent() : " + ex.toString());
            return false;
        }
        return true;
    }

    /**
     * Empties the chart container and clears dataReady, reversing hasChartDataFor. It returns
     * false only if the container lookup or removal throws.
     */
    @Override
    public boolean startAnimation() {
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.chart_container);
            layout.removeAllViews();
            dataReady = false;    //Set Page Status
        } catch (Exception ex) {
            Log.e("Exception", this.getClass().getName() + ".cleanContent() : " + ex.toString());
            return false;
        }
        return true;
    }

}
