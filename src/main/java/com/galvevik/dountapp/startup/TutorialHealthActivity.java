/*
 * Shows a two-page tutorial with previous and next buttons and an icon page indicator, using the
 * same layout as the device tutorial. The currentPage field is shared by the page-change listener
 * and both buttons. Index 1 is written into the code as the last page. A next tap there sets
 * RESULT_OK, starts DevicePairUpActivity with a "first" extra and finishes.
 */
package com.galvevik.dountapp.startup;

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
import com.galvevik.dountapp.utils.viewpagerindicator.IconPageIndicator;
import com.galvevik.dountapp.utils.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialHealthActivity extends FragmentActivity{

    private ViewPager viewPager;
    private Button previousButton;
    private Button nextButton;
    private IconPageIndicator pageIndicator;
    private List<Fragment> fragments;
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_health_tutorial);
        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        enterImmersiveMode();
    }

    public void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT < 19) {
            // Below API 19 the status bar is hidden too, since sticky immersive mode is
            // unavailable there.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

   /**
    * Reads the activity's fragments list, so it must be filled before setAdapter; every page uses
    * the same indicator icon.
    */
   private class HealthTutorialAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        protected final int[] iconIds = { R.drawable.pageviewer_indicator_selector
        };
        public HealthTutorialAdapter(FragmentManager fm){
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
            return iconIds[0];
        }

    }

    private void initViews(){
        // The fragment names are only labels: page 0 uses the _1 strings with the final2 image,
        // and page 1 uses the _2 strings with the other image.
        HealthTutorialFragment weightTutorialFragment = new HealthTutorialFragment();
        weightTutorialFragment.description = getResources().getString(R.string.fragment_tutorial_string_1);
        weightTutorialFragment.title = getResources().getString(R.string.fragment_tutorial_title_string_1);
        weightTutorialFragment.imageResId = R.drawable.asus_app_healthcare_measure_tutorial_final2;
        HealthTutorialFragment sleepTutorialFragment = new HealthTutorialFragment();
        sleepTutorialFragment.description = getResources().getString(R.string.fragment_tutorial_string_2);
        sleepTutorialFragment.title = getResources().getString(R.string.fragment_tutorial_title_string_2);
        sleepTutorialFragment.imageResId = R.drawable.asus_app_healthcare_measure_tutorial_final;
        fragments = new ArrayList<Fragment>();
        // Insertion order is the page order; the literal 1 used below as the last index holds only
        // while the list has two entries.
        fragments.add(weightTutorialFragment);
        fragments.add(sleepTutorialFragment);
        HealthTutorialAdapter healthTutorialAdapter = new HealthTutorialAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.activity_health_tutorial_viewpager);
        viewPager.setAdapter(healthTutorialAdapter);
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
                currentPage = position;
                // Compares with the literal 1, so adding a page means changing this check and the
                // ones in the next-button handler.
                if(currentPage == 1){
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
                // Clamps at page 0, and the button is reset because a page before index 1 can only
                // be page 0.
                currentPage--;
                if(currentPage < 0){
                    currentPage = 0;
                }
                pageIndicator.setCurrentItem(currentPage);
                nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_next_selector);
            }

        });
        nextButton = (Button) findViewById(R.id.activity_health_tutorial_button_next);
        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Only a tap on page 1 leaves the tutorial for device pairing.
                if(currentPage == 1){
                    Intent intent = new Intent();
                    intent.putExtra("first", "First");
                    intent.setClass(TutorialHealthActivity.this, DevicePairUpActivity.class);
                    // The result is set before finish so the caller receives RESULT_OK; leaving by
                    // back keeps the default cancel result.
                    setResult(Activity.RESULT_OK);
                    startActivity(intent);
                    finish();
                }else{
                    currentPage++;
                    // From page 0, next moves to page 1, and the clamp holds the index at 1 even
                    // if it already was 1.
                    if(currentPage > 1){
                        currentPage = 1;
                    }
                    if(currentPage == 1){
                        nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_ok_selector);
                    }
                    pageIndicator.setCurrentItem(currentPage);
                }
            }
        });
    }

    /**
     * Gets its text and image through public fields set before it is added; they are saved in the
     * bundle and restored in onCreate, which runs before onCreateView builds the view.
     */
    public static final class HealthTutorialFragment extends Fragment{

        private TextView titleView;
        private TextView descriptionView;
        private ImageView imageView;
        public String title;
        public String description;
        public int imageResId;

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // A null bundle means first creation, where the fields set by initViews are kept.
            if(savedInstanceState != null){
                title = savedInstanceState.getString("title");
                description = savedInstanceState.getString("description");
                imageResId = savedInstanceState.getInt("imageResId");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState){
            super.onSaveInstanceState(outState);
            outState.putString("title", title);
            outState.putString("description", description);
            outState.putInt("imageResId", imageResId);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
            // Uses the fragment_tutorial_content layout and ids, unlike the device tutorial's _2
            // variants, so the two screens can be styled separately.
            final View v = inflater.inflate(R.layout.fragment_tutorial_content,parent, false);
            titleView = (TextView) v.findViewById(R.id.fragment_tutorial_content_textView_title);
            titleView.setText(title);
            descriptionView = (TextView) v.findViewById(R.id.fragment_tutorial_content_textView_description);
            descriptionView.setText(description);
            imageView = (ImageView) v.findViewById(R.id.fragment_tutorial_content_imageView);
            imageView.setImageResource(imageResId);
            return v;

        }
    }
}
