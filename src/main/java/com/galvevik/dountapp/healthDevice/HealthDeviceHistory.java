/*
 * Shows one of three chart fragments, tagged YEAR, MONTH and WEEK, in a single container and
 * switches between them with a radio group. The fragments are built only after the container has a
 * measured size. Each receives that width and height, plus the color, info and unit from the
 * launching intent's extras. On recreation the existing fragments are found by tag and the visible
 * one becomes current. Switching hides the current fragment and shows the chosen one.
 */
package com.galvevik.dountapp.healthDevice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.galvevik.dountapp.R;

public class HealthDeviceHistory extends AppCompatActivity {

    RadioGroup chartTypeGroup;

    /**
     * Indexed 0 YEAR, 1 MONTH, 2 WEEK. The radio group's child order must follow this, because the
     * checked button's child index selects the chart.
     */
    private ChartFragment[] charts;
    private int currentIndex;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_device_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The launching intent must carry the extras itemName, itemColor, itemInfo and itemUnit;
        // the last three are read later, when the charts are built.
        toolbar.setTitle(getIntent().getExtras().getString("itemName"));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        chartTypeGroup = (RadioGroup) findViewById(R.id.chart_type_radioGroup);
        chartTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                int newIndex = chartTypeGroup.indexOfChild(findViewById(checkedId));
                // Re-selecting the current button does nothing, so no empty hide/show transaction
                // is committed.
                if (newIndex != currentIndex) {
                    switchChart(charts[currentIndex], charts[newIndex]);
                    currentIndex = newIndex;
                }
            }
        });

        charts = new ChartFragment[3];
        fragmentManager = getSupportFragmentManager();
        // Week starts as current, since it is the only chart not passed to hide in the first
        // transaction.
        currentIndex = 2;

        if (savedInstanceState != null) {
            charts[0] = (ChartFragment) fragmentManager.findFragmentByTag("YEAR");
            charts[1] = (ChartFragment) fragmentManager.findFragmentByTag("MONTH");
            charts[2] = (ChartFragment) fragmentManager.findFragmentByTag("WEEK");
            for (int i = 0; i < charts.length; i++) {
                // The last fragment found not hidden becomes current; after a normal switch, that
                // is the one that was showing.
                if (charts[i] != null && !charts[i].isHidden()) {
                    currentIndex = i;
                }
            }
            // When all three fragments survived, they are already attached with their visibility,
            // so nothing is created. If any is missing, all three are rebuilt below.
            if (charts[0] != null && charts[1] != null && charts[2] != null) {
                return;
            }
        }

        final FrameLayout container = (FrameLayout) findViewById(R.id.frameLayout_container);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int chartWidth = container.getWidth();
                int chartHeight = container.getHeight();
                // Global layout can fire before measurement. A zero width or height means the
                // container is not sized yet, so the listener waits for a later pass.
                if (chartWidth != 0 && chartHeight != 0) {

                    final int color = getIntent().getExtras().getInt("itemColor");
                    final String chartValue = getIntent().getExtras().getString("itemInfo");
                    final String unit = getIntent().getExtras().getString("itemUnit");

                    charts[0] = new ChartFragment();
                    charts[0] = charts[0].newInstance("YEAR", chartWidth, chartHeight, color, chartValue, unit);

                    charts[1] = new ChartFragment();
                    charts[1] = charts[1].newInstance("MONTH", chartWidth, chartHeight, color, chartValue, unit);

                    charts[2] = new ChartFragment();
                    charts[2] = charts[2].newInstance("WEEK", chartWidth, chartHeight, color, chartValue, unit);

                    // All three share one container. Month and year get the same hide call that
                    // switchChart gives the chart being left, and switching later reuses these
                    // fragments.
                    fragmentManager.beginTransaction().add(R.id.frameLayout_container, charts[2], "WEEK")
                            .add(R.id.frameLayout_container, charts[1], "MONTH").hide(charts[1])
                            .add(R.id.frameLayout_container, charts[0], "YEAR").hide(charts[0])
                            .commit();

                    // Important!  You should remove the view tree observer to prevent being
                    // called continuously, and thus freezing the UI!
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Hides one fragment and shows the other in a single transaction with fade animations. Both
     * stay added and keep their state; nothing is created or removed.
     */
    public void switchChart(Fragment hide, Fragment show) {

        fragmentManager.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out).hide(hide).show(show).commit();
    }

    //================================== 返回鍵 ================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //================================== 返回鍵 ================================================

}
