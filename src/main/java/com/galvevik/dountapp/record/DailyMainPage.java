/*
 * Shows one day's summary. hasChartDataFor takes a millisecond timestamp and reads
 * DailyHealthStats for it. It fills four value TextViews and the title, then packs totals, series
 * and averages into a Bundle that builds a DailyMainDetailView inside the scroll container.
 * startAnimation releases and detaches that detail view and clears hasData, which recycleBitmap
 * reports back. The share getters read back the displayed text, so they reflect whatever the last
 * hasChartDataFor call wrote.
 */
package com.galvevik.dountapp.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.health.DailyHealthStats;
import com.galvevik.dountapp.service.libs.health.PacketCodec;

import java.util.Calendar;

public class DailyMainPage extends ShareableChartView {

    /**
     * Kept so hasChartDataFor can build DailyHealthStats and DailyMainDetailView long after
     * construction.
     */
    Context context = null;
    ImageButton detailButton = null;
    ScrollView scrollView = null;
    /**
     * Set only inside hasChartDataFor, so it stays null until the first draw; the detail button's
     * click handler tests it for that reason.
     */
    LinearLayout container = null;
    /**
     * The detail view currently inside container; startAnimation uses this reference to release it
     * and take it out again.
     */
    DailyMainDetailView statsView = null;

    /**
     * True only after a draw whose day had a non-zero sleep value; recycleBitmap returns it and
     * startAnimation resets it.
     */
    private boolean hasData = false;
    /**
     * Milliseconds in 24 hours, used to decide whether the requested time lies within the last
     * day.
     */
    private final int dayMillis = 86400000;
    private int steps = 0;
    private int calories = 0;
    /**
     * Series copied from DailyHealthStats during hasChartDataFor and passed on unchanged in the
     * Bundle; whatever the stats return, including null, is what the detail view receives.
     */
    private double[] stepArray = null;
    private double[] calorieArray = null;
    private double[] heartRateArray = null;
    private double[] hrvArray = null;
    private int avgHrv = 0;


    /********************************************************************************
     * About view method
     ********************************************************************************/
    /** @desc : constructor. */
    public DailyMainPage(Context context)
    {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.daily_record_main_page, this);

        // Runs after inflation because initViews looks up children that exist only once the layout
        // is inflated.
        initViews();
    }

    /** @desc : initialize. */
    protected void initViews()
    {
        hasData = false;
        scrollView = (ScrollView) findViewById(R.id.main_scrollview);
        detailButton = (ImageButton) findViewById(R.id.detail_button);
        // Any exception while wiring the listener is discarded, leaving the page usable without
        // the scroll shortcut.
        try {
            detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks before the first hasChartDataFor call do nothing, since container is
                    // still null.
                    if (container != null) {
                        float density = getResources().getDisplayMetrics().density;
                        int x = (int) (detailButton.getX());
                        // Targets 30 dp below the button's top: at density 2.0 with the button at
                        // y 400 px, the scroll goes to y 460 px.
                        int y = (int) (density * 30 + detailButton.getY());
                        scrollView.smoothScrollTo(x, y);
                    }
                }
            });
        } catch (Exception _e) {_e.toString();}
    }

    /** @desc : whether the content has been drawn. */
    @Override
    public boolean recycleBitmap()
    {
        // False means no draw with a non-zero sleep value has happened since the last
        // startAnimation, even if other values are on screen.
        return hasData;
    }

    @Override
    public boolean hasChartDataFor(Object obj)
    {
        boolean bRet = false;
        try
        {
            // obj must be a boxed Long holding a millisecond time; null or any other type throws,
            // is caught below, and the result stays false.
            long dayAgo = ((long)obj);

            DailyHealthStats dailyHealthStats = new DailyHealthStats(context, dayAgo);

            TextView stepTextView = (TextView) findViewById(R.id.step_value);
            TextView sleepTextView = (TextView) findViewById(R.id.hi_value);
            TextView calorieTextView = (TextView) findViewById(R.id.calorie_value);
            TextView heartRateTextView = (TextView) findViewById(R.id.heartrate_value);

            // Snapshot the stats into fields so the Bundle below and later calls see the same
            // values.
            steps = dailyHealthStats.getActivityCount();
            calories = dailyHealthStats.getActivityTotal();
            stepArray = dailyHealthStats.getHeartRateCurve();
            calorieArray = dailyHealthStats.getActivitySeries();
            heartRateArray = dailyHealthStats.getActivityCurve();
            hrvArray = dailyHealthStats.getEnergyCurve();
            avgHrv = dailyHealthStats.getExerciseMinutes();

            String sleepDisplay = "-";
            // A zero sleep value displays as "-" instead of 0; the same test at the end decides
            // hasData.
            if (dailyHealthStats.getSleepValue() != 0) {
                sleepDisplay = dailyHealthStats.getSleepValue() + "";
            }
            sleepTextView.setText(sleepDisplay);
            stepTextView.setText(steps + "");
            calorieTextView.setText(calories + "");

            heartRateArray = dailyHealthStats.getActivityCurve();
            double avgHeartRate = 0;
            if (heartRateArray != null) {
                double sum = 0;
                int count = 0;
                // Only positive samples count toward the mean: samples 0, 60 and 80 give 140 / 2 =
                // 70.
                for (double heart : heartRateArray) {
                    if (heart > 0) {
                        sum += heart;
                        count++;
                    }
                }
                // With no positive sample, forcing count to 1 makes the mean 0 rather than the NaN
                // of 0 / 0.
                if (count <= 0) count = 1;
                avgHeartRate = sum / count;
            }
            // The cast truncates, so a mean of 72.8 shows as 72 and is also what the Bundle
            // receives.
            heartRateTextView.setText((int)avgHeartRate + "");

            String formatedDate = PacketCodec.getInstance().formatTime(dayAgo);
            TextView tv = (TextView)findViewById(R.id.test_title);
            tv.setText(formatedDate);

            Bundle bundle = new Bundle();
            bundle.putInt("total_steps", steps);
            bundle.putInt("total_calories", calories);
            bundle.putDoubleArray("array_steps", stepArray);
            bundle.putDoubleArray("array_calories", calorieArray);
            bundle.putDoubleArray("array_heart_rate", heartRateArray);
            bundle.putInt("avg_heart_rate", (int)avgHeartRate);
            bundle.putDoubleArray("array_heart_rate_variability", hrvArray);
            bundle.putInt("avg_hrv_score", avgHrv);
            Calendar calendar = Calendar.getInstance();
            long now = calendar.getTimeInMillis();
            // Only when the time is at most 24 hours before now does the Bundle get the current
            // hour under "is_day", e.g. 14 during the 14:00 hour; older days omit the key.
            if (now - dayAgo <= dayMillis) {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                bundle.putInt("is_day", hour);
            }

            container = (LinearLayout) findViewById(R.id.container);
            // Earlier children are cleared first so repeated draws leave exactly one detail view
            // in the container.
            container.removeAllViews();
            statsView = new DailyMainDetailView(context, bundle);
            container.addView(statsView);

            if (dailyHealthStats.getSleepValue() != 0) {
                hasData = true;
            }

            // Reached only when no step threw; a failure part-way leaves the views as far as they
            // had been updated.
            bRet = true;
        }
        catch(Exception _e)
        {
            Log.e("Exception", (this.getClass().getName() + ".drawContent() : " + _e.toString()));
        }

        return bRet;
    }

    @Override
    public boolean startAnimation()
    {
        boolean bRet = false;
        try
        {
            // statsView is assigned right after container, so a non-null statsView means container
            // is non-null here.
            if (null != statsView) {
                statsView.release();
                container.removeView(statsView);
            }

            // recycleBitmap reports false from now until the next draw with sleep data.
            hasData = false;
            bRet = true;
        }
        catch(Exception _e)
        {
            Log.e("Exception", (this.getClass().getName() + ".cleanContent() : " + _e.toString()));
        }
        return bRet;
    }


    @Override
    public String getShareData1() {
        // Returns the sleep text last set by hasChartDataFor ("-" for zero), or the layout's
        // initial text before any draw.
        TextView hiView = (TextView) findViewById(R.id.hi_value);
        return (String)hiView.getText();
    }

    @Override
    public String getShareData2() {
        // The remaining three getters likewise return the step, calorie and average heart rate
        // text exactly as displayed.
        TextView stepView = (TextView) findViewById(R.id.step_value);
        return (String)stepView.getText();
    }

    @Override
    public String getShareData3() {
        TextView calorieView = (TextView) findViewById(R.id.calorie_value);
        return (String)calorieView.getText();
    }

    @Override
    public String getShareData4() {
        TextView heartRateView = (TextView) findViewById(R.id.heartrate_value);
        return (String)heartRateView.getText();
    }

    @Override
    public Bitmap getShareChartBitmap() {
        // This page has no separate chart image; sharing uses getShareViewBitmap instead.
        return null;
    }

    @Override
    public Bitmap getShareViewBitmap() {
        FrameLayout content = (FrameLayout)findViewById(R.id.four_data_view);
        // Builds the four-value frame's drawing cache and returns that cache's bitmap, so it shows
        // the frame as currently laid out.
        content.setDrawingCacheEnabled(true);
        content.buildDrawingCache();
        Bitmap bitmap = content.getDrawingCache();
        return bitmap;
    }
}
