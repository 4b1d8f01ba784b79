/*
 * Shows a five-page full-screen tutorial in a ViewPager with an icon indicator and previous and
 * next buttons. currentPage is tracked by the activity itself: the indicator's page listener
 * updates it on swipes, and the click handlers update it on button presses. The next button
 * switches to an OK background on the last page. Pressing it there closes the tutorial, unless the
 * launching intent marked settings as the parent; in that case MainActivity is first started in a
 * cleared task and the result is set to -1. Each page is a TutorialPage fragment whose text and
 * icon survive recreation through its saved state.
 */
package com.galvevik.dountapp.setting;

import android.annotation.SuppressLint;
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
import com.galvevik.dountapp.utils.viewpagerindicator.IconPageIndicator;
import com.galvevik.dountapp.utils.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends FragmentActivity {

    private ViewPager viewPager;
    private List<Fragment> pages;
    private Button previousButton;
    private Button nextButton;
    private IconPageIndicator pageIndicator;
    private int currentPage = 0;
    /**
     * True only when the parent extra equals settingsactivity; a missing extra leaves it false, so
     * finishing goes on to the main screen.
     */
    private boolean fromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String startPath = getIntent().getStringExtra("parent");// tells whether the tutorial was opened from the settings
        if (startPath != null) {
            if (startPath.equals("settingsactivity")) {
                fromSettings = true;
            }
        }

        // requestFeature must be called before setContentView, or the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_health_tutorial);
        setupViews();
        // Defaults the result to 0, RESULT_CANCELED; only finishing the last page outside settings
        // changes it to -1.
        setResult(0);
    }

    /**
     * Reapplied on each focus change because the system clears the hide-navigation flag when the
     * user interacts with the screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateSystemUi();
    }

    public void updateSystemUi() {
        // Below API 19 only the navigation bar is hidden, and it returns on the first touch. From
        // 19 on, immersive sticky lets a swipe show the bars briefly before they hide again.
        if (Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * The order in which pages are added is the display order; their string and image resources
     * are taken in the order 5, 2, 3, 4, 1.
     */
    private void setupViews() {
        TutorialPage page1 = new TutorialPage();
        page1.description = getResources().getString(R.string.fragment_tutorial_1_string_5);
        page1.title = getResources().getString(R.string.fragment_tutorial_1_title_string_5);
        page1.iconRes = R.drawable.asus_app_healthcare_bg_hand5;

        TutorialPage page2 = new TutorialPage();
        page2.description = getResources().getString(R.string.fragment_tutorial_1_string_2);
        page2.title = getResources().getString(R.string.fragment_tutorial_1_title_string_2);
        page2.iconRes = R.drawable.asus_app_healthcare_bg_hand2;

        TutorialPage page3 = new TutorialPage();
        page3.description = getResources().getString(R.string.fragment_tutorial_1_string_3);
        page3.title = getResources().getString(R.string.fragment_tutorial_1_title_string_3);
        page3.iconRes = R.drawable.asus_app_healthcare_bg_hand3;

        TutorialPage page4 = new TutorialPage();
        page4.description = getResources().getString(R.string.fragment_tutorial_1_string_4);
        page4.title = getResources().getString(R.string.fragment_tutorial_1_title_string_4);
        page4.iconRes = R.drawable.asus_app_healthcare_bg_hand4;

        TutorialPage page5 = new TutorialPage();
        page5.description = getResources().getString(R.string.fragment_tutorial_1_string_1);
        page5.title = getResources().getString(R.string.fragment_tutorial_1_title_string_1);
        page5.iconRes = R.drawable.asus_app_healthcare_bg_hand1;

        // The adapter and the button handlers also read pages, so its size decides which page
        // counts as last.
        pages = new ArrayList<Fragment>();
        pages.add(page1);
        pages.add(page2);
        pages.add(page3);
        pages.add(page4);
        pages.add(page5);
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.activity_health_tutorial_viewpager);
        viewPager.setAdapter(adapter);

        pageIndicator = (IconPageIndicator) findViewById(R.id.activity_health_tutorial_indicator);
        pageIndicator.setViewPager(viewPager);

        // The listener is set on the indicator because the indicator registers itself with the
        // pager and forwards these events; swipes update currentPage here.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                if (currentPage == pages.size() - 1) {
                    nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_ok_selector);
                } else {
                    nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_next_selector);
                }
            }
        });

        previousButton = (Button) findViewById(R.id.activity_health_tutorial_button_previous);
        // Steps back with a floor of 0 and restores the next background, since with five pages a
        // step back never lands on the last page.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPage--;
                if (currentPage < 0) {
                    currentPage = 0;
                }
                pageIndicator.setCurrentItem(currentPage);
                nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_next_selector);
            }
        });
        // Assigned after the previous-button listener that uses it; this works because that
        // listener only runs on a click, after setupViews has returned.
        nextButton = (Button) findViewById(R.id.activity_health_tutorial_button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentPage == pages.size() - 1) {
                    // last page: opened from settings just closes, otherwise continue to the main screen
                    if (fromSettings == false) {
                        Intent intent = new Intent();
                        intent.putExtra("setting", "From Setting");
                        // NEW_TASK with CLEAR_TASK empties the current task, so MainActivity
                        // becomes its root and back does not return to the tutorial.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setClass(TutorialActivity.this, MainActivity.class);

                        setResult(-1);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    currentPage++;
                    // The clamp keeps currentPage within 0 to size minus 1, and the OK background
                    // is set here without relying on the page listener.
                    if (currentPage > pages.size() - 1) {
                        currentPage = pages.size() - 1;
                    }
                    if (currentPage == pages.size() - 1) {
                        nextButton.setBackgroundResource(R.drawable.asus_app_healthcare_btn_ok_selector);
                    }
                    pageIndicator.setCurrentItem(currentPage);
                }
            }
        });
    }

    /**
     * Serves the prebuilt fragments from pages, so each position always returns the same instance;
     * getIconResId gives every index the single selector in iconIds.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        protected final int[] iconIds = {
                R.drawable.pageviewer_indicator_selector,
        };


        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        // page count
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public int getIconResId(int index) {
            return iconIds[0];
        }
    }

    /**
     * The activity fills the public fields before the fragment is shown. onSaveInstanceState
     * stores them so that a fragment rebuilt from saved state, whose fields start empty, gets its
     * title, description and icon back in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public static final class TutorialPage extends Fragment {

        public String title;
        public String description;
        public int iconRes;
        private TextView titleView;
        private TextView descriptionView;
        private ImageView iconView;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A non-null bundle means the fragment is being rebuilt from saved state, so the
            // stored values replace the fields.
            if (savedInstanceState != null) {
                title = savedInstanceState.getString("title");
                description = savedInstanceState.getString("description");
                iconRes = savedInstanceState.getInt("iconRes");
            }
            View view = inflater.inflate(R.layout.fragment_tutorial_content_2, container, false);
            titleView = (TextView) view.findViewById(R.id.fragment_tutorial_content_textView_title2);
            titleView.setText(title);

            descriptionView = (TextView) view.findViewById(R.id.fragment_tutorial_content_textView_description2);
            descriptionView.setText(description);

            iconView = (ImageView) view.findViewById(R.id.fragment_tutorial_content_imageView2);
            iconView.setImageResource(iconRes);

            return view;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("title", title);
            outState.putString("description", description);
            outState.putInt("iconRes", iconRes);
        }

    }
}
