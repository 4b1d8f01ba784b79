/*
 * Shows a detail screen of up to three charts for the seven days starting at START_DATE, picking
 * the content from the intent's TYPE_MODE. onCreate installs the toolbar as the action bar, reads
 * the extras and calls initCharts. initCharts binds three icon, title and chart-container slots,
 * hides one slot for the mode, and fills per-day arrays from one report object per day before
 * adding chart views to the containers. Week mode sums step and calorie intervals from
 * ExerciseReport, year mode reads DailyHealthStats activity counts and totals, and month mode sums
 * SleepHistory sessions. Back and the up arrow both finish.
 */
package com.galvevik.dountapp.record;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.record.chart.CalorieChartView;
import com.galvevik.dountapp.record.chart.ChartUtils;
import com.galvevik.dountapp.record.chart.HeartRateChart2;
import com.galvevik.dountapp.record.chart.SleepChartView2;
import com.galvevik.dountapp.record.chart.SleepFlipChart;
import com.galvevik.dountapp.record.chart.SmoothLineChartView;
import com.galvevik.dountapp.record.chart.StepBarChartView;
import com.galvevik.dountapp.service.libs.health.DailyHealthStats;
import com.galvevik.dountapp.service.libs.health.ExerciseReport;
import com.galvevik.dountapp.service.libs.health.SleepHistory;

import java.util.Calendar;

public class WeeklyRecordExerciseSleepDetail extends AppCompatActivity {
    private LinearLayout chart1;
    private LinearLayout chart2;
    private LinearLayout chart3;
    private ImageView icon1;
    private ImageView icon2;
    private ImageView icon3;
    private TextView text1;
    private TextView text2;
    private TextView text3;

    private long startDate;
    /**
     * mode and startDate stay 0 when the intent carries no extras; initCharts then adds charts
     * only if 0 equals one of the ChartUtils period constants.
     */
    private int mode=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weekly_record_exercise_sleep_detail);

        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#ffffffff"));


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("TEST");

        // Looks up the platform action-bar title view by name. A result of 0 means no such id
        // exists, and findViewById can still return null, so both are checked before the light
        // typeface is applied.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                title.setTypeface(ChartUtils.getLightTypeface(getBaseContext()));
            }
        }

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            // getInt and getLong return 0 for a missing key.
            mode = extras.getInt("TYPE_MODE");
            this.startDate = extras.getLong("START_DATE");
        }

        initCharts();
    }

    private void initCharts() {
        icon1 = (ImageView) findViewById(R.id.activity_exercise_detail_imageView_icon_1);
        icon2 = (ImageView) findViewById(R.id.activity_exercise_detail_imageView_icon_2);
        icon3 = (ImageView) findViewById(R.id.activity_exercise_detail_imageView_icon_3);
        text1 = (TextView) findViewById(R.id.activity_exercise_detail_textView_1);
        text2 = (TextView) findViewById(R.id.activity_exercise_detail_textView_2);
        text3 = (TextView) findViewById(R.id.activity_exercise_detail_textView_3);

        chart1 = (LinearLayout) findViewById(R.id.activity_exercise_detail_linearLayout_chart_1);
        chart2 = (LinearLayout) findViewById(R.id.activity_exercise_detail_linearLayout_chart_2);
        chart3 = (LinearLayout) findViewById(R.id.activity_exercise_detail_linearLayout_chart_3);

        // Each mode hides one slot's chart, icon and title text: slot 1 in week and year modes,
        // slot 2 in month mode.
        if (mode == ChartUtils.PERIOD_WEEK) {
            chart1.setVisibility(View.GONE);

            icon1.setImageResource(R.drawable.asus_app_healthcare_bigdistance);
            icon1.setVisibility(View.GONE);


            icon2.setImageResource(R.drawable.asus_app_healthcare_bigexercise);
            icon3.setImageResource(R.drawable.asus_app_healthcare_bigcalories);

            // The array is read as the screen title at index 0 and one label per slot at 1 to 3,
            // so it needs at least four entries.
            String[] texts = getResources().getStringArray(R.array.activity_exercise_detail_text_title_1);
            getSupportActionBar().setTitle(texts[0]);

            text1.setText(texts[1]);
            text1.setVisibility(View.GONE);

            text2.setText(texts[2]);
            text3.setText(texts[3]);

            long useStartDate = startDate;
            float[] xData = new float[7];
            float[] yData = new float[7];
            float[] y2Data = new float[7];
            int maxIndex =7;
            Calendar calendar= Calendar.getInstance();
            long today= calendar.getTimeInMillis();

            // Counts the days from the start through today inclusive, capped at 7, and integer
            // division drops partial days; e.g. a start 2.5 days ago gives 2 + 1 = 3.
            maxIndex= (int)((today-useStartDate)/DateUtils.DAY_IN_MILLIS)+1;
            if(maxIndex>7)  maxIndex=7;

            String[] labels = ChartUtils.getWeekLabels(useStartDate);

            // ticks counts days with nonzero steps and ticks2 days with nonzero calories; both are
            // passed to the charts along with maxIndex.
            int ticks=0;
            int ticks2=0;
            for (int i=0; i<7; i++) {
                // Each day is a fixed 24-hour offset from startDate, so day i starts i *
                // DAY_IN_MILLIS after it.
                long reportDate = useStartDate + DateUtils.DAY_IN_MILLIS * i;

                // Evenly spaced x positions 100 to 700 for the line chart.
                xData[i] = (i+1) * 100;
                ExerciseReport report = new ExerciseReport(this, reportDate, false);
                if(report.getCalories()!=0) ticks2++;
                if(report.getSteps()!=0) ticks++;
                // Each interval is selected in turn and its values are added to that day's slot;
                // e.g. intervals of 300 and 500 steps give 800.
                for (int j = 0; j < report.getIntervalCount(); j++) {
                    report.selectInterval(j);
                    yData[i] += report.getSteps();
                    y2Data[i] += report.getCalories();
                }
            }

            // The line chart goes into chart1, which was hidden above, so it is built but not
            // visible.
            SmoothLineChartView chartView = new SmoothLineChartView(getBaseContext());
            chartView.setData(xData, labels);
            chart1.addView(chartView);

            CalorieChartView calorieChartView = new CalorieChartView(getBaseContext());
            // Calories go to chart3 and steps go to chart2; maxIndex tells each chart how many
            // days have been reached so far.
            calorieChartView.setData(y2Data, labels, maxIndex, ticks2);
            chart3.addView(calorieChartView);

            StepBarChartView chartView2 =new StepBarChartView(getBaseContext());
            chartView2.setData(yData,labels, maxIndex, ticks);
            chart2.addView(chartView2);

        }else if(mode==ChartUtils.PERIOD_YEAR){

            // Same slot layout as week mode, but the title is the detailed_information string and
            // the data comes from DailyHealthStats.
            chart1.setVisibility(View.GONE);

            icon1.setImageResource(R.drawable.asus_app_healthcare_bigdistance);
            icon1.setVisibility(View.GONE);

            icon2.setImageResource(R.drawable.asus_app_healthcare_bigexercise);
            icon3.setImageResource(R.drawable.asus_app_healthcare_bigcalories);

            String[] texts = getResources().getStringArray(R.array.activity_exercise_detail_text_title_1);
            String yearly_record=getResources().getString(R.string.detailed_information);
            getSupportActionBar().setTitle(yearly_record);

            text1.setText(texts[1]);
            text1.setVisibility(View.GONE);

            text2.setText(texts[2]);
            text3.setText(texts[3]);

            long useStartDate = startDate;
            float[] xData = new float[7];
            float[] yData = new float[7];
            float[] y2Data = new float[7];
            int maxIndex = 7;

            Calendar calendar= Calendar.getInstance();
            long today= calendar.getTimeInMillis();

            maxIndex= (int)((today-useStartDate)/DateUtils.DAY_IN_MILLIS)+1;
            if(maxIndex>7)  maxIndex=7;

            String[] labels = ChartUtils.getWeekLabels(useStartDate);
            int ticks = 0;
            int ticks2=0;
            for (int i=0; i<7; i++) {
                long reportDate = useStartDate + DateUtils.DAY_IN_MILLIS * i;

                xData[i] = (i+1) * 100;
                // One stats object per day: its activity count feeds the bar chart and its
                // activity total feeds the calorie chart. The tick counters are tested after the
                // values are added, so they count days with nonzero values.
                DailyHealthStats report = new DailyHealthStats(this,reportDate);
                yData[i] += report.getActivityCount();
                y2Data[i] += report.getActivityTotal();
                if(0.0f!=yData[i]) ticks++;
                if(0.0f!=y2Data[i]) ticks2++;
            }

            SmoothLineChartView chartView = new SmoothLineChartView(getBaseContext());
            chartView.setData(xData,labels);
            chart1.addView(chartView);

            CalorieChartView calorieChartView = new CalorieChartView(getBaseContext());
            calorieChartView.setData(y2Data, labels, maxIndex, ticks2);
            chart3.addView(calorieChartView);

            StepBarChartView chartView2 =new StepBarChartView(getBaseContext());
            chartView2.setData(yData,labels, maxIndex, ticks);
            chart2.addView(chartView2);
        }else if(mode==ChartUtils.PERIOD_MONTH){
            // Sleep layout: slot 2 is hidden, slot 1 shows the flip chart and slot 3 shows the
            // heart-rate chart.
            chart2.setVisibility(View.GONE);

            icon1.setImageResource(R.drawable.asus_app_healthcare_bigeye);
            icon2.setImageResource(R.drawable.asus_app_healthcare_bigflip);
            icon2.setVisibility(View.GONE);
            icon3.setImageResource(R.drawable.asus_app_healthcare_bigpulse);

            String[] texts = getResources().getStringArray(R.array.activity_exercise_detail_text_title_2);
            getSupportActionBar().setTitle(texts[0]);
            text1.setText(texts[1]);

            text2.setText(texts[2]);
            text2.setVisibility(View.GONE);
            text3.setText(texts[3]);

            long useStartDate = startDate;
            float[] xData = new float[7];
            float[] yData = new float[7];
            float[] y2Data = new float[7];
            float[] y3Data = new float[7];
            float[] y4Data = new float[7];
            float[] y5Data = new float[7];
            // number of samples summed into y4Data per day
            int[] flipCounts = new int[7];


            int maxIndex = 7;
            Calendar calendar= Calendar.getInstance();
            long today= calendar.getTimeInMillis();

            maxIndex= (int)((today-useStartDate)/DateUtils.DAY_IN_MILLIS)+1;
            if(maxIndex>7)  maxIndex=7;

            String[] labels = ChartUtils.getWeekLabels(useStartDate);
            // For each day, every sleep session is selected in turn; quality is summed into xData,
            // average heart rate into y2Data, and y3Data counts the sessions.
            for (int i=0; i<7; i++) {
                long reportDate = useStartDate + DateUtils.DAY_IN_MILLIS * i;

                SleepHistory sleepHistory=new SleepHistory(this,reportDate,false);
                for (int j = 0; j < sleepHistory.getSessionCount(); j++) {
                    sleepHistory.selectSession(j);

                    xData[i] +=sleepHistory.getQuality();
                    yData[i] +=i;
                    y2Data[i]+=sleepHistory.getAverageHeartRate();
                    y3Data[i]++;
                }
            }

            // A day's heart rate is its sum divided by its session count, e.g. sessions at 60 and
            // 70 give 130 / 2 = 65. Days with no sessions get 20.0, and y4Data entries get 20.0
            // when flipCounts is zero.
            for(int i=0; i<7; i++){
                if(y3Data[i]!=0)
                    y5Data[i]=y2Data[i]/y3Data[i];
                else y5Data[i]=20.0f;
                if(flipCounts[i]!=0){
                    y4Data[i] =y4Data[i]/flipCounts[i];
                }else{
                    y4Data[i] =20.0f;
                }


            }

            // This chart goes into chart2, which is hidden in this mode.
            SleepChartView2 chartView = new SleepChartView2(getBaseContext());
            chartView.setData(yData, labels);
            chart2.addView(chartView);

            HeartRateChart2 chartView3 = new HeartRateChart2(getBaseContext());
            // The heart-rate chart gets the y4Data averages and the y5Data heart-rate averages for
            // each day.
            chartView3.setData(y4Data, y5Data, labels);
            chart3.addView(chartView3);

            SleepFlipChart chartView4 = new SleepFlipChart(getBaseContext());
            // The flip chart in chart1 gets the per-day quality sums, with maxIndex limiting it to
            // the days reached so far.
            chartView4.setData(xData, labels, maxIndex);
            chart1.addView(chartView4);

        }

    }

    @Override
    public void onBackPressed() {
        // Finishes directly rather than going through the default back handling.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=false;

        switch (item.getItemId()) {
            // The toolbar's up arrow closes the activity; all other items go to the superclass.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result=super.onOptionsItemSelected(item);
        }


        return result;
    }
}
