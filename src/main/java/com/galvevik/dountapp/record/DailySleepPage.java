/*
 * Shows one card per sleep session of a day. hasChartDataFor takes a millisecond timestamp and
 * walks the sessions of a SleepHistory. For each session with heart-rate and stage data, it builds
 * a SleepChartView, renders it to a bitmap shown in an ImageView, and keeps the SleepChartView in
 * sleepCards. The share getters use getShareIndex to pick a card in the order the cards were
 * added. startAnimation detaches the images, has each card recycle its bitmaps and empties the
 * list. hasData, returned by recycleBitmap, is true only while at least one card exists.
 */
package com.galvevik.dountapp.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.instructions.SleepTutorialActivity;
import com.galvevik.dountapp.record.chart.SleepChartView;
import com.galvevik.dountapp.service.libs.health.SleepHistory;

import java.util.ArrayList;

public class DailySleepPage extends ShareableChartView {

    /**
     * Used later by the click and layout listeners and by hasChartDataFor, so it is kept past the
     * constructor.
     */
    private Context context;
    private boolean hasData = false;

    /**
     * Cards in display order: index i matches the i-th ImageView in the container and share index
     * i. Created in initViews, so it is non-null after construction.
     */
    private ArrayList<SleepChartView> sleepCards = null;

    /** @desc : constructor. */
    public DailySleepPage(Context context)
    {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.daily_record_sleep_page, this);
        this.context = context;
        // Runs after inflation because initViews looks up the help button and background views.
        initViews();
    }

    /** @desc : initialize. */
    protected void initViews()
    {
        ImageView helpBtn = (ImageView) findViewById(R.id.imageView_showTutorial);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the sleep tutorial screen through the page's context.
                Intent intent = new Intent();
                intent.setClass(context, SleepTutorialActivity.class);
                context.startActivity(intent);
            }
        });
        final ImageView bg = (ImageView) findViewById(R.id.imageViewbg);
        bg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Half the difference between the background drawable's decoded width and the
                // screen width in pixels is added to the help button's y. A 1200 px image on a
                // 1080 px screen moves it down 60 px; a narrower image moves it up.
                int widthOfImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.date_sleep_bg).getWidth();
                float scale = context.getResources().getDisplayMetrics().widthPixels;
                ImageView bt = (ImageView) findViewById(R.id.imageView_showTutorial);
                bt.setY(bt.getY() + (widthOfImage - scale) / 2.0F);
                // Removing the listener after the first layout pass applies the offset once
                // instead of on every relayout.
                bg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // The page starts with no cards, so recycleBitmap is false until a draw adds one.
        hasData = false;
        sleepCards = new ArrayList<SleepChartView>();
    }

    /** @desc : whether the content has been drawn. */
    @Override
    public boolean recycleBitmap() {
        return hasData;
    }

    @Override
    public boolean hasChartDataFor(Object obj) {
        boolean bRet = false;
        try {
            // Old images and cards are dropped first, so every call rebuilds the page from scratch
            // for the given day.
            LinearLayout layout = (LinearLayout) findViewById(R.id.container);
            layout.removeAllViews();
            sleepCards.clear();

            // obj must be a boxed Long millisecond time; otherwise the cast throws, is caught
            // below and the result is false.
            long dayAgo = ((long)obj);

            SleepHistory pSleepHistory = new SleepHistory(context, dayAgo, false);
            int sessionCount = pSleepHistory.getSessionCount();

            for (int index = 0; index < sessionCount; index++) {
                // selectSession decides which session the following getters describe, so it must
                // come before them.
                pSleepHistory.selectSession(index);
                long HR_Average_sum = 0;
                // Sessions without heart-rate samples are skipped, which also keeps the division
                // below from dividing by zero.
                if (pSleepHistory.getHeartRates().length > 0) {
                    int[] HR_Average = pSleepHistory.getHeartRates();
                    SleepChartView.smoothEndpoints(HR_Average);

                    // Summed in a long, then divided as integers: samples 60, 62 and 65 give 187 /
                    // 3 = 62.
                    for (int item : HR_Average) {
                        HR_Average_sum += item;
                    }
                    int[] Flips = pSleepHistory.getStages();
                    // Slots: 0 duration, 1 efficiency with "%", 2 quality, 3 mean heart rate, 4
                    // start, 5 end, 6 mid time. setTitle takes them as start, mid, end, duration,
                    // efficiency, quality, heart rate.
                    String[] SleepData = new String[7];

                    SleepData[0] = pSleepHistory.getDurationText();
                    SleepData[1] = pSleepHistory.getSleepEfficiency() + "%";
                    SleepData[2] = pSleepHistory.getQuality() + "";
                    long HR_Average_average = HR_Average_sum / (pSleepHistory.getHeartRates().length);
                    SleepData[3] = HR_Average_average + "";
                    SleepData[4] = pSleepHistory.getStartTime();
                    SleepData[5] = pSleepHistory.getEndTime();
                    SleepData[6] = pSleepHistory.getMidTime();

                    // A card is created only when both heart rates and stages are present;
                    // otherwise the session adds nothing to the page.
                    if (HR_Average != null && HR_Average.length > 0 && Flips != null && Flips.length > 0) {
                        SleepChartView sleepCard = new SleepChartView(context);
                        sleepCard.setData(pSleepHistory.getHeartRates(), Flips);
                        sleepCard.setTitle(SleepData[4], SleepData[6], SleepData[5], SleepData[0], SleepData[1], SleepData[2], SleepData[3]);

                        ImageView sleepCardView = new ImageView(context);
                        // The chart is shown as a flat bitmap in an ImageView; the SleepChartView
                        // itself is not added to the layout.
                        sleepCardView.setImageBitmap(sleepCard.getViewBitmap());
                        layout.addView(sleepCardView);

                        // Kept so the share getters and startAnimation can reach the card later.
                        sleepCards.add(sleepCard);
                    }
                }
            }

            // The placeholder is hidden and hasData set only when at least one card passed the
            // checks above; otherwise the placeholder is shown again.
            if (!sleepCards.isEmpty()) {
                findViewById(R.id.no_image_view).setVisibility(View.GONE);
                hasData = true;
            } else {
                findViewById(R.id.no_image_view).setVisibility(View.VISIBLE);
                hasData = false;
            }
            bRet = true;
        } catch (Exception _e) {
            // On failure bRet stays false, and any cards already added remain shown.
            Log.e("Exception", (this.getClass().getName() + ".drawContent() : " + _e.toString()));
        }

        return bRet;
    }

    @Override
    public boolean startAnimation() {
        boolean bRet = false;
        try {
            LinearLayout layout = (LinearLayout) findViewById(R.id.container);
            // Views are detached before the cards release their bitmaps.
            layout.removeAllViews();
            for (SleepChartView sleepCard: sleepCards) {
                sleepCard.recycleBitmaps();
            }

            sleepCards.clear();

            // With every card gone, the no-data placeholder is shown again and hasData cleared to
            // match.
            findViewById(R.id.no_image_view).setVisibility(View.VISIBLE);

            hasData = false;
            bRet = true;
        } catch (Exception _e) {
            Log.e("Exception", (this.getClass().getName() + ".cleanContent() : " + _e.toString()));
        }
        return bRet;
    }

    /**
     * get share names
     */
    @Override
    public String[] getShareNames() {
        String[] names = null;
        try {
            int count = sleepCards.size();
            // With no cards the result is null rather than an empty array.
            if (count <= 0) return names;

            names = new String[count];
            for (int i = 0; i < count; i++) {
                // One name per card, in the same order as the cards and the share index.
                names[i] = new String(sleepCards.get(i).getShareName());
            }
        } catch(Exception e) {
            Log.e("DailySleepPage", e.toString());
            names = null;
        }
        return names;
    }

    @Override
    public String getShareData1() {
        // getShareIndex comes from the base class; an index outside 0..size-1 yields an empty
        // string here and in the next three getters.
        int index = this.getShareIndex();
        String sleepTime = "";
        int len = sleepCards.size();
        if (index >= 0 && len > index) {
            SleepChartView sleepCard = sleepCards.get(index);
            sleepTime = sleepCard.getSleepTime();
        }

        return sleepTime;
    }

    @Override
    public String getShareData2() {
        int index = this.getShareIndex();
        String comfortRatio = "";
        int len = sleepCards.size();
        if (index >= 0 && len > index) {
            SleepChartView sleepCard = sleepCards.get(index);
            comfortRatio = sleepCard.getComfortRatio();
        }

        return comfortRatio;
    }

    @Override
    public String getShareData3() {
        int index = this.getShareIndex();
        String flipTimes = "";
        int len = sleepCards.size();
        if (index >= 0 && len > index) {
            SleepChartView sleepCard = sleepCards.get(index);
            flipTimes = sleepCard.getTotalFlips();
        }
        return flipTimes;
    }

    @Override
    public String getShareData4() {
        int index = this.getShareIndex();
        String maxHeartRate = "";
        int len = sleepCards.size();
        if (index >= 0 && len > index) {
            SleepChartView sleepCard = sleepCards.get(index);
            maxHeartRate = sleepCard.getMaxHeartRate();
        }
        return maxHeartRate;
    }

    @Override
    public Bitmap getShareChartBitmap() {
        // An out-of-range share index returns null, as does getShareViewBitmap below.
        int index = this.getShareIndex();

        Bitmap bitmap = null;

        int len = sleepCards.size();
        if (index >= 0 && len > index) {
            SleepChartView sleepCard = sleepCards.get(index);
            bitmap = sleepCard.getChartBitmap();
        }

        return bitmap;
    }

    @Override
    public Bitmap getShareViewBitmap() {
        int index = this.getShareIndex();
        Bitmap bitmap = null;
        int len = sleepCards.size();
        if (index >= 0 && len > index) {
            SleepChartView sleepCard = sleepCards.get(index);
            bitmap = sleepCard.getViewBitmap();
        }
        return bitmap;
    }

}
