/*
 * Shows one week of daily values as a bar chart on a page that can open a detail screen. The
 * constructor inflates the layout and wires the detail button. hasChartDataFor then takes a start
 * time, loads seven day entries, fills a new WeeklyChartView2 and the maximum label, and sets
 * dataReady. startAnimation empties the chart and clears dataReady again. The detail button
 * launches only while dataReady is true, so it works only between a successful load and the next
 * clear.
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
import com.galvevik.dountapp.record.chart.WeeklyChartView2;
import com.galvevik.dountapp.service.libs.health.DayEntry;
import com.galvevik.dountapp.service.libs.health.WeekData;

public class BaseRecordPage extends ShareableChartView {

    /**
     * Fixed number of bars. WeekData.getDays() must return at least this many entries, or the loop
     * throws and the load returns false.
     */
    private final int dayCount = 7;
    private boolean dataReady;
    private Context context = null;
    /**
     * Start time of the shown week. It is cast from the argument of hasChartDataFor and passed to
     * the detail screen as START_DATE.
     */
    private long startDate = 0;

    public BaseRecordPage(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.base_record_page, this);
        computePoints();
    }



    protected void computePoints() {
        dataReady = false;
        ImageButton btnDetail = (ImageButton) findViewById(R.id.detail_button);
        btnDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // recycleBitmap here only reports dataReady, so clicks before a load completes do
                // nothing.
                if (recycleBitmap()) {

                    Intent intent = new Intent();
                    try {
                        // Opens the shared detail activity in year period mode, starting at the
                        // loaded week's start time.
                        intent.putExtra("TYPE_MODE", ChartUtils.PERIOD_YEAR);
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

            // obj must be a boxed Long. Any other type, or null, throws and is caught below, which
            // returns false.
            startDate = (long) obj;

            LinearLayout layout = (LinearLayout) findViewById(R.id.chart_container);
            layout.removeAllViews();
            //Draw Chart
            float[] steps = new float[dayCount];
            String[] dates = new String[dayCount];
            WeeklyChartView2 bar = new WeeklyChartView2(MainActivity.getInstance());
            layout.addView(bar);
            WeekData weekData = new WeekData(context, startDate);
            DayEntry[] days = weekData.getDays();
            int max = 0;
            for (int i = 0; i < dayCount; i++) {
                steps[i] = days[i].value;
                // Only the first label carries the month, e.g. 3/28 followed by 29, 30 and so on.
                if(i == 0)
                    dates[i] = days[i].month + "/" + days[i].day;
                else
                    dates[i] = days[i].day + "";
                // max starts at 0, so a week of zero or negative values shows 0.
                if (max < days[i].value) max = days[i].value;
            }

            bar.setData(steps, null, dates);
            bar.startAnimation();

            ((TextView)findViewById(R.id.tvWeekMaxHi)).setText("" + max);

            //Set Page Status
            dataReady = true;
        } catch (Exception ex) {
            Log.e("Exception", this.getClass().getName() + ".drawContent() : " + ex.toString());
            return false;
        }
        return true;
    }

    /**
     * Empties the chart container and clears dataReady, which disables the detail button until the
     * next hasChartDataFor. It returns false only if the container lookup or removal throws.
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
