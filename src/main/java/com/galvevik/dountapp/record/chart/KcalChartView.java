/*
 * Draws a seven-day bar chart of calories eaten against calories burned over a decoded background
 * bitmap. The caller passes two arrays and a start timestamp through setData. Until that timestamp
 * is non-zero, onDraw paints only the background. The view's height is fixed to the bitmap's
 * height, and the axis labels, date labels and bars sit at fixed density-scaled offsets laid out
 * against that background.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.galvevik.dountapp.R;

import java.text.SimpleDateFormat;

public class KcalChartView extends View{
	
	/**
	 * setData replaces both arrays by reference, and drawChart reads indices 0 to 6, so each
	 * supplied array needs at least seven entries.
	 */
	private int[] burnKcal = new int[7];
	private int[] eatKcal = new int[7];
	long startDate = 0;
	Context context;
	float density;
	Paint paint;
	Bitmap backgroundBitmap;
	
	public KcalChartView(Context context) {
		super(context);
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;
		paint = new Paint();
		BitmapFactory.Options opt = new BitmapFactory.Options();  
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888; 
		opt.inScaled = true;
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fitness_chartl,opt);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
		if (startDate!=0) {
			drawChart(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), backgroundBitmap.getHeight());
	}
	
	/**
	 * Stores references only and does not call invalidate, so the caller has to trigger the
	 * redraw. date is epoch milliseconds for the first day.
	 */
	public void setData(int[] intake,int[] expenditure, long date){
		startDate = date;
		eatKcal = intake;
		burnKcal = expenditure;
	}

	private void drawChart(Canvas canvas) {

		int yMax = 2000;// 纵轴最大值至少为 2000
		for (int i = 0; i < 7; i++) {
			if (burnKcal[i] > yMax) {
				yMax = burnKcal[i];
			}
			if (eatKcal[i] > yMax) {
				yMax = eatKcal[i];
			}
		}
		// Rounds the axis top up to a multiple of four so the quarter labels are whole numbers.
		// For example, a peak of 2001 gives 2004, and the labels 2004, 1503, 1002 and 501.
		int yLabelMax = (int) (Math.ceil((double) yMax / 4) * 4 );

		paint.setColor(0xff7d7d7d);
		paint.setTextSize(8 * density);
		paint.setAntiAlias(true);
		canvas.drawText(String.valueOf(yLabelMax), (float) (10 * density), (float) (25 * density), paint);
		canvas.drawText(String.valueOf(yLabelMax / 4 * 3), (float) (10 * density), (float) (63 * density), paint);
		canvas.drawText(String.valueOf(yLabelMax / 2), (float) (10 * density), (float) (101 * density), paint);
		canvas.drawText(String.valueOf(yLabelMax / 4), (float) (10 * density), (float) (139 * density), paint);
		canvas.drawText("kcal", (float) (10 * density), (float) (177 * density), paint);
		
		int gap = getWidth()/8;
		for (int i = 0; i < 7; i++) {
			// Each label is startDate plus i whole days of milliseconds, formatted as MM/dd.
			long date =startDate +  24*60*60*1000L*i;
			canvas.drawText(new SimpleDateFormat("MM/dd").format(date),
					(float) (50 * density + gap * i), (float) (190 * density), paint);
		}

		NinePatchDrawable eatUnder = (NinePatchDrawable) getResources().getDrawable(R.drawable.fitness_kcal_chart_eat_under);
		NinePatchDrawable eatAbove = (NinePatchDrawable) getResources().getDrawable(R.drawable.fitness_kcal_chart_eat_above);
		NinePatchDrawable totalBurn = (NinePatchDrawable) getResources().getDrawable(R.drawable.fitness_kcal_chart_burn);
		Rect bounds = new Rect();

		float stepNum = (float) (getWidth()/8);

		float chartHeight = (float) (146*density);
		// Kcal per pixel over the 146dp plot height; dividing a value by it gives a bar height in
		// pixels. For example, yLabelMax 2000 at density 2 gives about 6.85 kcal per pixel, so
		// 1000 kcal is about 146 px.
		double unitPixel = yLabelMax / chartHeight;
		
		for (int i = 0; i < 7; i++) {
			int bHeight = (int) Math.floor(burnKcal[i] / unitPixel);
			bounds.set((int)(45*density+i * stepNum), (int) (chartHeight - bHeight + 24*density), 
					(int)(60*density+i * stepNum), (int) (170*density));
			totalBurn.setBounds(bounds);
			totalBurn.draw(canvas);
			
			int eHeight = (int) Math.floor(eatKcal[i] / unitPixel);
			bounds = new Rect((int)(50*density+i * stepNum), (int) (chartHeight - eHeight + 24*density), 
					(int)(65*density+i * stepNum), (int) (170*density));
			// The burn bar is drawn first and starts 5dp left of the eaten bar, which overlaps it.
			// The eaten bar switches drawable when that day's intake exceeds its burn.
			if (eatKcal[i] > burnKcal[i]) {
				eatAbove.setBounds(bounds);
				eatAbove.draw(canvas);
			} else {
				eatUnder.setBounds(bounds);
				eatUnder.draw(canvas);
			}
		}
		
	}
}
