/*
 * Shows a day's four statistic panels (steps, calories, heart rate and HRV), each with a chart
 * bitmap and a button that opens the detail screen for that series. The constructor copies totals,
 * averages and per-slot arrays out of the Bundle. initViews then finds the views, wires the
 * buttons and calls setupCharts, which draws each chart into a bitmap and opens every panel with a
 * short animation. The chart objects keep their bitmaps until release, which frees them and clears
 * the image views.
 */
package com.galvevik.dountapp.record;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.record.chart.BaseChartView;
import com.galvevik.dountapp.record.chart.HeartRateChart;
import com.galvevik.dountapp.record.chart.HrvChart;
import com.galvevik.dountapp.record.chart.StepsChartView;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.util.Arrays;

public class DailyMainDetailView extends LinearLayout {
	private Context context = null;
	/**
	 * True while an opening scale animation runs. It is cleared when that animation ends or when a
	 * panel is closed.
	 */
	private boolean animating = false;
	/**
	 * The chart renderers are kept after drawing so that release can free their drawing caches and
	 * bitmaps.
	 */
	HeartRateChart heartRateChart = null;
	HrvChart hrvChart = null;
	StepsChartView stepsChart = null;
	BaseChartView caloriesChart = null;

	/**
	 * initViews sets these to 60% and 80% of the screen height. For example, a 2000 px tall screen
	 * gives 1200 and 1600.
	 */
	private int chartMaxHeight;
	private int chartMinHeight;

	private LinearLayout dailyRecordsLine;
	private LinearLayout dataLayout;
	private RelativeLayout statisticsPanel1; 	// steps
	private RelativeLayout statisticsPanel2; 	// calories
	private RelativeLayout statisticsPanel3; 	// heart rate
	private RelativeLayout statisticsPanel4; 	// HRV
	private TextView value1View;
	private TextView value2View;

	public Button detailButton1;
	public Button detailButton2;
	public Button detailButton3;
	public Button detailButton4;

	/**
	 * Passed to the steps and calories charts. It stays -1 when the Bundle has no is_day key.
	 */
	private int isDay = -1;
	private int totalSteps = 0;
	private int totalCalories = 0;
	private int avgHeartRate = 0;
	private int avgHrvScore = 0;
	/**
	 * Per-slot series from the Bundle. setupCharts replaces a missing one with zeros (24 slots for
	 * steps and calories, 96 for heart rate and HRV), so no detail button sends null once the
	 * constructor has returned.
	 */
	private double[] stepsData = null;
	private double[] caloriesData = null;
	private double[] heartRateData = null;
	private double[] hrvData = null;

	/**
	 * The panel images that receive the chart bitmaps. release sets them to null.
	 */
	private ImageView chart1Image = null;
	private ImageView chart2Image = null;
	private ImageView chart3Image = null;
	private ImageView chart4Image = null;

	/**
	 * The Bundle must be read before initViews, because setupCharts draws from these fields. A
	 * missing int key reads as 0 and a missing array as null, which setupCharts then fills.
	 */
	public DailyMainDetailView(Context context, Bundle bundle) {
		super(context);
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.daily_record_main_detail, this);

		// get data
		if (bundle != null) {
			if (bundle.containsKey("is_day"))
				isDay = bundle.getInt("is_day");
			totalSteps = bundle.getInt("total_steps");
			totalCalories = bundle.getInt("total_calories");
			stepsData = bundle.getDoubleArray("array_steps");
			caloriesData = bundle.getDoubleArray("array_calories");
			heartRateData = bundle.getDoubleArray("array_heart_rate");
			avgHeartRate = bundle.getInt("avg_heart_rate");
			hrvData = bundle.getDoubleArray("array_heart_rate_variability");
			avgHrvScore = bundle.getInt("avg_hrv_score");
		}

		initViews();
	}

	/**
	 * Frees what setupCharts created: each chart's drawing cache and bitmaps, then each panel
	 * image's content and reference. The null checks let it run after a partial setup or a second
	 * time.
	 */
	public void release() {
		if (heartRateChart != null) {
			heartRateChart.destroyDrawingCache();
			heartRateChart.release();
		}
		if (hrvChart != null) {
			hrvChart.destroyDrawingCache();
			hrvChart.release();
		}
		if (stepsChart != null) {
			stepsChart.destroyDrawingCache();
			stepsChart.recycle();
		}
		if (caloriesChart != null) {
			caloriesChart.destroyDrawingCache();
			caloriesChart.recycleBitmap();
		}
		if (chart1Image != null) {
			// Clears both the bitmap and the drawable so the image view no longer holds the
			// chart's bitmap.
			chart1Image.setImageBitmap(null);
			chart1Image.setImageDrawable(null);
			chart1Image = null;
		}
		if (chart2Image != null) {
			chart2Image.setImageBitmap(null);
			chart2Image.setImageDrawable(null);
			chart2Image = null;
		}
		if (chart3Image != null) {
			chart3Image.setImageBitmap(null);
			chart3Image.setImageDrawable(null);
			chart3Image = null;
		}
		if (chart4Image != null) {
			chart4Image.setImageBitmap(null);
			chart4Image.setImageDrawable(null);
			chart4Image = null;
		}
	}

	/**
	 * The image views must be found before setupCharts, which is the last step and writes bitmaps
	 * into them.
	 */
	private void initViews() {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int screenHeight  = outMetrics.heightPixels;
		chartMinHeight = (int)(screenHeight * 0.6);
		chartMaxHeight = (int)(screenHeight * 0.8);

		dataLayout = (LinearLayout) findViewById(R.id.fargment_main_page_LinearLayout_data);
		dailyRecordsLine = (LinearLayout) findViewById(R.id.fragment_main_page_daily_daily_records_line);
		value1View = (TextView) findViewById(R.id.fragment_daily_page_textView_1_value);
		value2View = (TextView) findViewById(R.id.fragment_daily_page_textView_2_value);
		statisticsPanel1 = (RelativeLayout) findViewById(R.id.fragment_main_page_daily_statistics1);
		statisticsPanel2 = (RelativeLayout) findViewById(R.id.fragment_main_page_daily_statistics2);
		statisticsPanel3 = (RelativeLayout) findViewById(R.id.fragment_main_page_daily_statistics3_hr);
		statisticsPanel4 = (RelativeLayout) findViewById(R.id.fragment_main_page_daily_statistics4_hrv);

		// arrow image
		((ImageView) findViewById(R.id.fragment_main_page_daily_statistics1_imageView1)).setImageResource(R.drawable.asus_app_galvevik_expander_close);
		((ImageView) findViewById(R.id.fragment_main_page_daily_statistics2_imageView1)).setImageResource(R.drawable.asus_app_galvevik_expander_close);
		((ImageView) findViewById(R.id.fragment_main_page_daily_statistics3_hr_arrow_down)).setImageResource(R.drawable.asus_app_galvevik_expander_close);
		((ImageView) findViewById(R.id.fragment_main_page_daily_statistics4_hr_arrow_down)).setImageResource(R.drawable.asus_app_galvevik_expander_close);

		// histogram image
		chart1Image = (ImageView) findViewById(R.id.fragment_main_page_daily_statistics1_linearLayout_chart1);
		chart2Image = (ImageView) findViewById(R.id.fragment_main_page_daily_statistics2_linearLayout_chart1);
		chart3Image = (ImageView) findViewById(R.id.fragment_main_page_daily_statistics3_hr_chart);
		chart4Image = (ImageView) findViewById(R.id.fragment_main_page_daily_statistics4_hrv_chart);

		detailButton1 = (Button) findViewById(R.id.chart1DetailBtn);
		detailButton2 = (Button) findViewById(R.id.chart2DetailBtn);
		detailButton3 = (Button) findViewById(R.id.chart3DetailBtn);
		detailButton4 = (Button) findViewById(R.id.chart4DetailBtn);

		// Each detail button sends its own series under the same k_DailyData key to
		// DailyDetailActivity. It reads the field at click time, so it gets the array setupCharts
		// left in place.
		detailButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putDoubleArray("k_DailyData",stepsData);
				Intent it = new Intent(DailyMainDetailView.this.context,DailyDetailActivity.class);
				it.putExtras(bundle);
				DailyMainDetailView.this.context.startActivity(it);
			}
		});

		detailButton2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putDoubleArray("k_DailyData",caloriesData);
				Intent it = new Intent(DailyMainDetailView.this.context,DailyDetailActivity.class);
				it.putExtras(bundle);
				DailyMainDetailView.this.context.startActivity(it);
			}
		});

		detailButton3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putDoubleArray("k_DailyData",heartRateData);
				Intent it = new Intent(DailyMainDetailView.this.context,DailyDetailActivity.class);
				it.putExtras(bundle);
				DailyMainDetailView.this.context.startActivity(it);
			}
		});

		detailButton4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putDoubleArray("k_DailyData",hrvData);
				Intent it = new Intent(DailyMainDetailView.this.context,DailyDetailActivity.class);
				it.putExtras(bundle);
				DailyMainDetailView.this.context.startActivity(it);
			}
		});

		// Each panel gets a click listener whose body is empty.
		statisticsPanel1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		statisticsPanel2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		statisticsPanel3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		statisticsPanel4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		setupCharts();
	}

	/**
	 * Opening rotates the arrow to 0 degrees and grows the chart from zero to full height over 150
	 * ms. The scale is anchored at the chart's own top-left corner, since pivot type 1 is relative
	 * to self and both pivots are 0. Closing rotates the arrow to 180 degrees and hides the chart
	 * at once, with no animation.
	 */
	private void animateStepsPanel(boolean openPanel) {
		if (openPanel) {
			animating = true;

			findViewById(R.id.fragment_main_page_daily_statistics1_imageView1).animate().rotation(0.0f).setDuration(150).start();
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics1_linearLayout_chart1)).setVisibility(View.VISIBLE);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 1, 0.0f, 1, 0.0f);
			scaleAnimation.setDuration(150);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) { animating = false; }
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics1_linearLayout_chart1)).setAnimation(scaleAnimation);
			scaleAnimation.start();
		} else {
			animating = false;

			findViewById(R.id.fragment_main_page_daily_statistics1_imageView1).animate().rotation(180.0f).setDuration(150).start();
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics1_linearLayout_chart1)).setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the same open and close steps as animateStepsPanel, applied to the calories arrow and
	 * chart.
	 */
	private void animateCaloriesPanel(boolean openPanel) {
		if (openPanel) {
			animating = true;

			findViewById(R.id.fragment_main_page_daily_statistics2_imageView1).animate().rotation(0.0f).setDuration(150).start();
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics2_linearLayout_chart1)).setVisibility(View.VISIBLE);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 1, 0.0f, 1, 0.0f);
			scaleAnimation.setDuration(150);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) { animating = false; }
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics2_linearLayout_chart1)).setAnimation(scaleAnimation);
			scaleAnimation.start();
		} else {
			animating = false;

			findViewById(R.id.fragment_main_page_daily_statistics2_imageView1).animate().rotation(180.0f).setDuration(150).start();
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics2_linearLayout_chart1)).setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the same open and close steps as animateStepsPanel, applied to the heart-rate arrow and
	 * chart.
	 */
	private void animateHeartRatePanel(boolean openPanel) {
		if (openPanel) {
			animating = true;

			findViewById(R.id.fragment_main_page_daily_statistics3_hr_arrow_down).animate().rotation(0.0f).setDuration(150).start();
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics3_hr_chart)).setVisibility(View.VISIBLE);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 1, 0.0f, 1, 0.0f);
			scaleAnimation.setDuration(150);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) { animating = false; }
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics3_hr_chart)).setAnimation(scaleAnimation);
			scaleAnimation.start();
		} else {
			animating = false;

			findViewById(R.id.fragment_main_page_daily_statistics3_hr_arrow_down).animate().rotation(180.0f).setDuration(150).start();
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics3_hr_chart)).setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the same open and close steps as animateStepsPanel, applied to the HRV arrow and chart,
	 * whose arrow id carries the hr prefix.
	 */
	private void animateHrvPanel(boolean openPanel) {
		if (openPanel) {
			animating = true;

			findViewById(R.id.fragment_main_page_daily_statistics4_hr_arrow_down).animate().rotation(0.0f).setDuration(150).start();
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics4_hrv_chart)).setVisibility(View.VISIBLE);
			ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 1, 0.0f, 1, 0.0f);
			scaleAnimation.setDuration(150);
			scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) { animating = false; }
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics4_hrv_chart)).setAnimation(scaleAnimation);
			scaleAnimation.start();
		} else {
			animating = false;

			findViewById(R.id.fragment_main_page_daily_statistics4_hr_arrow_down).animate().rotation(180.0f).setDuration(150).start();
			((ImageView) findViewById(R.id.fragment_main_page_daily_statistics4_hrv_chart)).setVisibility(View.GONE);
		}
	}

	/**
	 * Draws each chart once into a bitmap and gives it to the matching ImageView, then opens all
	 * four panels. Steps and calories use 24 slots and take isDay. Heart rate and HRV use 96 slots
	 * and take only the average.
	 */
	private void setupCharts() {
		// steps
		stepsChart = new StepsChartView(context, totalSteps);
		// A missing series becomes an all-zero array, so the chart still draws and the detail
		// button later sends a real array.
		if (stepsData == null) {
			stepsData = new double[24];
			Arrays.fill(stepsData, 0.0);
		}
		stepsChart.setHighlightedData(stepsData, 24, isDay);
		UserPreferences appPrefs = new UserPreferences(context);
		chart1Image.setImageBitmap(stepsChart.getBitmapArray_());

		appPrefs.getTargetDailyStep();

		// calories
		if (caloriesData == null) {
			caloriesData = new double[24];
			Arrays.fill(caloriesData, 0.0);
		}
		// The calories chart is given its data first, then builds its curve from that data, and
		// only then is its bitmap handed to the image view.
		caloriesChart = new BaseChartView(this.context,totalCalories);
		caloriesChart.setDoubleData(caloriesData, 24, isDay);
		caloriesChart.buildCurvePath();
		chart2Image.setImageBitmap(caloriesChart.getBitmapArray_());

		appPrefs.getTargetDailyCalories();

		// heart rate
		if (heartRateData == null) {
			heartRateData = new double[96];
			Arrays.fill(heartRateData, 0.0);
		}
		// Heart rate and HRV are built with their average values, not totals.
		heartRateChart = new HeartRateChart(this.context, avgHeartRate);
		heartRateChart.setHighlightedData(heartRateData, 96);
		chart3Image.setImageBitmap(heartRateChart.getBitmapArray_());

		// HRV
		if (hrvData == null) {
			hrvData = new double[96];
			Arrays.fill(hrvData, 0.0);
		}
		hrvChart = new HrvChart(this.context, avgHrvScore);
		hrvChart.setHighlightedData(hrvData, 96);
		chart4Image.setImageBitmap(hrvChart.getBitmapArray_());

		// All panels start open. Each call sets animating, and the first of the four 150 ms
		// animations to finish clears it.
		animateStepsPanel(true);
		animateCaloriesPanel(true);
		animateHeartRatePanel(true);
		animateHrvPanel(true);
	}

}
