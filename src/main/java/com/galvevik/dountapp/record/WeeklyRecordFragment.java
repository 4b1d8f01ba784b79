/*
 * Hosts three ViewPagers, one per record type, each with twelve weekly pages; position 11 is the
 * current week and each lower position steps back one week. Page views live in the static
 * pages[type][position] cache, created lazily by obtainPage and cleared slot by slot when the
 * adapter destroys an item. The static currentWeekOffset and the instance's calendar and startDate
 * fix each page's time. onPageSelected keeps calendar equal to startDate plus the selected
 * position in weeks, so obtainPage and refreshPages derive a page's week from its distance to that
 * position. A RadioGroup picks the visible pager, and a Tracker sends one event when a swipe first
 * leaves the current week.
 */
package com.galvevik.dountapp.record;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ga.AnalyticsApplication;
import com.galvevik.dountapp.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WeeklyRecordFragment extends Fragment {

    private static String LOG_TAG = WeeklyRecordFragment.class.getSimpleName() + "-" + "Log";

    /**
     * Set by the constructor to the latest fragment; the static methods and the adapter read
     * calendar, startDate and dateFormat through it. obtainPage and refreshPages return early
     * while it is null.
     */
    static private WeeklyRecordFragment instance = null;

    /**
     * Selected position in 0..11 shared by all three pagers; static so a new view reopens on the
     * same week.
     */
    static private int currentWeekOffset = 11;

    /**
     * 0, 1 and 2 match the exercise, hi and sleep buttons, the pagers and the rows of pages.
     */
    static private int selectedTab = 1;
    /**
     * Last selected position per tab, compared in onPageSelected to detect the move from 11 to 10.
     */
    private int[] lastWeekOffsets = {11, 11, 11};

    public WeeklyRecordFragment() {
        instance = this;
    }

    static public boolean clearPages() {
        boolean bRet = false;
        try {
            // Drops the whole cache so the next onCreateView allocates fresh arrays; the page
            // views themselves get no cleanup call here.
            if (null != pages) pages = null;
            bRet = true;
        } catch (Exception e) {}

        return bRet;
    }

    static public boolean refreshPages() {
        boolean bRet = false;
        if (null == instance) return bRet;

        long selectedMillis = instance.calendar.getTimeInMillis();
        // One week is 7 × 86,400 × 1000 = 604,800,000 ms; the 1L keeps the product in long
        // arithmetic.
        long prevWeekMillis = selectedMillis - 1L * 7 * 86400 * 1000;
        long nextWeekMillis = selectedMillis + 1L * 7 * 86400 * 1000;

        int currPageNo = currentWeekOffset;
        int prevPageNo = currentWeekOffset - 1;
        int nextPageNo = currentWeekOffset + 1;

        for (int i=0; i<3; i++) {
            if (null == instance) return bRet;

            if (null == pages) return bRet;
            ShareableChartView[] views = pages[i];
            //Current week.
            if (null != views[currPageNo]) {
                // Each existing page is cleared and then redrawn for its week; slots still null
                // are left for obtainPage to fill.
                views[currPageNo].startAnimation();
                views[currPageNo].hasChartDataFor(selectedMillis);
            }

            //Previous week. Left page.
            if (currentWeekOffset > 0) {
                if (null != views[prevPageNo]) {
                    views[prevPageNo].startAnimation();
                    views[prevPageNo].hasChartDataFor(prevWeekMillis);
                }
            }

            //Next week. Right page.
            if (currentWeekOffset < 11) {
                if (null != views[nextPageNo]) {
                    views[nextPageNo].startAnimation();
                    views[nextPageNo].hasChartDataFor(nextWeekMillis);
                }
            }
        }

        bRet = true;
        return bRet;
    }


    private View rootView = null;
    private Calendar calendar = null;
    private SimpleDateFormat dateFormat = null;
    private Date startDate = null;

    private RadioGroup recordTypeGroup = null;
    private ViewPager[] viewPagers = null;
    /**
     * Static so pages survive a new fragment instance; the rows are allocated in onCreateView only
     * while this is null.
     */
    static private ShareableChartView[][] pages = null;

    public static class RecordPagerAdapter extends PagerAdapter {

        /**
         * Selects the row of pages and the page class that obtainPage uses for this pager.
         */
        private int pageType = -1;

        public RecordPagerAdapter(int type) {
            pageType = type;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // remove=true hands back the cached page and empties its slot, so a later
            // instantiateItem builds a new page.
            ShareableChartView topImageView = obtainPage(pageType, position, true);
            if (topImageView == null) {
                Log.e(LOG_TAG, "MyPagerAdapter.destroyItem() : view is null.");
            }
            container.removeView(topImageView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ShareableChartView topImageView = obtainPage(pageType, position, false);
            if (topImageView == null) {
                Log.e(LOG_TAG, "MyPagerAdapter.instantiateItem() : view is null.");
            }
            try {
                // A View can have only one parent, so the page is detached from any earlier
                // container before it is added.
                if (topImageView != null && topImageView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) topImageView.getParent()).removeView(topImageView);
                }
                container.addView(topImageView);
            } catch (Exception e) {
                Log.e(LOG_TAG, "MyPagerAdapter.instantiateItem() Exception : " + e.toString());
            }
            return topImageView;
        }

        @Override
        public int getCount() {
            // Twelve weeks per pager, matching the length of each pages row and the range checked
            // in obtainPage.
            return 12;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page views themselves serve as the adapter's item objects.
            return (view == object) ? true : false;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            SimpleDateFormat dateFormat = instance.dateFormat;
            // Works on a clone so the shared calendar keeps the selected week.
            Calendar calendar = (Calendar) instance.calendar.clone();

            calendar.setTime(instance.startDate);

            // Title spans startDate plus position weeks through six days later: position 2 gives
            // the Sunday two weeks after startDate through the following Saturday, formatted as
            // M/d-M/d.
            calendar.add(Calendar.WEEK_OF_MONTH, position);
            String startDate = dateFormat.format(calendar.getTime()) + "-";
            calendar.add(Calendar.DATE, 6);
            String endDate = dateFormat.format(calendar.getTime());
            CharSequence title = startDate + endDate;

            return title;
        }
    }

    static public ShareableChartView obtainPage(int type, int position, boolean remove) {
        ShareableChartView pageView = null;

        // Out-of-range positions and a missing fragment both return null.
        if (position < 0 || 12 <= position) return pageView;
        if (null == instance) return pageView;

        // pages must already have been allocated by onCreateView when this line runs.
        ShareableChartView[] views = pages[type];

        long addDays = 1L * 86400 * 7 * 1000;
        long longDate = instance.calendar.getTimeInMillis();

        // Offset from the selected page: with currentWeekOffset 11, position 9 gets calendar minus
        // 1,209,600,000 ms, two weeks earlier.
        longDate += (position - currentWeekOffset) * addDays;

        if (true == remove) {
            pageView = views[position];
            views[position] = null;

        } else {
            if (null == views[position]) {
                if (0 == type) {
                    views[position] = new WeeklyExercisePage(MainActivity.getInstance());
                } else if (1 == type) {
                    views[position] = new BaseRecordPage(MainActivity.getInstance());
                } else if (2 == type) {
                    views[position] = new WeeklySleepPage(MainActivity.getInstance());
                }
            }

            // Pages that report their content present are reused without a redraw; others are
            // drawn for this week.
            if (!views[position].recycleBitmap()) {
                views[position].hasChartDataFor(longDate);
            }

            pageView = views[position];
        }

        return pageView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A cached root is returned unchanged, keeping the existing pagers and listeners.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.weekly_record, container, false);

        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("M/d");

        PagerTabStrip exercisePS = (PagerTabStrip)rootView.findViewById(R.id.exercise_pager_strip);
        PagerTabStrip hiPS = (PagerTabStrip)rootView.findViewById(R.id.hi_pager_strip);
        PagerTabStrip sleepPS = (PagerTabStrip)rootView.findViewById(R.id.sleep_pager_strip);

        exercisePS.setTabIndicatorColor(Color.argb(255, 29, 135, 95));
        hiPS.setTabIndicatorColor(Color.argb(255, 29, 135, 95));
        sleepPS.setTabIndicatorColor(Color.argb(255, 29, 135, 95));

        // Moves to this week's Sunday, back eleven weeks, then to midnight, so startDate begins
        // page 0 and page 11 is the current week.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.add(Calendar.WEEK_OF_MONTH, -11);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        startDate = calendar.getTime();

        // Moves from startDate to the selected page's week, setting up the calendar = startDate +
        // currentWeekOffset weeks rule that onPageSelected keeps.
        calendar.add(Calendar.WEEK_OF_MONTH, currentWeekOffset);

        recordTypeGroup = (RadioGroup) rootView.findViewById(R.id.record_type);
        viewPagers = new ViewPager[3];
        viewPagers[0] = (ViewPager)rootView.findViewById(R.id.exercise_viewpager);
        viewPagers[1] = (ViewPager)rootView.findViewById(R.id.hi_viewpager);
        viewPagers[2] = (ViewPager)rootView.findViewById(R.id.sleep_viewpager);

        // Allocated only once, so page views cached from an earlier fragment are reused.
        if (null == pages) {
            pages = new ShareableChartView[3][];
            pages[0] = new WeeklyExercisePage[12];
            pages[1] = new BaseRecordPage[12];
            pages[2] = new WeeklySleepPage[12];
        }

        viewPagers[0].setAdapter(new RecordPagerAdapter(0));
        viewPagers[1].setAdapter(new RecordPagerAdapter(1));
        viewPagers[2].setAdapter(new RecordPagerAdapter(2));

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplicationContext();
        final Tracker tracker = application.getTracker();

        final String eventNames[] = {"dailyinfo_more_data_request", "hi_more_data_request", "sleep_more_data_request"};
        for (int i=0; i<3; i++) {
            // All three pagers open on the shared position.
            viewPagers[i].setCurrentItem(currentWeekOffset, false);
            viewPagers[i].setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentWeekOffset = position;
                    calendar.setTime(startDate);
                    calendar.add(Calendar.WEEK_OF_MONTH, position);
                    // Sends an event only on the first step back from the current week on the
                    // selected tab: moving from 11 to 10 sends one event labelled for that tab,
                    // while 10 to 9 or 9 to 10 does not.
                    if (currentWeekOffset == 10 && lastWeekOffsets[selectedTab] == 11) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("data_download")
                                .setAction("swap")
                                .setLabel(eventNames[selectedTab])
                                .setValue(1)
                                .build());
                    }
                    lastWeekOffsets[selectedTab] = currentWeekOffset;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        recordTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.exercise_button == checkedId) {
                    selectedTab = 0;
                } else if (R.id.hi_button == checkedId) {
                    selectedTab = 1;
                } else if (R.id.sleep_button == checkedId) {
                    selectedTab = 2;
                }

                for (int i=0; i<3; i++) {
                    if (i == selectedTab) {
                        // Recording the position before aligning the pager keeps this alignment
                        // from counting as a swipe away from week 11.
                        lastWeekOffsets[selectedTab] = currentWeekOffset;
                        viewPagers[i].setCurrentItem(currentWeekOffset, false);
                        viewPagers[i].setVisibility(View.VISIBLE);
                    } else {
                        // Only the selected tab's pager stays visible; the others are hidden but
                        // keep their adapters.
                        viewPagers[i].setVisibility(View.GONE);
                    }
                }
            }
        });

        // Checking the saved tab fires the listener above, which shows its pager and hides the
        // others.
        if (0 == selectedTab) {
            recordTypeGroup.check(R.id.exercise_button);
        } else if (1 == selectedTab) {
            recordTypeGroup.check(R.id.hi_button);
        } else if (2 == selectedTab) {
            recordTypeGroup.check(R.id.sleep_button);
        }

        viewPagers[selectedTab].setVisibility(View.VISIBLE);

        return rootView;
    }
}
