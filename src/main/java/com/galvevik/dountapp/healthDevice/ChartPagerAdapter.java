package com.galvevik.dountapp.healthDevice;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.util.Calendar;

/**
 * Every page is a new ChartView of chartWidth × chartHeight. The page position does not change
 * what is created.
 */
public class ChartPagerAdapter extends PagerAdapter {

    private Context context = null;

    private int pageCount = 0;
    private String deviceModel = "HBF-254C-TW";

    //TIME
    Calendar today = Calendar.getInstance();
    int currentMonth = today.get(Calendar.MONTH);
    int currentYear = today.get(Calendar.YEAR);
    int currentDay = today.get(Calendar.DAY_OF_MONTH);
    /**
     * 86,400,000 ms, which fits in an int.
     */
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
        // Read once when the adapter is built.
        deviceKey = settings.getOmronUserId();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // dataReady is still false on a new ChartView, so its onDraw returns before drawing
        // anything.
        ChartView chartView = new ChartView(context, chartWidth, chartHeight);
        container.addView(chartView);
        return chartView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem returns the view itself, so this cast and the identity check in
        // isViewFromObject hold.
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
