/*
 * Shows the history chart for one period type in a swipeable pager. The factory method packs the
 * title, chart size, colour, item type and unit into the argument bundle, and onCreate copies them
 * back into fields. onCreateView then picks a page count from the title and builds a
 * ChartPagerAdapter from those fields. The pager opens on its last page, which the adapter fills
 * with the current period.
 */
package com.galvevik.dountapp.healthDevice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvevik.dountapp.R;

public class ChartFragment extends Fragment {

    private ViewPager viewPager;
    String title;

    int chartWidth;
    int chartHeight;
    int chartColor;
    String itemType;
    String itemUnit;

    /**
     * Arguments go through a Bundle rather than constructor parameters so the platform can rebuild
     * the fragment, through its public no-argument constructor, with the same values after
     * recreation.
     */
    public static ChartFragment newInstance(String title, int chartWidth, int chartHeight, int chartColor, String itemType, String itemUnit) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();

        args.putString("paramTitle", title);
        args.putInt("paramWidth", chartWidth);
        args.putInt("paramHeight", chartHeight);
        args.putInt("paramColor", chartColor);
        args.putString("paramItemType", itemType);
        args.putString("paramItemUnit", itemUnit);

        fragment.setArguments(args);
        return fragment;
    }

    public ChartFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments every field keeps its default: null strings, and zero for the sizes
        // and colour.
        if (getArguments() != null) {
            title = getArguments().getString("paramTitle");
            chartWidth = getArguments().getInt("paramWidth");
            chartHeight = getArguments().getInt("paramHeight");
            chartColor = getArguments().getInt("paramColor");
            itemType = getArguments().getString("paramItemType");
            itemUnit = getArguments().getString("paramItemUnit");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A title other than the three known ones leaves pageCount at 0, so the pager gets an
        // empty adapter.
        int pageCount = 0;
        if(title.equals("YEAR")) {
            pageCount = 3;
        }
        else if (title.equals("MONTH")) {
            pageCount = 36;
        }
        else if (title.equals("WEEK")) {
            pageCount = 180;
        }

        View view = inflater.inflate(R.layout.fragament_health_device_chart, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new ChartPagerAdapter(getActivity(), pageCount, chartWidth, chartHeight, chartColor, title, itemType, itemUnit));
        // Index pageCount is one past the last page; ViewPager clamps it to pageCount - 1, the
        // page the adapter maps to the current period.
        viewPager.setCurrentItem(pageCount);
        return view;
    }

}
