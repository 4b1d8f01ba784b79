package com.galvevik.dountapp.matrix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.record.WeeklyHrvPage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * HRV records: 12 weekly HRV pages, page 11 being the current week.
 */
public class HrvFragment extends Fragment {

    /**
     * Pages kept across views; dropped at sign-out.
     */
    static private WeeklyHrvPage[] pages = null;

    private Date startDate = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("M/d");

    static public void releaseRecordViews() {
        pages = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hrv, container, false);

        // page 0 starts on the Sunday eleven weeks back, at 00:00
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.add(Calendar.WEEK_OF_MONTH, -11);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        startDate = calendar.getTime();

        if (null == pages) {
            pages = new WeeklyHrvPage[12];
        }

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.hrv_viewpager);
        viewPager.setAdapter(new HrvPagerAdapter());
        viewPager.setCurrentItem(11, false);
        return rootView;
    }

    private long weekStart(int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.WEEK_OF_YEAR, position);
        return calendar.getTimeInMillis();
    }

    private class HrvPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (null == pages[position]) {
                pages[position] = new WeeklyHrvPage(getActivity());
            }
            if (!pages[position].recycleBitmap()) {
                pages[position].hasChartDataFor(weekStart(position));
            }
            container.addView(pages[position]);
            return pages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 12;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return dateFormat.format(new Date(weekStart(position))) + "-"
                    + dateFormat.format(new Date(weekStart(position + 1) - 86400L * 1000));
        }
    }
}
