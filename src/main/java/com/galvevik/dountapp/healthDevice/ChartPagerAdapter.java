/*
 * Feeds a ViewPager with bar charts of one measurement type, one page per year, month or week
 * depending on the title. Each page position is turned into a count of periods back from the date
 * captured when the adapter was built. loadData walks that period in slices, asks
 * OmronConnectHelper for the readings of each slice, and hands the values and labels to a fresh
 * ChartView. The user id and user index come from UserPreferences once, in the constructor.
 */
package com.galvevik.dountapp.healthDevice;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Every page is a new ChartView of chartWidth × chartHeight. The last page is the current year,
 * month or week, each page before it one period earlier.
 */
public class ChartPagerAdapter extends PagerAdapter {

    private Context context = null;

    private int pageCount = 0;
    private String deviceModel = "HBF-254C-TW";

    //TIME
    Calendar today = Calendar.getInstance();
    /**
     * Captured once when the adapter is created, so every page is counted back from that day even
     * if the pager stays open past midnight.
     */
    int currentMonth = today.get(Calendar.MONTH);
    int currentYear = today.get(Calendar.YEAR);
    int currentDay = today.get(Calendar.DAY_OF_MONTH);
    final int millisPerDay = 24 * 60 * 60 * 1000;

    private int chartWidth;
    private int chartHeight;
    private int chartColor;
    private String title;
    private String itemType;
    private String itemUnit;
    UserPreferences settings;
    String deviceKey="";

    public ChartPagerAdapter(Context context, int pageCount, int chartWidth, int chartHeight, int chartColor, String title, String itemType, String itemUnit) {
        this.context = context;
        this.pageCount = pageCount;
        this.chartWidth = chartWidth;
        this.chartHeight = chartHeight;
        this.chartColor = chartColor;
        this.title = title;
        this.itemType = itemType;
        this.itemUnit = itemUnit;
        settings = new UserPreferences(context);
        // The first character of this key is parsed as the user index, and the rest is passed as
        // the user id in every query loadData makes.
        deviceKey = settings.getOmronUserId();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Each page gets its own new view, and none is cached or reused between positions, so
        // destroyItem only has to detach it.
        ChartView chartView = new ChartView(context, chartWidth, chartHeight);
        // Position pageCount - 1 maps to 0 periods back, the current one, and position 0 maps to
        // pageCount - 1 back; with 36 month pages, position 30 shows the month five back.
        loadData(chartView, pageCount - 1 - position);
        container.addView(chartView);
        return chartView;
    }

    /**
     * One bar per month of the year, per week of the month or per day of the week, each the last
     * reading of the chosen user in that span.
     */
    private void loadData(ChartView chartView, int periodsBack) {
        // Matches the ten-character yyyyMMddHH form that OmronConnectHelper.parseTimeRange
        // expects.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        Calendar begin = Calendar.getInstance();
        // Starts from midnight of the captured day; each branch below moves begin to the first
        // instant of the chosen period and last to the first instant after it.
        begin.set(currentYear, currentMonth, currentDay, 0, 0, 0);
        int mode, field, step;
        String chartTitle;
        Calendar last = (Calendar) begin.clone();
        if ("YEAR".equals(title)) {
            begin.set(currentYear - periodsBack, Calendar.JANUARY, 1);
            mode = ChartView.MODE_YEAR;
            field = Calendar.MONTH;
            step = 1;
            // For YEAR the slices are the 12 months, labelled 1 to 12.
            last.set(currentYear - periodsBack + 1, Calendar.JANUARY, 1);
            chartTitle = new SimpleDateFormat("yyyy").format(begin.getTime());
        } else if ("MONTH".equals(title)) {
            begin.set(Calendar.DAY_OF_MONTH, 1);
            begin.add(Calendar.MONTH, -periodsBack);
            mode = ChartView.MODE_MONTH;
            field = Calendar.DAY_OF_MONTH;
            // Slices start on days 1, 8, 15, 22 and 29, and the last is cut at the month's end: a
            // 30-day month gives five bars, and a 28-day February gives four because 22 + 7 lands
            // exactly on the next month's start.
            step = 7;
            last = (Calendar) begin.clone();
            last.add(Calendar.MONTH, 1);
            chartTitle = new SimpleDateFormat("yyyy/MM").format(begin.getTime());
        } else {
            // Moves back whole weeks, then to the locale's first day of that week, giving seven
            // one-day slices labelled by day of month.
            begin.add(Calendar.DAY_OF_MONTH, -7 * periodsBack);
            begin.set(Calendar.DAY_OF_WEEK, begin.getFirstDayOfWeek());
            mode = ChartView.MODE_WEEK;
            field = Calendar.DAY_OF_MONTH;
            step = 1;
            last = (Calendar) begin.clone();
            last.add(Calendar.DAY_OF_MONTH, 7);
            chartTitle = new SimpleDateFormat("MM/dd").format(begin.getTime());
        }
        ArrayList<Float> values = new ArrayList<Float>();
        ArrayList<String> labels = new ArrayList<String>();
        while (begin.before(last)) {
            Calendar end = (Calendar) begin.clone();
            end.add(field, step);
            // Clipping keeps the final slice from reaching into the next period.
            if (end.after(last)) {
                end = last;
            }
            // Months are shown 1-based because Calendar.MONTH is zero-based; the other modes show
            // the day of month.
            labels.add(String.valueOf(mode == ChartView.MODE_YEAR ? begin.get(Calendar.MONTH) + 1 : begin.get(Calendar.DAY_OF_MONTH)));
            ArrayList<Double> readings = OmronConnectHelper.getInstance().getMeasurementValues(context,
                    deviceKey.substring(1), Integer.valueOf(deviceKey.substring(0, 1)), itemType, sdf.format(begin.getTime()), sdf.format(end.getTime()));
            // A slice with no readings, or a query that returns null, is drawn as a zero-height
            // bar.
            values.add(readings == null || readings.size() == 0 ? 0f : readings.get(readings.size() - 1).floatValue());
            // end is either a fresh clone or last itself, and the loop stops once begin reaches
            // last, so last is never modified.
            begin = end;
        }
        float[] data = new float[values.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = values.get(i);
        }
        // setData must run before setChart, which scans these values for the maximum.
        chartView.setData(data);
        chartView.setChart(mode, chartColor, chartTitle, itemUnit, labels.toArray(new String[labels.size()]));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
