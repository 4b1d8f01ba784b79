/*
 * Shows a five-page swipeable tutorial with previous and next buttons and an icon page indicator.
 * The currentPage field is shared by the page-change listener and both button handlers, so swipes
 * and taps stay in step. On the last page, next finishes the activity. When the activity was not
 * opened from settings, it first stores the tutorial-completed and first-use preferences and
 * starts MainActivity in a cleared task. Opening from settings is detected from the "parent"
 * extra.
 */
package com.galvevik.dountapp.startup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.utils.viewpagerindicator.IconPageIndicator;
import com.galvevik.dountapp.utils.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialDeviceActivity extends FragmentActivity{
    private ViewPager viewPager;
    private Button previousButton;
    private Button nextButton;
    private IconPageIndicator pageIndicator;
    private List<Fragment> fragments;
    /**
     * Index of the shown page, from 0 to fragments.size() - 1; the listener and the button
     * handlers update it.
     */
    private int currentPage = 0;
    /**
     * True when the launching intent marks settings as the parent; the last-page tap then only
     * closes the screen.
     */
    private boolean fromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String parent = intent.getStringExtra("parent");
        // The null check comes first because callers may omit the extra; only the exact value
        // "settingsactivity" matches.
        if(parent!=null && parent.equals("settingsactivity")){
            fromSettings = true;
        }
        // The window feature has to be requested before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_health_tutorial);
        initViews();
        // Starts as RESULT_CANCELED, so backing out reports cancel; only finishing the tutorial
        // from outside settings sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the hide flags whenever focus changes, because the system can show the
        // navigation bar again while the window is in use.
        enterImmersiveMode();
    }

    public void enterImmersiveMode() {
        // IMMERSIVE_STICKY exists only from API 19, so older versions get the plain hide flag.
        if (Build.VERSION.SDK_INT < 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    


    /**
     * Reads the activity's fragments list directly, so initViews must fill that list before this
     * adapter is given to the pager.
     */
    private class DeviceTutorialAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        protected final int[] iconIds = { R.drawable.pageviewer_indicator_selector
        };
        public DeviceTutorialAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position){
            return fragments.get(position);
        }

        @Override
        public int getCount(){
            return fragments.size();
        }

        @Override
        public int getIconResId(int index){
            // The index is ignored: every page uses the same selector drawable as its indicator
            // icon.
            return iconIds[0];
        }

    }

    private void initViews(){
        // The numeric suffixes follow the string and drawable resources, not page positions; the
        // add calls below set the order, so page 0 shows the _5 resources and the last page the _1
        // resources.
        DeviceTutorialFragment deviceTutorialFragment5 = new DeviceTutorialFragment();
        deviceTutorialFragment5.description = getResources().getString(R.string.fragment_tutorial_1_string_5);
        deviceTutorialFragment5.title = getResources().getString(R.string.fragment_tutorial_1_title_string_5);
        deviceTutorialFragment5.imageResId = R.drawable.asus_app_healthcare_bg_hand5;
        DeviceTutorialFragment deviceTutorialFragment2 = new DeviceTutorialFragment();
        deviceTutorialFragment2.description = getResources().getString(R.string.fragment_tutorial_1_string_2);
        deviceTutorialFragment2.title = getResources().getString(R.string.fragment_tutorial_1_title_string_2);
        deviceTutorialFragment2.imageResId = R.drawable.asus_app_healthcare_bg_hand2;
        DeviceTutorialFragment deviceTutorialFragment3 = new DeviceTutorialFragment();
        deviceTutorialFragment3.description = getResources().getString(R.string.fragment_tutorial_1_string_3);
        deviceTutorialFragment3.title = getResources().getString(R.string.fragment_tutorial_1_title_string_3);
        deviceTutorialFragment3.imageResId = R.drawable.asus_app_healthcare_bg_hand3;
        DeviceTutorialFragment deviceTutorialFragment4 = new DeviceTutorialFragment();
        deviceTutorialFragment4.description = getResources().getString(R.string.fragment_tutorial_1_string_4);
        deviceTutorialFragment4.title = getResources().getString(R.string.fragment_tutorial_1_title_string_4);
        deviceTutorialFragment4.imageResId = R.drawable.asus_app_healthcare_bg_hand4;
        DeviceTutorialFragment deviceTutorialFragment1 = new DeviceTutorialFragment();
        deviceTutorialFragment1.description = getResources().getString(R.string.fragment_tutorial_1_string_1);
        deviceTutorialFragment1.title = getResources().getString(R.string.fragment_tutorial_1_title_string_1);
        deviceTutorialFragment1.imageResId = R.drawable.asus_app_healthcare_bg_hand1;
        fragments = new ArrayList<Fragment>();
        // Insertion order here is the page order, and size() - 1 marks the last page for the
        // button logic.
        fragments.add(deviceTutorialFragment5);
        fragments.add(deviceTutorialFragment2);
        fragments.add(deviceTutorialFragment3);
        fragments.add(deviceTutorialFragment4);
        fragments.add(deviceTutorialFragment1);
        DeviceTutorialAdapter deviceTutorialAdapter = new DeviceTutorialAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.activity_health_tutorial_viewpager);
        viewPager.setAdapter(deviceTutorialAdapter);
        // The page-change listener is set on the indicator rather than on the pager itself.
        pageIndicator = (IconPageIndicator) findViewById(R.id.activity_health_tutorial_indicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int state){

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 		{

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes also update currentPage here, so the next-button handler sees the same
                // index. nextButton is assigned further down, and this code reads the field only
                // when a page is selected later.
                currentPage = position;
                if(currentPage == fragments.size() - 1){
                    // The last page gets the OK background, which matches what a next tap does
                    // there.
                    nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_ok_selector);
                }else{
                    nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_next_selector);
                }
            }

        });
        previousButton = (Button) findViewById(R.id.activity_health_tutorial_button_previous);
        previousButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Clamps at the first page, so tapping previous on page 0 reselects page 0.
                currentPage--;
                if(currentPage < 0){
                    currentPage = 0;
                }
                pageIndicator.setCurrentItem(currentPage);
                // After stepping back the shown page is never the last one, so the button returns
                // to its next look.
                nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_next_selector);
            }
        });
        nextButton = (Button) findViewById(R.id.activity_health_tutorial_button_next);
        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Only a tap on the last page ends the tutorial; any other page advances by one.
                if(currentPage == fragments.size() - 1){
                    if(!fromSettings) {
                        UserPreferences userPreferences = new UserPreferences(TutorialDeviceActivity.this);
                        userPreferences.setTutorialCompleted(true);
                        userPreferences.setFirstUse(false);

                        Intent intent = new Intent();
                        intent.putExtra("first", "First");
                        // NEW_TASK with CLEAR_TASK drops the existing task so MainActivity becomes
                        // its root and back cannot return to the tutorial.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setClass(TutorialDeviceActivity.this, MainActivity.class);
                        setResult(Activity.RESULT_OK);
                        startActivity(intent);
                    }
                    // Runs for both settings and first-run flows, so the screen closes in either
                    // case.
                    finish();
                }else{
                    // With five pages, moving from page 3 to page 4 reaches the last page and
                    // switches the button to OK before the pager moves.
                    currentPage++;
                    if(currentPage > fragments.size() - 1){
                        currentPage = fragments.size() - 1;
                    }
                    if(currentPage == fragments.size() - 1){
                        nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_ok_selector);
                    }
                    pageIndicator.setCurrentItem(currentPage);
                }
            }
        });
    }

    /**
     * Text and image are set through public fields rather than arguments; onSaveInstanceState
     * stores them so a fragment the system recreates can restore them.
     */
    @SuppressLint("ValidFragment")
	public static final class DeviceTutorialFragment extends Fragment{

        private TextView titleView;
        private TextView descriptionView;
        private ImageView imageView;
        public String title;
        public String description;
        public int imageResId;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
            // On first creation the bundle is null and the fields set by initViews are used; after
            // recreation the saved values replace the empty fields.
            if(savedInstanceState != null){
                title = savedInstanceState.getString("title");
                description = savedInstanceState.getString("description");
                imageResId = savedInstanceState.getInt("imageResId");
            }
            final View v = inflater.inflate(R.layout.fragment_tutorial_content_2,parent, false);
            titleView = (TextView) v.findViewById(R.id.fragment_tutorial_content_textView_title2);
            titleView.setText(title);
            descriptionView = (TextView) v.findViewById(R.id.fragment_tutorial_content_textView_description2);
            descriptionView.setText(description);
            imageView = (ImageView) v.findViewById(R.id.fragment_tutorial_content_imageView2);
            imageView.setImageResource(imageResId);
            return v;

        }

        @Override
        public void onSaveInstanceState(Bundle out){
            super.onSaveInstanceState(out);
            // These keys must match the ones read in onCreateView, or the restored page would be
            // blank.
            out.putString("title", title);
            out.putString("description", description);
            out.putInt("imageResId", imageResId);
        }
    }
}
