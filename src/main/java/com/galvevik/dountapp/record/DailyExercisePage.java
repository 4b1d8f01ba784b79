/*
 * Builds a list of exercise-session charts for one day and serves the sharing and route features
 * of its ShareableChartView base. hasChartDataFor takes a timestamp and asks ExerciseReport for
 * that day's intervals. For each interval it renders an ExerciseChartView into a bitmap, adds a
 * route button over it, and keeps the chart view in sessionViews. The share getters read from
 * sessionViews at the base class's share index, and startAnimation empties the page and recycles
 * each chart's bitmaps. setTimeRange turns each interval's 12-hour start and end texts into dated
 * 24-hour strings, which the route button passes to the route screen.
 */
package com.galvevik.dountapp.record;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.gps.GoogleLocationTrackerRoute;
import com.galvevik.dountapp.gps.GpsCloudStore;
import com.galvevik.dountapp.instructions.ExerciseTutorialActivity;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.record.chart.ExerciseChartView;
import com.galvevik.dountapp.service.libs.health.ExerciseReport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DailyExercisePage extends ShareableChartView {
	private Context context = null;
	/**
	 * True only after hasChartDataFor finds at least one interval. startAnimation resets it, and
	 * recycleBitmap reports it.
	 */
	private boolean hasData = false;
	/**
	 * Holds one chart view per rendered interval, in display order, so a share index is a list
	 * position. startAnimation sets it to null, and hasChartDataFor recreates it.
	 */
	private ArrayList<ExerciseChartView> sessionViews = null;
	
	// time range of the latest session, in 24-hour form, passed to the route screen
	String startTime = "";
	String endTime = "";


	public DailyExercisePage(Context context) {
		super(context);
		// The layout must be inflated before initViews, which finds the tutorial icon and the
		// background by id.
		LayoutInflater.from(context).inflate(R.layout.daily_record_exercise_page, this);
		this.context = context;
		
		initViews();
	}

	protected void initViews() {
		findViewById(R.id.imageView_showTutorial).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(context, ExerciseTutorialActivity.class);
				context.startActivity(intent);
			}
		});
		
		final ImageView imageViewBg = (ImageView)findViewById(R.id.imageViewbg);		
		// Placement waits for the first global layout callback, after the view tree has been
		// measured and positioned.
		imageViewBg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	
		    	Bitmap bitMap = BitmapFactory.decodeResource(context.getResources(), R.drawable.date_exercise_bg);
		    	int bitMapWidth = bitMap.getWidth();
		    	int bitMapHeight = bitMap.getHeight();
		    	
		    	float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		    	float screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		    	
		    	ImageView imageViewTutorial = (ImageView) findViewById(R.id.imageView_showTutorial);
		    	float imageViewLocaionY = imageViewTutorial.getY();
		    	// Adds half of the background bitmap's extra width over the screen to 67% of the
		    	// screen width. For example, a 1200 px wide bitmap on a 1080 px screen gives 60 +
		    	// 723.6 = 783.6.
		    	float newLocationY = (bitMapWidth - screenWidth) / 2.0f + 0.67f * screenWidth;
		    	imageViewTutorial.setY(newLocationY);
		    	
		        // gets called after layout has been done but before display;
		        // the position only needs to be set once
		    	imageViewBg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		    }
		});
		
		hasData = false;
		sessionViews = new ArrayList<ExerciseChartView>();
	}

	/**
	 * Reports whether the page currently shows session charts. It recycles nothing itself.
	 */
	@Override
	public boolean recycleBitmap() {
		return hasData;
	}

	/**
	 * Rebuilds the page for the day of userData, which must be a Long timestamp. Any exception,
	 * such as a cast failure or malformed time text, is logged and returns false. Views added
	 * before the failure stay in the container.
	 */
	@Override
	public boolean hasChartDataFor(Object userData) {
		boolean isSuccess = false;
		
		try {
			// clean original and re-draw
			LinearLayout lo_container = (LinearLayout) findViewById(R.id.container);
			lo_container.removeAllViews();
			// startAnimation sets the list to null, so a redraw after cleanup needs a new list.
			if (sessionViews == null)
				sessionViews = new ArrayList<ExerciseChartView>();
			sessionViews.clear();
			
			final long timestamp = (Long) userData;
			SimpleDateFormat sdfHrv = new SimpleDateFormat("MM/dd HH:mm:ss"); // 07/05 10:15:10
			sdfHrv.format(new Date(timestamp));
			
			boolean isRealtime = false;
			ExerciseReport exerciseReport = new ExerciseReport(context, timestamp, isRealtime);

			// The loop selects interval i before reading any of its texts. With zero intervals the
			// container stays empty and the no-data image is shown below.
			int totalIntervals = exerciseReport.getIntervalCount();
			for (int i = 0; i < totalIntervals; i++) {
				exerciseReport.selectInterval(i);
				String exerciseTimeStr = exerciseReport.getDurationText();
				String exercisePercentStr = exerciseReport.getActivePercent()+"%";
				String exerciseStepsStr = exerciseReport.getStepsText();
				String exerciseCaloriesStr = exerciseReport.getCaloriesText();
				// A text longer than four characters loses its last four. For example, an
				// 8-character text keeps its first 4, and a text of 4 or fewer stays whole.
				if(4 < exerciseCaloriesStr.length()){
					exerciseCaloriesStr = exerciseCaloriesStr.substring(0,exerciseCaloriesStr.length()-4);
				}

				String startTime = exerciseReport.getStartText();
				String endTime = exerciseReport.getEndText();
				String startTimeAndEndTime = exerciseReport.getMidText();
				
				// Stores this interval's dated 24-hour range in the startTime and endTime fields,
				// which the route listener below copies. Here the local startTime and endTime hide
				// those fields.
				setTimeRange(timestamp, startTime, endTime);
			
				ExerciseChartView chartView = new ExerciseChartView(context);
				
				if (exerciseReport.getHeartRates() == null
						|| exerciseReport.getHeartRates().length <= 0) {				
					chartView.setLabels(startTime, startTimeAndEndTime, endTime,
							exerciseTimeStr, exercisePercentStr,
							exerciseStepsStr, exerciseCaloriesStr);
				}
				
				chartView.setDataValue(exerciseReport.getHeartRates());	
				chartView.setLabels(startTime, startTimeAndEndTime, endTime, exerciseTimeStr, exercisePercentStr, exerciseStepsStr, exerciseCaloriesStr);

				// The page shows a static bitmap drawn by the chart view, not the live view. The
				// view itself is kept in sessionViews for sharing and later recycling.
				final ImageView imageView = new ImageView(context);
				Bitmap bmpExercise = chartView.getViewBitmap();
				imageView.setImageBitmap(bmpExercise);

				int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
				imageView.setBackgroundColor(0xFFFFFFFF);

				// set button for route
				final FrameLayout flBase = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.chart_layout_with_button, null);
				flBase.addView(imageView, 0);
				
				ImageButton ibRoute = (ImageButton) flBase.findViewById(R.id.ImageView_Show_Route);

				// Pins the button to the chart's top-right corner. For example, a 1000x600 bitmap,
				// a total width of 1200 and a 1080 px screen give a top margin of 15 + 60 = 75 and
				// a right margin of 30.
				FrameLayout.LayoutParams rlButtonParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				rlButtonParam.gravity = Gravity.RIGHT | Gravity.TOP;
				// top margin: half of the space the chart is wider than the screen, plus 2.5% of the bitmap height
				rlButtonParam.setMargins(0,(int) (chartView.getViewBitmap().getHeight()* 0.025 + (chartView.getTotalWidth()-screenWidth)/2),(int) (chartView.getViewBitmap().getWidth() * 0.03), 0);
				//set it's new layout params
				ibRoute.setLayoutParams(rlButtonParam);
				// The listener copies the field values at this point, so each button keeps its own
				// interval's range even though later iterations overwrite the fields.
				ibRoute.setOnClickListener(new RouteClickListener(
						this.startTime,
						this.endTime));

				lo_container.addView(flBase);			
				sessionViews.add(chartView);
			}

			if (0 < totalIntervals) {
				findViewById(R.id.no_image_view).setVisibility(GONE);
				hasData = true;
			} else {
				findViewById(R.id.no_image_view).setVisibility(VISIBLE);
				hasData = false;
			}

			isSuccess = true;
		} catch (Exception e) {
			Log.e("Exception", this.getClass().getName() + ".drawContent() : " + e.toString());
		}

		return isSuccess;
	}

	/**
	 * Converts texts shaped like "h:mm am" or "h:mm pm" to 24-hour hours and puts the timestamp's
	 * yyyy-MM-dd date in front. For example, "12:05 am" and "11:30 pm" become the date plus "0:05"
	 * and "23:30". Am hours other than 12 stay as given, and only the end minutes are padded with
	 * %02d. A text without a space before its marker makes index [1] throw, and the caller's catch
	 * then ends the redraw.
	 */
	private void setTimeRange(long timestamp, String startTime, String endTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); // 2016-06-01
		String strDate = sdf.format(new Date(timestamp));
		
		String startTimeArray[] = startTime.split(" ");		
		String endTimeArray[] = endTime.split(" ");
	
		if(startTimeArray[1].equals("am")) {
			String containedHourzAndM[] = startTimeArray[0].split(":");	
			int indexOfStartTimeHour = Integer.valueOf(containedHourzAndM[0]);
			// Midnight hour: 12 am becomes 0.
			if (12 == indexOfStartTimeHour) {
				indexOfStartTimeHour = 0;
				String strIndexOfStartTimeHour = String.valueOf(Integer.valueOf(indexOfStartTimeHour));
				startTimeArray[0] = strIndexOfStartTimeHour + ":" + containedHourzAndM[1];
			}	
		}
	
		
		if(endTimeArray[1].equals("am")) {
			String containedHourzAndM[] = endTimeArray[0].split(":");	
			int indexOfEndTimeHour = Integer.valueOf(containedHourzAndM[0]);
			if (12 == indexOfEndTimeHour) {
				indexOfEndTimeHour = 0;
				String strIndexOfEndTimeHour = String.valueOf(Integer.valueOf(indexOfEndTimeHour));
				
				
				String formatMinute = String.format("%02d", Integer.valueOf(containedHourzAndM[1]));
				
				endTimeArray[0] = strIndexOfEndTimeHour + ":" + formatMinute;
			}	
		}
		
		if(startTimeArray[1].equals("pm")) {
			String containedHourzAndM[] = startTimeArray[0].split(":");	
			int indexOfStartTimeHour = Integer.valueOf(containedHourzAndM[0]);
			// Afternoon hours gain 12, so 3 pm becomes 15. 12 pm stays 12, and Integer.valueOf
			// drops any leading zero from the hour.
			if (12 != indexOfStartTimeHour) {
				indexOfStartTimeHour = indexOfStartTimeHour + 12;
				String strIndexOfStartTimeHour = String.valueOf(Integer.valueOf(indexOfStartTimeHour));
				startTimeArray[0] = strIndexOfStartTimeHour + ":" + containedHourzAndM[1];
			} else {
				startTimeArray[0] = Integer.valueOf(containedHourzAndM[0]) + ":" + containedHourzAndM[1];
			}
		}
		
		if(endTimeArray[1].equals("pm")) {		
			String containedHourzAndM[] = endTimeArray[0].split(":");	
			int indexOfEndTimeHour = Integer.valueOf(containedHourzAndM[0]);
			if (12 != indexOfEndTimeHour) {
				indexOfEndTimeHour = indexOfEndTimeHour + 12;
				String strIndexOfEndTimeHour = String.valueOf(Integer.valueOf(indexOfEndTimeHour));
				
				String formatMinute = String.format("%02d", Integer.valueOf(containedHourzAndM[1]));
				
				endTimeArray[0] = strIndexOfEndTimeHour + ":" + formatMinute;
			} else {
				endTimeArray[0] = Integer.valueOf(containedHourzAndM[0]) + ":" + String.format("%02d", Integer.valueOf(containedHourzAndM[1]));
			}
		}
		
		this.startTime = strDate + " " + startTimeArray[0];
		this.endTime = strDate + " " + endTimeArray[0];
	}

	/**
	 * Tears the page down: empties the container, recycles each chart's bitmaps, drops the list
	 * and shows the no-data image. Call hasChartDataFor again before the share getters, since they
	 * read sessionViews.
	 */
	@Override
	public boolean startAnimation() {
		boolean isSuccess = false;

		try {
			LinearLayout lo_container = (LinearLayout) findViewById(R.id.container);
			lo_container.removeAllViews();

			for (ExerciseChartView chartView : sessionViews) {
				chartView.recycleBitmaps();
			}
			sessionViews.clear();
			sessionViews = null;

			findViewById(R.id.no_image_view).setVisibility(VISIBLE);
			hasData = false;

			isSuccess = true;
		} catch (Exception e) {
			Log.e("Exception", this.getClass().getName() + ".cleanContent() : " + e.toString());
		}

		return isSuccess;
	}

	@Override
	public String[] getShareNames() {
		String arrayStr[] = null;

		try {
			int totalItems = sessionViews.size();
			if (totalItems <= 0)
				return null;

			arrayStr = new String[totalItems];
			for(int i = 0; i < totalItems; i++)
				arrayStr[i] = new String(sessionViews.get(i).getShareName());
		} catch (Exception e) {
			Log.e("DailyExercisePage", e.toString());
			arrayStr = null;
		}

		return arrayStr;
	}

	@Override
	public String getShareData1() {
		int index = getShareIndex();
		if (index >= 0 && sessionViews.size() > index)
			return sessionViews.get(index).getExerciseTime();

		return "";
	}

	@Override
	public String getShareData2() {
		int index = getShareIndex();
		if (index >= 0 && sessionViews.size() > index)
			return sessionViews.get(index).getAnaerobicRatio();

		return "";
	}

	@Override
	public String getShareData3() {
		int index = getShareIndex();
		if (index >= 0 && sessionViews.size() > index)
			return sessionViews.get(index).getTotalSteps();

		return "";
	}

	@Override
	public String getShareData4() {
		int index = getShareIndex();
		if (index >= 0 && sessionViews.size() > index)
			return sessionViews.get(index).getTotalCalories();

		return "";
	}

	@Override
	public Bitmap getShareChartBitmap() {
		int index = getShareIndex();
		if (index >= 0 && sessionViews.size() > index)
			return sessionViews.get(index).getChartBitmap();

		return null;
	}

	@Override
	public Bitmap getShareViewBitmap() {
		int index = getShareIndex();
		if (index >= 0 && sessionViews.size() > index)
			return sessionViews.get(index).getViewBitmap();

		return null;
	}

	/**
	 * Holds one interval's dated begin and end strings. On click it opens the route screen only
	 * when the GPS store has records for that range, and otherwise shows a short toast.
	 */
	private class RouteClickListener implements OnClickListener {

		private String beginTime;
		private String endTime;
		private Intent routeIntent = null;

		public RouteClickListener(String beginTime, String endTime) {
			this.beginTime = beginTime;
			this.endTime = endTime;
		}

		@Override
		public void onClick(View view) {
			openRoute();
		}

		private void openRoute() {
			routeIntent = new Intent(context, GoogleLocationTrackerRoute.class);
			// The GPS store comes from the MainActivity instance, so that activity must exist when
			// the button is pressed.
			GpsCloudStore o_GpsCloudStore = MainActivity.getInstance().getGpsCloudStore();

			Log.i("DailyRecordExercisePage", beginTime.toString() + " ; " + endTime.toString());
			boolean respond = o_GpsCloudStore.hasRecords(
					beginTime, endTime, true, false);
			if (respond) {				
				// The range is sent as the BeginTime and EndTime string extras.
				routeIntent.putExtra("BeginTime", beginTime);
				routeIntent.putExtra("EndTime", endTime);
				context.startActivity(routeIntent);
			} else {
				Toast.makeText(context, "No Value in Database", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
