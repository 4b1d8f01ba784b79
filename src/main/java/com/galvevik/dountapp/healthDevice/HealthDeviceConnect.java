/*
 * Shows a three-page tutorial while linking a health device through OmronConnectHelper. onCreate
 * starts the authorization launch, builds the pager and wires the three buttons. The external flow
 * reports back through onNewIntent, which sets the connected flag when the result is accepted.
 * updateButtons then enables at most one of authorize, connect or start, based on that flag and
 * the helper's registered device list; start simply closes the screen.
 */
package com.galvevik.dountapp.healthDevice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import app.cylenix.wrapper.DeviceInfo;

import com.galvevik.dountapp.R;

import java.util.ArrayList;
import java.util.List;

public class HealthDeviceConnect extends AppCompatActivity {

    /**
     * region and deviceModel are passed unchanged to both the launch call and the device
     * registration call.
     */
    private String region = "tw";        // TW
    private String deviceModel = "HBF-254C-TW";        // permit Device

    private Button authorizeButton;
    private Button connectButton;
    private Button startButton;

    private ViewPager viewPager;
    ImageView firstDot;
    ImageView secondDot;
    ImageView thirdDot;

    /**
     * Starts false, so updateButtons disables every button until onNewIntent accepts a result.
     */
    boolean connected = false;        // true once OMRON Connect returned result "0" or "2"

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_device_connect);

        //title & back button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.omron_link));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        authorizeButton = (Button) findViewById(R.id.authorize_btn);
        connectButton = (Button) findViewById(R.id.connect_btn);
        startButton = (Button) findViewById(R.id.start_btn);

        firstDot = (ImageView) findViewById(R.id.dot1);
        secondDot = (ImageView) findViewById(R.id.dot2);
        thirdDot = (ImageView) findViewById(R.id.dot3);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        LayoutInflater inflater = getLayoutInflater();
        inflater = LayoutInflater.from(this);
        // Pages are inflated without a parent; the adapter attaches them when the pager requests
        // them.
        View tabView1 = inflater.inflate(R.layout.tutorial_container, null);
        View tabView2 = inflater.inflate(R.layout.tutorial_container2, null);
        View tabView3 = inflater.inflate(R.layout.tutorial_container3, null);

        // Request Authorization.
        OmronConnectHelper.getInstance().launchOmronConnect(this, region, deviceModel);

        // List order sets the page order and matches the three dots handled in onPageSelected.
        List<View> views = new ArrayList<View>();
        views.add(tabView1);
        views.add(tabView2);
        views.add(tabView3);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Start is only enabled once a registered device exists, so closing the screen
                // here ends the setup.
                finish();

            }
        });

        TutorialPagerAdapter adapter = new TutorialPagerAdapter(views);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Highlight the dot of the selected page
            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 or 1 highlights the third dot, which fits the three
                // pages.
                if (position == 0) {
                    firstDot.setImageResource(R.drawable.tutorial_dot_d);
                    secondDot.setImageResource(R.drawable.tutorial_dot_n);
                    thirdDot.setImageResource(R.drawable.tutorial_dot_n);
                } else if (position == 1) {
                    firstDot.setImageResource(R.drawable.tutorial_dot_n);
                    secondDot.setImageResource(R.drawable.tutorial_dot_d);
                    thirdDot.setImageResource(R.drawable.tutorial_dot_n);
                } else {
                    firstDot.setImageResource(R.drawable.tutorial_dot_n);
                    secondDot.setImageResource(R.drawable.tutorial_dot_n);
                    thirdDot.setImageResource(R.drawable.tutorial_dot_d);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // Update button states
        updateButtons();

        // Change Cooperation Setting button
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Change Cooperation Setting
                OmronConnectHelper.getInstance().changeCooperationSetting(HealthDeviceConnect.this);

            }
        });

        // Register Device to OMRON Connect
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Register Device to OMRON Connect
                OmronConnectHelper.getInstance().registerDevice(HealthDeviceConnect.this, region, deviceModel);
            }
        });
    }

    /**
     * Conditions are checked in order. Not connected enables nothing. Connected with a null device
     * list enables authorize. Connected with an empty list enables connect. Connected with one or
     * more devices enables start.
     */
    public void updateButtons() {

        ArrayList<DeviceInfo> registeredDeviceList = OmronConnectHelper.getInstance().getDeviceList(HealthDeviceConnect.this);

        if (!connected) {
            authorizeButton.setEnabled(false);

            connectButton.setEnabled(false);

            startButton.setEnabled(false);
        } else if (registeredDeviceList == null) {
            authorizeButton.setEnabled(true);

            connectButton.setEnabled(false);

            startButton.setEnabled(false);
        } else if (registeredDeviceList.size() <= 0) {
            authorizeButton.setEnabled(false);

            connectButton.setEnabled(true);

            startButton.setEnabled(false);
        } else {
            authorizeButton.setEnabled(false);

            connectButton.setEnabled(false);

            startButton.setEnabled(true);
        }
    }

    // Return from OMRON Connect.
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        if (!connected) {
            // The returned intent is only parsed and logged while not connected. Once connected,
            // later returns, such as after registering a device, only refresh the buttons.
            String result = OmronConnectHelper.getInstance().getResultParam(HealthDeviceConnect.this, intent);

            OmronConnectHelper.getInstance().logResponse(HealthDeviceConnect.this, intent);

            // Results "0" and "2" both count as accepted. Any other value leaves connected false,
            // shows a message, and keeps every button disabled.
            if (result.equals("2") || result.equals("0")) {
                connected = true;
                updateButtons();
            } else {
                String msg = getString(R.string.omron_descr);
                Toast.makeText(HealthDeviceConnect.this, msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            updateButtons();
        }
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

    //================================================================
    // Tutorial Viewpager Adapter
    //================================================================

    public class TutorialPagerAdapter extends PagerAdapter {

        private List<View> views;

        public TutorialPagerAdapter(List<View> views) {
            // The same view instances are kept and re-added each time their page is shown again.
            this.views = views;
        }

        // Viewpager removes a card.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The view is only detached from the pager; it stays in the list for reuse.
            container.removeView((View) object);
        }

        // Viewpager instantiates a card.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page's view itself serves as the key object, which isViewFromObject compares by
            // identity.
            View v = views.get(position);
            container.addView(v);

            return v;
        }

        // Viewpager gets the number of cards.
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            return arg0 == arg1;
        }
    }
}
