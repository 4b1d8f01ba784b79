/*
 * Application class that builds one Google Analytics tracker on the first getTracker call and
 * returns that same tracker afterwards; synchronized, so concurrent first calls create only one.
 */
package com.galvevik.dountapp.ga;

import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends MultiDexApplication {

	private Tracker tracker;

	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker("UA-00000000-0");
		}
		return tracker;
	}
}
