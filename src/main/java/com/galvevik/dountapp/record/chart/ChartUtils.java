/*
 * Static helpers for the chart views: integer period constants, a builder for seven consecutive
 * day labels from a start time, and a loader that reads a light typeface from the app's assets.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Calendar;

public class ChartUtils {
	
	public static int PERIOD_DAY = 0;
	public static int PERIOD_WEEK = 1;
	public static int PERIOD_MONTH = 2;
	public static int PERIOD_YEAR = 3;
	
	
	/**
	 * Returns seven labels for consecutive calendar days from sTime in the default time zone. Only
	 * the first shows the month, as M/D with the zero-based month raised by one; the rest show day
	 * of month only. For example, a start on March 30 gives 3/30, 31, 1, 2, 3, 4, 5.
	 */
	public static String[] getWeekLabels(long sTime){
		String begainLabels[] = new String[7];
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(sTime);
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DATE);
		begainLabels[0] = String.valueOf(month)+"/"+String.valueOf(day);
		for (int i = 1; i < 7; i++) {
			calendar.add(Calendar.DATE, 1);
			begainLabels[i] = String.valueOf(calendar.get(Calendar.DATE));
		}
		
		return begainLabels;
	}


	public static String serviceMessageUrl = "https://account.vendor.example/ServiceMessage/1.5/";
	public static String webServiceUrl = "https://account.vendor.example/ws/";
	
	
	

	public static Typeface getLightTypeface(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}
	

}
