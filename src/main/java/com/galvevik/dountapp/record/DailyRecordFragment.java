/*
 * Shows 90 days of health records, ending today, in three ViewPagers: exercise, daily summary and
 * sleep. Only the pager for the chosen record type is visible and has an adapter. Chart pages live
 * in a static 3×90 cache that the pager adapters fill and release through obtainPage. Pager index
 * 89 is today and index 0 is 89 days earlier, so an index is always a day offset from startDate.
 * Selecting a page inside the pending cloud range reported by UserPreferences offers to download a
 * 30-day block. syncCallback then reloads the pages and narrows that range.
 */
package com.galvevik.dountapp.record;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.health.PacketCodec;
import com.galvevik.dountapp.setting.Share;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DailyRecordFragment extends Fragment {
    ProgressDialog progressDialog;
    /**
     * 0 means no download is in progress or pending. onPageSelected only calls confirmDownload
     * while it is 0, so any other value blocks further prompts until the cancel button or
     * syncCallback resets it.
     */
    int syncMode = 0;             //  1 : start side, 2 : end side, 3 : start after end
    UserPreferences syncManager = null;
    private Handler handler = new Handler();
    /**
     * Polls the sync progress text every 100 ms into the progress dialog while one is open. It
     * stops polling once syncCallback has set progressDialog to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (progressDialog != null) {
                    String process = syncManager.getSyncProcessReport();
                    progressDialog.setMessage(getString(R.string.fragment_main_page_sync_now_title_text) + " - " + process);
                    handler.postDelayed(this, 100);
                } else {
                    // This clears every callback and message on this handler, not only this
                    // runnable.
                    handler.removeCallbacksAndMessages(null);
                }
            } catch (Exception e) {
                Log.d("", e.getMessage());
            }
        }
    };

    private static String logTag = DailyRecordFragment.class.getSimpleName() + "-Log";
    /**
     * Set by the constructor, so the static methods always act on the most recently constructed
     * fragment.
     */
    private static DailyRecordFragment instance = null;

    private View rootView = null;
    private TextView selectedDateText = null;
    private ImageButton todayButton = null;
    private Calendar calendar = null;
    private SimpleDateFormat dateFormat = null;
    private DatePickerDialog datePickerDialog = null;
    private Date startDate = null;
    private long baseTime;
    private RadioGroup recordTypeGroup = null;

    // Pager
    private ViewPager viewPagers[] = null;
    private Context context = null;

    /**
     * Pager index of the selected day, 0 to 89, where 89 is today. It is static, so the selection
     * survives a new fragment instance.
     */
    private static int selectedIndex = 89;
    /**
     * Visible record type, 0 exercise, 1 daily, 2 sleep. It also indexes viewPagers and pages.
     */
    private static int recordType = 1;
    /**
     * Index to return to when the download prompt is cancelled. It is recorded when a drag starts
     * or the date picker changes the day.
     */
    private static int previousIndex;

    /**
     * Static page cache shared by all instances: pages[type][dayIndex], allocated in onCreateView
     * only while null.
     */
    private static ShareableChartView pages[][] = null;

    public DailyRecordFragment() {
        // Publishes this fragment to the static refreshPages and obtainPage methods before any
        // view exists.
        instance = this;
        rootView = null;
        selectedDateText = null;
        todayButton = null;
        calendar = null;
        dateFormat = null;
        datePickerDialog = null;
        startDate = null;
        recordTypeGroup = null;
        viewPagers = null;
        context = null;
    }

    /**
     * Drops the whole page cache. The next onCreateView that builds its view allocates empty
     * arrays again.
     */
    public static boolean clearPages() {
        boolean result_value = false;
        try {
            if (pages != null) {
                pages = null;
            }
            result_value = true;
        } catch (Exception e) {
            result_value = false;
        }
        return result_value;
    }

    // Reloads the chart data of the selected page and its neighbours in every pager.
    public static boolean refreshPages(boolean forceRefresh, int previousSelectIndex) {
        boolean retval = false;
        if (instance == null) {
            retval = false;
        } else {
            try {
                // The index is forced to today so that checkCrossDay2 and the today button work
                // from index 89. Unless forceRefresh is set, it is restored before the reload.
                selectedIndex = 89;
                instance.checkCrossDay2();
                ImageButton now_b = (ImageButton) instance.rootView.findViewById(R.id.today_button);
                // With forceRefresh the today button's click moves the calendar and the visible
                // pager to index 89.
                if (now_b != null && forceRefresh) now_b.performClick();
            } catch (Exception e) {
            }
            // Without forceRefresh the caller's index is restored after checkCrossDay2 ran at 89,
            // and the calendar is left as it was.
            if (!forceRefresh) selectedIndex = previousSelectIndex;
            instance.selectedDateText.setText(instance.dateFormat.format(instance.calendar.getTime()));
            long selectedTime = instance.calendar.getTimeInMillis();
            // The page at index + 1 is one day later and gets calendar + 1 day. The page at index
            // − 1 gets calendar − 1 day.
            long previousTime = instance.calendar.getTimeInMillis() + 24 * 60 * 60 * 1000;
            long nextTime = instance.calendar.getTimeInMillis() - 24 * 60 * 60 * 1000;
            int selectedInd = selectedIndex;
            int nextInd = selectedIndex - 1;
            int previousInd = selectedIndex + 1;
            for (int i = 0; i < 3; i++) {
                ShareableChartView pageArr[] = instance.pages[i];
                if (pageArr[selectedInd] != null) {
                    pageArr[selectedInd].startAnimation();
                    pageArr[selectedInd].hasChartDataFor(selectedTime);
                }
                // The selectedIndex bounds keep the neighbour indexes within 0 to 89, so index 0
                // has no earlier page and index 89 has no later one.
                if (selectedIndex > 0 && pageArr[nextInd] != null) {
                    pageArr[nextInd].startAnimation();
                    pageArr[nextInd].hasChartDataFor(nextTime);
                }
                if (selectedIndex < 89 && pageArr[previousInd] != null) {
                    pageArr[previousInd].startAnimation();
                    pageArr[previousInd].hasChartDataFor(previousTime);
                }
            }
            retval = true;
        }
        return retval;
    }

    // Returns the cached page of the given type at index, creating it if needed; with destroy set it is released.
    public static ShareableChartView obtainPage(int pageType, int index, boolean destroy) {
        ShareableChartView view = null;
        // Out-of-range indexes, or a call before any fragment exists, return null. Both adapter
        // methods log that case.
        if (index >= 0 && 90 > index && instance != null) {
            // The page's day is found from the calendar's selected day plus the index difference.
            // For example, with selectedIndex 89 and index 87 the page loads data from two days
            // before the calendar time.
            ShareableChartView pageArr[] = instance.pages[pageType];

            // get chart data start time
            long chartStartTime = instance.calendar.getTimeInMillis() + (index - selectedIndex) * 24 * 60 * 60 * 1000L;
            // destroy
            if (true == destroy) {
                // Releasing returns the cached view so destroyItem can remove it from the
                // container, then frees the slot.
                view = pageArr[index];
                view.startAnimation();
                pageArr[index] = null;
            }
            // Keep
            else {
                // The page class is chosen by pageType and built on the main activity, not on this
                // fragment's context.
                if (pageArr[index] == null) {
                    if (pageType == 0) {
                        DailyExercisePage page = new DailyExercisePage(MainActivity.getInstance());
                        pageArr[index] = page;
                    } else if (1 == pageType) {
                        DailyMainPage page = new DailyMainPage(MainActivity.getInstance());
                        pageArr[index] = page;
                    } else if (2 == pageType) {
                        DailySleepPage page = new DailySleepPage(MainActivity.getInstance());
                        pageArr[index] = page;
                    }
                }

                // Chart data is only requested when recycleBitmap() returns false. Either way the
                // cached view is returned.
                if (!pageArr[index].recycleBitmap()) {
                    pageArr[index].hasChartDataFor(chartStartTime);
                }
                view = pageArr[index];
            }
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view built earlier is returned as is, keeping its pagers and listeners when the
        // fragment's view is requested again.
        if (rootView != null) {
            return rootView;
        }
        syncManager = new UserPreferences(getActivity());

        rootView = inflater.inflate(R.layout.daily_record, container, false);
        selectedDateText = (TextView) rootView.findViewById(R.id.selected_date);
        todayButton = (ImageButton) rootView.findViewById(R.id.today_button);
        dateFormat = new SimpleDateFormat("MMMM dd, yyyy (EEE)");
        updateTodayButton();

        // The context has to be set before initCalendar, which builds the DatePickerDialog with
        // it.
        context = inflater.getContext();

        initCalendar();
        recordTypeGroup = (RadioGroup) rootView.findViewById(R.id.record_type);
        viewPagers = new ViewPager[3];
        viewPagers[0] = (ViewPager) rootView.findViewById(R.id.exercise_viewpager);
        viewPagers[1] = (ViewPager) rootView.findViewById(R.id.daily_viewpager);
        viewPagers[2] = (ViewPager) rootView.findViewById(R.id.sleep_viewpager);

        // Each row uses the concrete page class that obtainPage creates for that type.
        if (pages == null) {
            pages = new ShareableChartView[3][];
            pages[0] = new DailyExercisePage[90];
            pages[1] = new DailyMainPage[90];
            pages[2] = new DailySleepPage[90];
        }

        ImageButton calendarButton = (ImageButton) rootView.findViewById(R.id.calendar_button);
        ImageButton todayButton = (ImageButton) rootView.findViewById(R.id.today_button);
        ImageButton shareButton = (ImageButton) rootView.findViewById(R.id.share_button);

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        selectedDateText.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });

        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to today by rebuilding the calendar from startDate plus 89 days, then
                // animates the visible pager there.
                selectedIndex = 89;
                calendar.setTime(startDate);
                calendar.add(Calendar.DATE, selectedIndex);
                scrollToSelected();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        selectedDateText.setText(dateFormat.format(calendar.getTime()));
        viewPagers[0].setAdapter(new RecordPagerAdapter(0));
        viewPagers[1].setAdapter(new RecordPagerAdapter(1));
        viewPagers[2].setAdapter(new RecordPagerAdapter(2));

        for (int i = 0; i < 3; i++) {
            viewPagers[i].setCurrentItem(selectedIndex, false);
            // These listeners drive the date text, the today button and the download prompt for
            // the three pagers created here.
            viewPagers[i].setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int i) {
                    // The prompt is checked before selectedIndex changes, so its cancel button can
                    // restore previousIndex.
                    if (instance.syncMode == 0)
                        instance.confirmDownload(i);
                    selectedIndex = i;
                    calendar.setTime(startDate);
                    calendar.add(Calendar.DATE, i);

                    selectedDateText.setText(dateFormat.format(calendar.getTime()));
                    updateTodayButton();
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    // Remembers the index at the start of a drag so a cancelled download prompt
                    // can scroll back to it.
                    if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                        previousIndex = selectedIndex;
                    }
                }
            });
        }

        recordTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (R.id.exercise_button == checkedId) {
                    recordType = 0;
                } else if (R.id.daily_button == checkedId) {
                    recordType = 1;
                } else if (R.id.sleep_button == checkedId) {
                    recordType = 2;
                }
                // Only the chosen pager keeps an adapter. The others are hidden and detached, so
                // their pages are released through destroyItem.
                for (int i = 0; i < 3; i++) {
                    if (i == recordType) {
                        if (viewPagers[i].getAdapter() == null) {
                            // A pager detached earlier is rebuilt by setupPager. Its new listener
                            // does not call confirmDownload or record previousIndex.
                            setupPager(i);
                        } else viewPagers[i].setCurrentItem(selectedIndex, false);
                        viewPagers[i].setVisibility(View.VISIBLE);
                    } else {
                        viewPagers[i].setVisibility(View.GONE);
                        viewPagers[i].setAdapter(null);
                        Runtime.getRuntime().gc();
                    }
                }
            }
        });
        // check() runs the listener above whenever the checked id changes, which sets up the pager
        // for the stored recordType and detaches the other two.
        if (recordType == 0) {
            recordTypeGroup.check(R.id.exercise_button);
        } else if (1 == recordType) {
            recordTypeGroup.check(R.id.daily_button);
        } else if (2 == recordType) {
            recordTypeGroup.check(R.id.sleep_button);
        }
        viewPagers[recordType].setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Maps pager slot i to the page type of the same number. Any value other than 0 or 2 becomes
     * the daily type 1.
     */
    private void setupPager(int i) {
        int type = 1;
        if (i == 0) {
            type = 0;
        } else if (i == 2) {
            type = 2;
        }
        RecordPagerAdapter adapter = new RecordPagerAdapter(type);
        viewPagers[i].setAdapter(adapter);

        viewPagers[i].setCurrentItem(selectedIndex, false);
        viewPagers[i].setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                selectedIndex = i;
                calendar.setTime(startDate);
                calendar.add(Calendar.DATE, i);
                selectedDateText.setText(dateFormat.format(calendar.getTime()));
                updateTodayButton();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public static class RecordPagerAdapter extends PagerAdapter {
        private int pageType = -1;

        public RecordPagerAdapter(int pageType) {
            this.pageType = pageType;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ShareableChartView view = obtainPage(pageType, position, true);
            if (view == null) {
                Log.e(logTag, "MyPagerAdapter.destroyItem() : view is null.");
            } else {
                container.removeView(view);
                Runtime.getRuntime().gc();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ShareableChartView view = null;
            view = obtainPage(pageType, position, false);
            if (view == null) {
                Log.e(logTag, "MyPagerAdapter.instantiateItem() : view is null.");
            }
            try {
                container.addView(view);
            } catch (Exception e) {
                Log.e(logTag, "MyPagerAdapter.instantiateItem() Exception : " + e.toString());

            }
            return view;
        }

        @Override
        public int getCount() {
            // One page per day from startDate through today, matching the 89-day span set in
            // initCalendar.
            return 90;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return arg0 == arg1;
        }
    }

    protected void initCalendar() {
        calendar = Calendar.getInstance();
        // The picked day becomes the calendar date and is converted to a pager index. The calendar
        // then keeps the time of day it already had.
        datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int newYear, int newMonthOfYear, int newDayOfMonth) {
                calendar.set(Calendar.YEAR, newYear);
                calendar.set(Calendar.MONTH, newMonthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, newDayOfMonth);
                long time = calendar.getTimeInMillis();
                // The calendar keeps startDate's midnight time, so the difference is a whole
                // number of days, give or take a daylight-saving hour. Rounding turns it into a
                // pager index.
                long difference = time - startDate.getTime();
                int index = (int) Math.round(difference / (double) (24 * 60 * 60 * 1000));
                // Picks outside the 90-day window are clamped to its first or last day. The
                // picker's min and max dates normally prevent this.
                if (index < 0) {
                    calendar.setTime(startDate);
                    index = 0;
                } else if (index >= 90) {
                    calendar.setTime(startDate);
                    calendar.add(Calendar.DATE, 89);
                    index = 89;
                }
                // Saved before the jump so a cancelled download prompt triggered by the scroll
                // returns to the old day.
                previousIndex = selectedIndex;
                selectedIndex = index;
                scrollToSelected();
                selectedDateText.setText(dateFormat.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        try {
            // Sets the picker's upper limit to the last millisecond of today, so today can still
            // be picked.
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            // Moves back 89 days and to that day's first millisecond. This is both the picker's
            // lower limit and index 0.
            calendar.add(Calendar.DATE, -89);
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        } catch (Exception e) {
            String tmp = e.toString();
            Log.e(logTag, "DailyRecord.onCreateView() : Exception occurs when setting MinDate & MaxDate. " + tmp);
        }

        // startDate and baseTime are both midnight 89 days ago. Every index-to-day conversion adds
        // whole days to them.
        startDate = calendar.getTime();
        baseTime = calendar.getTimeInMillis();
        // Leaves the calendar on the selected day, for example today when selectedIndex is 89.
        calendar.add(Calendar.DATE, selectedIndex);
    }

    protected void scrollToSelected() {
        if (recordType == 0) {
            // The animated scroll fires the pager's onPageSelected when the index changes, which
            // can raise the download prompt.
            viewPagers[0].setCurrentItem(selectedIndex, true);
        } else if (1 == recordType) {
            viewPagers[1].setCurrentItem(selectedIndex, true);
        } else if (2 == recordType) {
            viewPagers[2].setCurrentItem(selectedIndex, true);
        }
        updateTodayButton();
    }

    protected void updateTodayButton() {
        if (todayButton == null) {
            todayButton = (ImageButton) rootView.findViewById(R.id.today_button);
        }
        if (todayButton != null) {
            // The today button is hidden only while today, index 89, is selected.
            if (89 == selectedIndex) {
                todayButton.setVisibility(View.INVISIBLE);
            } else {
                todayButton.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void showShareDialog() {
        // Shares the cached page of the visible type and day. Nothing happens when that slot is
        // empty.
        final ShareableChartView chart = pages[recordType][selectedIndex];
        final int type = recordType;
        if (chart == null) {
            return;
        }
        String[] names = chart.getShareNames();
        String dailyS = " " + getResources().getString(R.string.activity_personal_information_button_text);
        // Daily pages, and pages with one share option or none, are shared at option 0 without
        // asking.
        if (1 == type || names == null || names.length <= 1) {
            shareRecord(chart, type, 0);
        } else {
            for (int i = 0; i < names.length; i++) {
                // Adds the suffix to the array returned by the page, in place, before showing it
                // as the option list.
                names[i] += dailyS;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.m_menu_share))
                    .setItems(names, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareRecord(chart, type, which);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.m_btn_cancel), null);
            builder.show();
        }
    }

    protected void shareRecord(final ShareableChartView chart, final int type, int shareIndex) {
        chart.setShareIndex(shareIndex);
        String msg1 = chart.getShareData1();
        String msg2 = chart.getShareData2();
        String msg3 = chart.getShareData3();
        String msg4 = chart.getShareData4();
        Bitmap chartPic = chart.getShareChartBitmap();
        Bitmap viewPic = chart.getShareViewBitmap();

        // All four text parts and the view bitmap are required. The chart bitmap may be null and
        // is passed on as is.
        if (msg1 == null || msg2 == null || msg3 == null || msg4 == null || viewPic == null) {
            return;
        }

        String[] shareData = {msg1, msg2, msg3, msg4};
        // Share receives the data statically before its activity is started.
        Share.setShareData(shareData, viewPic, chartPic, type);

        Intent intent = new Intent();
        intent.setClass(getActivity(), Share.class);
        startActivity(intent);

    }

    protected void checkCrossDay2() {
        try {
            Date today = new Date();
            // startDate is midnight 89 days before the window was built, so the 90-day threshold
            // is reached at the next midnight and the window is rebuilt to end on the new today.
            long time = today.getTime() - startDate.getTime();
            // over 90 days, refresh data
            if (time >= 90 * 24 * 60 * 60 * 1000L) {
                initCalendar();
            }
        } catch (Exception e) {
            Log.e(logTag, "DailyRecord::checkCrossDay(): " + e.toString());
        }
    }

    // Asks whether to download the 30-day block at the start or end of the pending range that contains the selected day.
    public void confirmDownload(int syncDiff) {
        // Turns a pager index into that day's midnight. For example, index 89 gives baseTime plus
        // 89 days.
        long syncTime = baseTime + syncDiff * 24 * 60 * 60 * 1000L;
        long syncStartTime = syncManager.getStartDownloadTime();
        long syncEndTime = syncManager.getEndDownloadTime();
        // With start after end no day can fall inside the range below, so no prompt is shown.
        // syncMode stays 3, which stops later page changes from prompting.
        if (syncStartTime > syncEndTime) syncMode = 3;
        android.support.v7.app.AlertDialog.Builder buildernew = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // The prompt cannot be dismissed by back or outside touches, so one of the two buttons
        // always runs.
        buildernew.setCancelable(false);
        buildernew.setPositiveButton(R.string.m_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                progressDialog = ProgressDialog.show(getActivity(), "", getResources().getText(R.string.fragment_people_process_msg));
                                // The same 29-day test as the message below picks the block. Days
                                // past the first 30 days of the range download the last 30 days
                                // ending at syncEndTime.
                                if (syncTime > syncStartTime + (29L * 24L * 60L * 60L * 1000L)) {
                                    String bStartTime = PacketCodec.getInstance().formatTime(syncEndTime - (29L * 24L * 60L * 60L * 1000L));
                                    String bEndTime = PacketCodec.getInstance().formatTime(syncEndTime);
                                    syncManager.setSyncProcessReport("");
                                    // Progress polling starts 300 ms later and runs until
                                    // syncCallback clears progressDialog.
                                    handler.postDelayed(progressUpdater, 300);
                                    ServiceController.getInstance().requestRange(syncCallback, 0, bStartTime, bEndTime);
                                } else {
                                    String bStartTime = PacketCodec.getInstance().formatTime(syncStartTime);
                                    String bEndTime = PacketCodec.getInstance().formatTime(syncStartTime + (29L * 24L * 60L * 60L * 1000L));
                                    syncManager.setSyncProcessReport("");
                                    handler.postDelayed(progressUpdater, 300);
                                    ServiceController.getInstance().requestRange(syncCallback, 0, bStartTime, bEndTime);
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.m_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                // Cancelling ends the pending sync and scrolls back to the day
                                // held before the drag or pick.
                                syncMode = 0;
                                calendar.setTime(startDate);
                                selectedIndex = previousIndex;
                                calendar.add(Calendar.DATE, selectedIndex);
                                scrollToSelected();
                            }
                        }
                );
        // The prompt is only shown for days inside the pending range. For example, with the range
        // spanning days 0 to 60, day 10 offers days 0 to 29 (mode 1) and day 45 offers days 31 to
        // 60 (mode 2).
        if (syncTime >= syncStartTime && syncTime <= syncEndTime) {
            //sliding to syncStartTime day
            if (syncTime <= syncStartTime + (29L * 24L * 60L * 60L * 1000L)) {
                String bStartTime = PacketCodec.getInstance().formatTime(syncStartTime);
                String bEndTime = PacketCodec.getInstance().formatTime(syncStartTime + (29L * 24L * 60L * 60L * 1000L));
                buildernew.setMessage(getString(R.string.download_data_meg) + bStartTime + " ~ " + bEndTime);
                syncMode = 1;
            }
            //sliding to syncEndTime day
            else {
                String bStartTime = PacketCodec.getInstance().formatTime(syncEndTime - (29L * 24L * 60L * 60L * 1000L));
                String bEndTime = PacketCodec.getInstance().formatTime(syncEndTime);
                buildernew.setMessage(getString(R.string.download_data_meg) + bStartTime + " ~ " + bEndTime);
                syncMode = 2;
            }
            buildernew.show();
        }
    }


    /**
     * Runs when requestRange finishes. It reloads the pages, closes the progress dialog and
     * narrows the pending range by the block just fetched.
     */
    private ResultDispatcher syncCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object data) {
            try {
                // Reloads the current day and its neighbours without jumping to today.
                refreshPages(false, selectedIndex);
                progressDialog.dismiss();
                progressDialog = null;
                if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
                    long getStartTime = syncManager.getStartDownloadTime();
                    long getEndTime = syncManager.getEndDownloadTime();
                    // synced from the start side
                    if (syncMode == 1) {
                        // After a start-side block the range start moves forward 30 days, one day
                        // past the block. For example, a block of days 0 to 29 leaves day 30 as
                        // the new start. This only happens once cloud migration is done.
                        if (syncManager.isCloudMigrationDone())
                            syncManager.setStartDownloadTime(getStartTime + 1000L * 60 * 60 * 24 * 30);
                    }
                    // synced from the end side
                    else if (syncMode == 2) {
                        // After an end-side block the range end moves back 30 days, one day before
                        // the block's first day.
                        if (syncManager.isCloudMigrationDone())
                            syncManager.setEndDownloadTime(getEndTime - 1000L * 60 * 60 * 24 * 30);
                    }
                    // Resetting to 0 allows the next page change to prompt again.
                    syncMode = 0;
                    Toast.makeText(getActivity(), getString(R.string.activity_watch_connected) + " : ", Toast.LENGTH_SHORT).show();
                } else {
                    syncMode = 0;
                    Toast.makeText(getActivity(), "getUserDataFromCloud fail", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                // Any failure also ends the sync state and closes the dialog, which stops
                // progressUpdater.
                syncMode = 0;
                if (progressDialog != null) progressDialog.dismiss();
                progressDialog = null;
                ex.printStackTrace();
            }
        }
    });
}
