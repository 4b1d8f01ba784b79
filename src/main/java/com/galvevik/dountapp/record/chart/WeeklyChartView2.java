/*
 * Draws a fixed-size weekly chart of seven columns: main bars, compare bars behind them, crown
 * icons over values above a threshold, day labels and a fixed value axis. setData copies the
 * arrays and computes the range and highlighted indices. startAnimation then reveals one bar every
 * 50 ms while the compare bars grow along an overshoot curve, and onDraw calls updateAnimation and
 * invalidate on each frame until one second has passed. buildCurves turns the animated values into
 * baseline-relative Point positions, which onDraw reads. With useGradient set, onDraw draws only
 * the grid, time axis, labels and a no-data message.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class WeeklyChartView2 extends View{
	private Paint gridPaint =new Paint();
	private Paint labelPaint = new Paint();
	private Paint axisPaint = new Paint();
	
	private Paint hintPaint = new Paint();
	
	private Path linePath=new Path();
	private Path compareLinePath = new Path();
	/**
	 * Copied in setData. updateAnimation reads indices up to 6, so both arrays need at least seven
	 * entries before animating.
	 */
	private Float[] values,compareValues;
	private String[] labels;
	private float maxValue=0;
	private float minValue=0;

	/**
	 * Pixel lift applied to every point, so a zero value still sits 20 px above the baseline.
	 */
	private int baseOffset =(int) 20;
    private boolean animating = false;
    private long animStartTime = 0;
    
    private OvershootInterpolator2 overshootInterpolator=new OvershootInterpolator2();
    private AccelerateDecelerateInterpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
	private int leftMargin = 0;
	/**
	 * These pixel defaults are replaced by density-scaled values in the constructor.
	 */
	private int leftPadding = 120;
	private int rightPadding = 20;
    private int topPadding = 50;
    private int labelMargin=20;
    private int labelHeight=20;
    private int columnWidth=0;
    private int firstColumnX = 20;
    /**
     * Rebuilt by buildCurves and empty until the first animation frame. Being empty suppresses bar
     * drawing in onDraw and moves the grid line's end to the last column position.
     */
    private ArrayList<Point> points = new ArrayList<Point>();
    private ArrayList<Point> comparePoints = new ArrayList<Point>();
    private int bottomMargin = 20;
    private boolean started = false;
    private int textSize = 25;
    private int textColor;
    /**
     * Values strictly above this get a crown in drawHighlights.
     */
    private int highThreshold = 80;
    private ArrayList<Integer> highIndices = new ArrayList<Integer>();
    /**
     * When true, onDraw takes the no-data path and startAnimation returns at once.
     */
    public boolean useGradient = false;
    private NinePatchDrawable barDrawable, compareBarDrawable;
    private int barWidth;
    private RectF bounds = new RectF();
    private Rect clipRect=new Rect();
    private ArrayList<Point> compareTargets = new ArrayList<Point>();
    /**
     * Per-frame copies of values and compareValues that updateAnimation fills and buildCurves
     * reads. They start at zero.
     */
    private Float[] animatedValues, animatedCompareValues;
    private String noDataText;
	private int noDataX;
	private int noDataY;
    private Bitmap barBitmap;
    private int chartHeight;
	private int totalHeight;
	private int totalWidth;
	private int contentWidth;
	private DisplayMetrics displayMetrics;
	private TextPaint titlePaint;
	private Canvas barCanvas;
	private Paint highlightPaint,barPaint;
	private Drawable crownDrawable;
    
	public WeeklyChartView2(Context context) {
		super(context);
		
		displayMetrics = context.getResources().getDisplayMetrics();
		textSize = (int) (displayMetrics.density * 13 + 0.5f);

		labelHeight = (int) (14 * displayMetrics.density);
		leftPadding = (int) (60 * displayMetrics.density);
		rightPadding = (int) (7 * displayMetrics.density);
		topPadding = (int) (25 * displayMetrics.density);
		labelMargin = (int) (10 * displayMetrics.density);
		bottomMargin = (int)(10 * displayMetrics.density);
		firstColumnX=(int) (10 * displayMetrics.density);

		textColor = Color.argb(0xff, 0x50, 0x50, 0x50);

		labelPaint.setColor(textColor);
		labelPaint.setTextSize(textSize);
		labelPaint.setAntiAlias(true);
		axisPaint.setColor(textColor);
		axisPaint.setTextSize(textSize);
		axisPaint.setAntiAlias(true);
		hintPaint.setColor(Color.argb(0xff,0x9f,0x9f,0x9f));
		hintPaint.setTextSize(textSize);
		hintPaint.setAntiAlias(true);

		titlePaint = new TextPaint();
		titlePaint.setTextSize(22 * displayMetrics.density+0.5f);
		titlePaint.setColor(0xFFCCCCCC);
		titlePaint.setAntiAlias(true);

		animatedValues = new Float[7];
		animatedValues[0] = 0f;
		animatedValues[1] = 0f;
		animatedValues[2] = 0f;
		animatedValues[3] = 0f;
		animatedValues[4] = 0f;
		animatedValues[5] = 0f;
		animatedValues[6] = 0f;
		animatedCompareValues = new Float[7];
		animatedCompareValues[0] = 0f;
		animatedCompareValues[1] = 0f;
		animatedCompareValues[2] = 0f;
		animatedCompareValues[3] = 0f;
		animatedCompareValues[4] = 0f;
		animatedCompareValues[5] = 0f;
		animatedCompareValues[6] = 0f;

		chartHeight = context.getResources().getDimensionPixelSize(R.dimen.m_chart_weekly_background_high);
		contentWidth = context.getResources().getDimensionPixelSize(R.dimen.m_exercise_chart_weekly_background_width);
		// The seven columns share the content width equally; the x of column i is firstColumnX +
		// columnWidth * i.
		columnWidth = contentWidth/7;
		barDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.weekly_hi);
		compareBarDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.asus_app_healthcare_weekly2);
		barWidth = barDrawable.getIntrinsicWidth();
		// Right padding is set to the bar drawable's width so the part of a bar beyond the content
		// width stays inside totalWidth.
		rightPadding = barWidth;
		totalHeight = chartHeight + topPadding+labelMargin+labelHeight;
		totalWidth = contentWidth + leftPadding + rightPadding;
		// Negative because onDraw moves the origin to the chart baseline; the message sits two
		// thirds of the chart height above it.
		noDataY = -chartHeight /3*2;
		noDataText = context.getResources().getString(R.string.chart_no_data_available);
		noDataX = (int) ((contentWidth + leftPadding) / 2.0f - titlePaint.measureText(noDataText) / 2.0f);
		barPaint = new Paint();
		barPaint.setColor(Color.BLUE);
		barPaint.setAlpha(255);
		highlightPaint = new Paint();
		highlightPaint.setColor(Color.RED);
		leftMargin = leftPadding;

		// Offscreen layer for the main bars, one bar width wider than the content. Translating it
		// by chartHeight puts its origin on the bottom edge, so it uses the same negative-upward y
		// coordinates as the view canvas.
		barBitmap = Bitmap.createBitmap(contentWidth + barWidth, chartHeight, Bitmap.Config.ARGB_8888);
		barCanvas = new Canvas(barBitmap);
		barCanvas.translate(0, chartHeight);
		
		crownDrawable = getResources().getDrawable(R.drawable.asus_app_healthcare_crown_g);
		// These bounds centre the crown horizontally on the origin with its bottom at the origin,
		// so translating to a point draws the crown just above it.
		crownDrawable.setBounds(-crownDrawable.getIntrinsicWidth()/2, -crownDrawable.getIntrinsicHeight(), crownDrawable.getIntrinsicWidth()-crownDrawable.getIntrinsicWidth()/2, 0);
	}
	
	/**
	 * Ignores the measure specs and reports the fixed size computed in the constructor.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(totalWidth, totalHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Moves the origin to the plot's left edge at the baseline; every y below is negative
		// going upward.
		canvas.translate(leftMargin, chartHeight+topPadding);
		if (useGradient) {
			drawGrid(canvas);
			drawTimeAxis(canvas);
			drawLabels(canvas);
			drawNoData(canvas);
			return;
		} else {
			drawGrid(canvas);
		}
		// The bar layer is cleared each frame because bar heights change during the animation.
		barBitmap.eraseColor(0x00000000);
		barPaint.setStyle(Paint.Style.FILL);
		barPaint.setColor(Color.argb(0xff, 0x00, 0x92, 0x97));
		barPaint.setAntiAlias(true);
		// Bars are skipped until buildCurves has filled points, which first happens in
		// startAnimation.
		if (points.size() != 0) {

			for (int i = 0; i < 7; i++) {
				bounds.set(points.get(i).x, points.get(i).y, points.get(i).x + barWidth,
						-bottomMargin);
				// A bar keeps its height when its top is exactly at -20 or at least 25dp up. Any
				// other bar is extended to a 25dp minimum. For example, at density 2 a top of -30
				// is lifted to -50.
				if (points.get(i).y == -20 || (float) Math.abs(points.get(i).y) >=25 * displayMetrics.density ) {
					if((float) Math.abs(points.get(i).y)>50){
						clipRect.set((int)bounds.left, (int)bounds.top, (int)bounds.right, (int) bounds.bottom);
					}else{
						clipRect.set((int)bounds.left, (int)bounds.top, (int)bounds.right, (int) bounds.bottom);
					}
					
				} else {
					// 过低的柱子保持最小高度
					clipRect.set((int)bounds.left, (int)(-25 * displayMetrics.density), (int)bounds.right, (int) bounds.bottom);
				}

				barDrawable.setBounds(clipRect);
				barDrawable.draw(barCanvas);
			}

			// Compare bars go straight onto the view canvas, centred on their column, before the
			// bar layer is composited on top, so the main bars cover them.
			for (int i = 0; i < 7; i++) {
				bounds.set(points.get(i).x - barWidth / 2, comparePoints.get(i).y, points.get(i).x
						+ barWidth / 2, -bottomMargin);
				clipRect.set((int)bounds.left, (int)bounds.top, (int)bounds.right, (int) bounds.bottom);
				compareBarDrawable.setBounds(clipRect);
				compareBarDrawable.draw(canvas);
			}
			// Shifting left by half a bar centres bars drawn from x to x + barWidth on their
			// column. Shifting up by chartHeight aligns the layer's bottom edge with the baseline.
			canvas.drawBitmap(barBitmap, -barWidth / 2, -chartHeight, barPaint);
		}
		
		
		drawLabels(canvas);
		drawValueAxis(canvas);
		
		drawHighlights(canvas);
		// While animating, each frame advances the values and schedules another draw. Once the
		// animation has ended, the drawing cache is enabled again.
		if (animating) {
			updateAnimation();
			invalidate();
		} else {
			setDrawingCacheEnabled(true);
		}
	}
	
	private void drawNoData(Canvas canvas) {
		canvas.save();
		// noDataX was measured from the untranslated left edge, so leftMargin is subtracted to
		// undo onDraw's translation.
		canvas.drawText(noDataText, ((float) noDataX-leftMargin), noDataY, titlePaint);
		canvas.restore();
	}
	
	private void drawHighlights(Canvas canvas) {
		if (highIndices.size()>0 && points.size()>0) {
			for (int i = 0; i < highIndices.size(); i++) {
				canvas.save();
				// highIndices holds positions in points set by computeRange; the crown is drawn 15
				// px above that bar's top.
				canvas.translate(points.get(highIndices.get(i)).x, points.get(highIndices.get(i)).y+(-15.0f));
				crownDrawable.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	/**
	 * 		坐标轴绘制
	 */
	private void drawTimeAxis(Canvas canvas) {
	
		// The gradient runs from darker at the baseline to lighter at the chart top and mirrors
		// beyond that span.
		LinearGradient mShader = new LinearGradient(0, 0, 0, -chartHeight, Color.argb(180, 0, 0,
				0), Color.argb(50, 0, 0, 0), Shader.TileMode.MIRROR);
		axisPaint.setShader(mShader);
		hintPaint.setShader(mShader);
		axisPaint.setTextAlign(Paint.Align.RIGHT);
		hintPaint.setTextAlign(Paint.Align.RIGHT);
		String[] labelArray = new String[] { "(Time)", "15m" ,"30m","45m","60m", "1h15m" };

		float zeroWidth = axisPaint.measureText("0");
		// Six labels over five gaps, so label i sits i fifths of chartHeight above the baseline.
		// For example, chartHeight 300 puts 15m at -60 and 1h15m at -300. The first label is
		// lowered by bottomMargin.
		int yOffset = (int) (chartHeight / (labelArray.length - 1));
		for (int i = 0; i < labelArray.length; i++) {
			if(i==0){
				canvas.drawText(labelArray[i], (int)(-zeroWidth - 20),-yOffset*i-bottomMargin, hintPaint);
			}else{
				canvas.drawText(labelArray[i], (int)(-zeroWidth - 20),-yOffset*i, axisPaint);
			}
			
		}
	}

	private void drawValueAxis(Canvas canvas) {

		axisPaint.setTextAlign(Paint.Align.RIGHT);
		hintPaint.setTextAlign(Paint.Align.RIGHT);
		
		String[] labelArray = new String[] { "(HI)", "", "40", "60", "80", "100" };

		float zeroWidth = axisPaint.measureText("0");
		// Same five-gap spacing as the time axis. Index 1 is skipped and the numeric labels are
		// lowered by 25 px; for example, 40 is drawn at 25 px below two fifths of chartHeight.
		int yOffset = (int) (chartHeight / (labelArray.length - 1));
		for (int i = 0; i < labelArray.length; i++) {
			if(i==0){
				canvas.drawText(labelArray[i], (int)(-zeroWidth - 20),-yOffset*i-bottomMargin, hintPaint);
			}else if(i>=2){//过滤1
				canvas.drawText(labelArray[i], (int)(-zeroWidth - 20), -yOffset*i+25, axisPaint);
			}
			
		}
	}

	private void drawLabels(Canvas canvas) {
		if (labels != null) {
			float offsetx = 0f;
			for (int i = 0; i < labels.length; i++) {
				offsetx = labelPaint.measureText(labels[i]);
				// Each label is centred on its column x and drawn labelMargin + labelHeight below
				// the baseline.
				canvas.drawText(labels[i], firstColumnX+columnWidth*i-offsetx/2, labelMargin+ 0 + labelHeight, labelPaint);
			}
		}
	}

	/**
	 * 		划线
	 */
	private void drawGrid(Canvas canvas) {
		int yOffset;
		gridPaint.setAntiAlias(true);
		gridPaint.setStrokeWidth(1 * displayMetrics.density);
		if (useGradient) {
			Shader gridShader = new LinearGradient(0, 0, 0, -chartHeight, Color.argb(255, 0xd0,
					0xd0, 0xd0), Color.argb(50, 0xd0, 0xd0, 0xd0), Shader.TileMode.MIRROR);
			gridPaint.setShader(gridShader);
		} else {
			gridPaint.setColor(Color.argb(255, 0xd0, 0xd0, 0xd0));
		}
		yOffset=chartHeight/5;
		float startx = -barWidth/2;
		float endx = 0;
		// The line ends at the last built point, or at the last column position before any points
		// exist.
		if (points.size()>0) {
			endx = points.get(points.size()-1).x;
		}else{
			endx = columnWidth*6+firstColumnX;
		}
			
		// Runs only for i = 0, drawing the baseline from half a bar left of the origin.
		for(int i=0;i<1;i++){
			canvas.drawLine(startx, -yOffset*i, endx, -yOffset*i, gridPaint);
		}
		
		// Extends the baseline 200 px to the left, under the axis labels.
		canvas.drawLine(-200, 0, endx, 0, gridPaint);
		
		//画点
		gridPaint.setShader(null);
		gridPaint.setColor(Color.BLACK);
		for(int i=0;i<7;i++){
			canvas.drawCircle(firstColumnX+columnWidth*i, 0, 4*displayMetrics.density, gridPaint);
		}
	}

	private void updateAnimation() {
		// 动画更新
		int animPer;
		float t = 1000;
		// Seconds elapsed since startAnimation. At one or more the animation is marked finished,
		// but this last frame is still built.
		float d = (System.currentTimeMillis() - animStartTime) / 1000.0f;
		if (d >= 1.0f) {
			animating = false;
		}
		// One more bar appears every 50 ms. For example, d = 0.12 gives animPer 2, so bars 0 and 1
		// show; all seven show from 350 ms.
		animPer = (int) ((d * t) / 50);

		// Compare bars are scaled by the overshoot curve, so they pass above full height before
		// coming back toward it near d = 1.
		float overshootPer = overshootInterpolator.getInterpolation(d);
		accelerateInterpolator.getInterpolation(d);
		int max = animPer <= 7 ? animPer : 7;
		// Every slot is reset each frame so bars not yet revealed stay at zero.
		for (int i = 0; i < animatedValues.length; i++) {
			animatedValues[i] = 0f;
			animatedCompareValues[i] = 0f;
		}
		for (int i = 0; i < max; i++) {
			animatedValues[i] = values[i];
			animatedCompareValues[i] = compareValues[i] * overshootPer;
		}

		buildCurves();
	}

	/**
	 * Column position in baseline-relative pixels, with tangent offsets used as cubic control
	 * points in buildCurves.
	 */
	class Point {
		float x;
		float y;
		float tangentX;
		float tangentY;

		private Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public String toString() {
			return ", " + y;
		}
	}

	/**
	 * Recomputes both point lists and paths from the animated values. Main points rise chartHeight
	 * / 100 pixels per unit, using integer division, so chartHeight 350 gives 3; a value of 50
	 * then sits at -20 - 150 = -170. Compare points are scaled from minValue to maxValue over the
	 * full chartHeight.
	 */
	private void buildCurves() {
		points.clear();
		linePath=new Path();
		comparePoints.clear();
		compareLinePath = new Path();
		if (animatedValues != null) {
			float targetHeight = chartHeight;
			float valueRange = maxValue - minValue;
			float tmp = chartHeight / 100;
			float stretchyOvershoot = tmp;
			for (int i = 0; i < animatedValues.length; i++) {
				// A zero range, as before computeRange has run, puts every point at the lifted
				// baseline.
				if (valueRange == 0.0f) {
					points.add(new Point(firstColumnX+columnWidth*i, 0.0f - baseOffset));
					comparePoints.add(new Point(firstColumnX+columnWidth*i, 0.0f - baseOffset));
				} else {
					points.add(new Point(firstColumnX+columnWidth*i, 0.0f - baseOffset
							- (animatedValues[i] * stretchyOvershoot)));

					comparePoints.add(new Point(firstColumnX+columnWidth*i, 0.0f - baseOffset
							- (((animatedCompareValues[i] - minValue) / valueRange) * targetHeight)));
				}
			}

			// Each tangent is one sixth of the chord between the neighbouring points, or one-sided
			// at the two ends; cubicTo uses these as control points for a smooth curve.
			if (points.size() > 1) {
				for (int i = 0; i < points.size(); i++) {
					Point p = points.get(i);
					Point cP = comparePoints.get(i);
					if (i == 0) {
						Point p2 = points.get(i + 1);
						p.tangentX = (p2.x - p.x) / 6.0f;
						p.tangentY = (p2.y - p.y) / 6.0f;
						Point cP2 = comparePoints.get(i + 1);
						cP.tangentX = (cP2.x - cP.x) / 6.0f;
						cP.tangentY = (cP2.y - cP.y) / 6.0f;
					} else if (i == points.size() - 1) {
						Point p0 = points.get(i - 1);
						p.tangentX = (p.x - p0.x) / 6.0f;
						p.tangentY = (p.y - p0.y) / 6.0f;
						Point cP0 = comparePoints.get(i - 1);
						cP.tangentX = (cP.x - cP0.x) / 6.0f;
						cP.tangentY = (cP.y - cP0.y) / 6.0f;
					} else {
						Point p0 = points.get(i + 1);
						Point p2 = points.get(i - 1);
						p.tangentX = (p0.x - p2.x) / 6.0f;
						p.tangentY = (p0.y - p2.y) / 6.0f;
						Point cP0 = comparePoints.get(i + 1);
						Point cP2 = comparePoints.get(i - 1);
						cP.tangentX = (cP0.x - cP2.x) / 6.0f;
						cP.tangentY = (cP0.y - cP2.y) / 6.0f;
					}
				}


				for (int i = 0; i < points.size(); i++) {
					Point p = points.get(i);
					Point cP = comparePoints.get(i);
					if (i == 0) {
						linePath.moveTo(p.x, p.y);
						compareLinePath.moveTo(cP.x, cP.y);
					} else {
						Point p0 = points.get(i - 1);
						linePath.cubicTo(p0.x + p0.tangentX, p0.y + p0.tangentY, p.x - p.tangentX, p.y
								- p.tangentY, p.x, p.y);
						Point cP0 = comparePoints.get(i - 1);
						compareLinePath.cubicTo(cP0.x + cP0.tangentX, cP0.y + cP0.tangentY, cP.x - cP.tangentX,
								cP.y - cP.tangentY, cP.x, cP.y);
					}
				}
				// Index 6 requires seven points. The main path is closed down to the baseline and
				// back to x 0, and the compare path is carried off to the left.
				Point p = points.get(6);
				linePath.lineTo(p.x, 0);
				linePath.lineTo(0, 0);
				Point cP = comparePoints.get(6);
				compareLinePath.lineTo(cP.x, cP.y);
				compareLinePath.lineTo(cP.x, 50);
				compareLinePath.lineTo(-columnWidth, 50);
				compareLinePath.lineTo(-columnWidth, -500);
				compareLinePath.lineTo(0, -500);
			}
		}
	}

	/**
	 * Final compare positions on the same scale as buildCurves. With a zero range they sit at 0
	 * rather than at the lifted baseline.
	 */
	private void buildCompareTargets() {
		compareTargets.clear();
		float targetHeight = chartHeight;
		float valueRange = maxValue - minValue;
		for (int i = 0; i < compareValues.length; i++) {
			if (valueRange == 0.0f) {
				compareTargets.add(new Point(firstColumnX+columnWidth*i, 0.0f));
			} else {
				compareTargets.add(new Point(firstColumnX+columnWidth*i, 0.0f - baseOffset
						- ((compareValues[i] - minValue) / valueRange) * targetHeight));
			}
		}
	}

	/**
	 * Finds the minimum and maximum of the first seven values and collects the indices above
	 * highThreshold. It then overrides the range to a fixed 0 to 120 (100 × 1.2), so the found
	 * extremes never change the scale.
	 */
	private void computeRange() {
		minValue = Float.MAX_VALUE;
		maxValue = 0.0f;
		highIndices.clear();
		for (int i = 0; i < animatedValues.length; i++) {
			if (values[i] < minValue)
				minValue = values[i];
			if (values[i] > maxValue)
				maxValue = values[i];
			if (values[i]>highThreshold) {
				highIndices.add(i);
			}
		}
		// 纵轴固定为 0 到 120
		maxValue = 100.0f;
		maxValue = (float) (maxValue * 1.2);
		minValue = 0.0f;
	}

	/**
	 * 		设置数据
	 */
	public void setData(float[] data,float[] cData, String[] labelsData) {
		// Copies into boxed arrays; a null cData gives zero compare values. cData and labelsData
		// need at least data.length entries, and label slots beyond data.length stay null. Neither
		// a redraw nor a new animation is started here.
		values = new Float[data.length];
		if (cData!=null) {
			compareValues = new Float[cData.length];
		}else{
			compareValues = new Float[data.length];
		}
		labels = new String[labelsData.length];
		for (int i = 0; i < data.length; i++) {
			values[i] = data[i];
			if (cData==null) {
				compareValues[i] = 0f;
			}else{
				compareValues[i] = cData[i];
			}
			labels[i] = labelsData[i];
		}
		computeRange();
		buildCompareTargets();
	}

	/**
	 * 		动画调用方法
	 */
	public void startAnimation() {
		// Runs at most once per view, because started then stays true; any call in gradient mode
		// also returns early. The drawing cache is disabled so each animation frame is redrawn,
		// and the first frame is built immediately.
		if (started||useGradient) {
			return;
		}
		setDrawingCacheEnabled(false);
		this.animating = true;
		this.animStartTime = System.currentTimeMillis();
		updateAnimation();
		invalidate();
		started = true;
	}
}
