/*
 * Builds a two-tab record screen. setupTabs inflates a FragmentTabHost from the main_record layout
 * and binds it to this fragment's child fragment manager, so the daily and weekly record fragments
 * are nested inside this one. It then restyles every tab title and installs a listener that keeps
 * only the current tab's title in the selected color. onCreateView runs setupTabs and returns the
 * host as this fragment's view. onDestroyView drops the host and manager references, so the next
 * onCreateView builds fresh ones.
 */
package com.galvevik.dountapp.matrix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.record.DailyRecordFragment;
import com.galvevik.dountapp.record.WeeklyRecordFragment;

public class RecordTabFragment extends Fragment {
    private static RecordTabFragment instance = null;
    /**
     * These ids are the tags the host keys each tab by; dailyTabId is also passed to onTabChanged
     * at the end of setupTabs.
     */
    private final String dailyTabId = "Tab Id - Daily Record";
    private final String weeklyTabId = "Tab Id - Weekly Record";
    private FragmentTabHost tabHost = null;
    private FragmentManager fragmentManager = null;

    public RecordTabFragment() {
        // Required empty public constructor
    }

    protected void setupTabs(Context context) {
        // Inflated with a null parent, so the container that attaches the returned view supplies
        // its layout params.
        tabHost = (FragmentTabHost) LayoutInflater.from(context)
                .inflate(R.layout.main_record, null);
        fragmentManager = this.getChildFragmentManager();
        // realtabcontent is the container inside the inflated layout where the selected tab's
        // fragment is shown. Using the child manager ties those fragments to this fragment's
        // lifecycle.
        tabHost.setup(getActivity(), getChildFragmentManager(),
                R.id.realtabcontent);

        tabHost.addTab(tabHost.newTabSpec(dailyTabId).setIndicator(
                getResources().getString(R.string.records_tab_daily)),
                DailyRecordFragment.class, null);

        tabHost.addTab(tabHost.newTabSpec(weeklyTabId).setIndicator(
                getResources().getString(R.string.records_tab_weekly)),
                WeeklyRecordFragment.class, null);

        TabWidget tabWidget = tabHost.getTabWidget();
        // Both tabs are added before this loop, so both titles get the plain, non-capitalized 18sp
        // style.
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            TextView textView = (TextView) tabWidget.getChildAt(i)
                    .findViewById(android.R.id.title);
            textView.setAllCaps(false);
            textView.setTypeface(Typeface.DEFAULT);
            textView.setTextSize(18);
        }

        // Normal    Color #505050
        // Selected  Color #009297
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                TabWidget tabWidget = tabHost.getTabWidget();
                int tabCount = tabWidget.getChildCount();
                for (int i = 0; i < tabCount; i++) {
                    TextView ti = (TextView) tabWidget.getChildAt(i)
                            .findViewById(android.R.id.title);
                    ti.setTextColor(Color.parseColor("#505050"));

                }
                TextView ti = (TextView) tabHost.getCurrentTabView()
                        .findViewById(android.R.id.title);
                ti.setTextColor(Color.parseColor("#009297"));
            }
        });

        // Calls the host's own change handling, which in turn calls the listener set above, so the
        // initially selected first (daily) tab is colored before any user switch.
        tabHost.onTabChanged(dailyTabId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflation uses the context from MainActivity rather than the inflater passed in.
        setupTabs(MainActivity.getContext());
        return tabHost;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both references lets the old view hierarchy go once the view is destroyed; they
        // are rebuilt on the next onCreateView.
        tabHost = null;
        fragmentManager = null;
    }
}
