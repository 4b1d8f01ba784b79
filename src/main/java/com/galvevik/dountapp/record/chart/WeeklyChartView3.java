/*
 * Draws a seven-day chart as an Android View, with a nine-patch bar for each day's primary value,
 * a narrower marker for its secondary value, day labels under the axis, minute/hour labels on the
 * left, and a crown over days whose secondary value is above 500. setData copies the arrays, fixes
 * the vertical range and flags crown days. startAnimation then runs a one-second reveal: each
 * onDraw calls updateAnimation, which copies the first days into the scaled arrays and rebuilds
 * the point lists through computePaths. Drawing uses a canvas translated so y 0 is the baseline
 * and larger values go to more negative y; gradientMode instead draws an empty-chart layout.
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class WeeklyChartView3 extends View {

    private Paint gridPaint;
    private Paint labelPaint;
    private Paint axisPaint;
    private Paint hintPaint;
    private Path primaryPath;
    private Path secondaryPath;
    private float maxValue;
    private float minValue;
    /**
     * Full per-day values from setData; primaryScaled and secondaryScaled hold the copy the
     * animation has revealed so far, with unrevealed days at zero.
     */
    private Float primaryValues[];
    private Float secondaryValues[];
    private Float[] primaryScaled;
    private Float[] secondaryScaled;
    private int baseOffset;
    /**
     * True from startAnimation until updateAnimation sees one second elapsed; while true, each
     * onDraw schedules another frame.
     */
    private boolean animating;
    private long animStartTime;
    private OvershootInterpolator overshootInterpolator;
    private AccelerateDecelerateInterpolator accelerateInterpolator;
    private int labelAreaWidth;
    private int markerWidth;
    private int topPadding;
    private int labelMarginTop;
    private int labelBaseline;
    private int columnWidth;
    private int leftInset;
    /**
     * Seven points per series in translated chart coordinates, rebuilt by computePaths; onDraw
     * draws bars and markers only when these lists are non-empty.
     */
    private ArrayList<ChartPoint> primaryPoints;
    private ArrayList<ChartPoint> secondaryPoints;
    private ArrayList<ChartPoint> targetPoints;
    private String[] labels;
    private int bottomOffset;
    /**
     * Set by the first startAnimation call; afterwards startAnimation returns at once and setData
     * shows new data without animating.
     */
    private boolean startedOnce;
    private int textSize;
    private int highThreshold;
    private int axisColor;
    /**
     * Indices of days whose secondary value is above highThreshold, refilled by computeRange and
     * read by drawCrowns.
     */
    private ArrayList<Integer> highlightIndices;
    /**
     * When true, onDraw draws only the empty-chart layout and startAnimation does nothing.
     */
    public boolean gradientMode;
    private RectF bounds;
    private Rect clipRect;
    private Drawable crownDrawable;
    /**
     * Offscreen layer for the bars; its canvas is translated down by chartHeight so bars use the
     * same negative-y coordinates as the main canvas.
     */
    private Canvas barCanvas;
    private Bitmap barBitmap;
    private Paint fillPaint;
    private Paint accentPaint;
    /**
     * Left edge of the plot in view coordinates, equal to labelAreaWidth, which leaves room for
     * the y labels to its left.
     */
    private int chartLeft;
    private TextPaint noDataPaint;
    private int noDataX;
    private String noDataText;
    private int noDataY;
    private DisplayMetrics displayMetrics;
    private NinePatchDrawable barDrawable;
    private NinePatchDrawable markerDrawable;
    private int barDrawableWidth;
    private int chartHeight, chartWidth;
    private int totalWidth,totalHeight;

    /**
     * Sets up paints, pixel sizes, drawables and the bar layer; every size comes from the display
     * density or dimension resources, so the view's size is fixed here.
     */
    public WeeklyChartView3(Context context) {
        super(context);

        this.gridPaint = new Paint();
        this.labelPaint = new Paint();
        this.axisPaint = new Paint();
        this.hintPaint = new Paint();
        primaryPath = new Path();
        secondaryPath = new Path();
        maxValue = 0;
        minValue = 0;
        baseOffset = 20;
        animating = false;
        animStartTime = 0L;
        overshootInterpolator = new OvershootInterpolator();
        accelerateInterpolator = new AccelerateDecelerateInterpolator();
        labelAreaWidth = 120;
        markerWidth = 20;
        topPadding = 50;
        labelMarginTop = 20;
        labelBaseline = 20;
        columnWidth = 0;
        leftInset = 20;

        gradientMode = false;
        primaryPoints = new ArrayList<ChartPoint>();
        secondaryPoints = new ArrayList<ChartPoint>();
        bottomOffset = 20;
        startedOnce = false;
        textSize = 25;
        highThreshold = 500;
        highlightIndices = new ArrayList<Integer>();
        bounds = new RectF();
        clipRect = new Rect();
        targetPoints = new ArrayList<ChartPoint>();

        displayMetrics = context.getResources().getDisplayMetrics();
        // Sizes are given in dp and converted to pixels; at density 2, textSize is (int)(13*2+0.5)
        // = 26 and labelAreaWidth is 170.
        textSize = (int) (13 * (displayMetrics.density) + 0.5F);
        labelBaseline = (int) (14 * (displayMetrics.density));
        labelAreaWidth = (int) (85 * (displayMetrics.density));
        markerWidth = (int) (7 * (displayMetrics.density));
        topPadding = (int) (25 * (displayMetrics.density));
        labelMarginTop = (int) (10 * (displayMetrics.density));
        bottomOffset = (int) (10 * (displayMetrics.density));
        leftInset = (int) (10 * (displayMetrics.density));
        axisColor = Color.argb(255, 80, 80, 80);

        this.labelPaint.setColor(axisColor);
        this.labelPaint.setTextSize(textSize);
        this.labelPaint.setAntiAlias(true);

        this.axisPaint.setColor(axisColor);
        this.axisPaint.setTextSize(textSize);
        this.axisPaint.setAntiAlias(true);

        this.hintPaint.setColor(Color.argb(255, 159, 159, 159));
        this.hintPaint.setTextSize(textSize);
        this.hintPaint.setAntiAlias(true);

        noDataPaint = new TextPaint();
        noDataPaint.setTypeface(Typeface.create("fonts/Roboto-Regular.ttf", Typeface.NORMAL));
        noDataPaint.setTextSize(22 * (displayMetrics.density) + 0.5f);
        noDataPaint.setColor(Color.LTGRAY);
        noDataPaint.setAntiAlias(true);

        primaryScaled = new Float[7];
        secondaryScaled = new Float[7];

        // computePaths unboxes the scaled arrays, so each slot starts at zero rather than null.
        for (int i = 0; i < 7; i++) {
            primaryScaled[i] = 0.0f;
            secondaryScaled[i] = 0.0f;
        }

        chartHeight = context.getResources().getDimensionPixelSize(R.dimen.m_chart_weekly_background_high);
        chartWidth = context.getResources().getDimensionPixelSize(R.dimen.m_exercise_chart_weekly_background_width);
        // Each day takes one seventh of the plot width; a 700 px background gives 100 px columns,
        // so day i sits at 100*i + leftInset.
        columnWidth = chartWidth / 7;

        barDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.asus_app_healthcare_weekly3);
        markerDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.asus_app_healthcare_weekly4);

        barDrawableWidth = barDrawable.getIntrinsicWidth();
        // markerWidth is replaced by the bar nine-patch's width, so totalWidth keeps one bar width
        // of slack beyond the plot and label area.
        markerWidth = barDrawableWidth;

        // Height adds room above the plot for topPadding and below the baseline for the day
        // labels.
        totalHeight = chartHeight + topPadding + labelMarginTop + labelBaseline;
        totalWidth = chartWidth + labelAreaWidth + markerWidth;

        // The division happens first: a chartHeight of 300 gives -300/3*2 = -200, placing the
        // message two thirds of the way up from the baseline.
        noDataY = -chartHeight / 3 * 2;
        noDataText = context.getResources().getString(R.string.chart_no_data_available);
        // Centred over the label area plus plot width in view coordinates; drawNoData subtracts
        // chartLeft to cancel the canvas translation.
        noDataX = (int) ((chartWidth + labelAreaWidth) / 2.0f - noDataPaint.measureText(noDataText) / 2.0f);

        fillPaint = new Paint();
        fillPaint.setColor(Color.BLUE);
        fillPaint.setAlpha(255);

        accentPaint = new Paint();
        accentPaint.setColor(Color.RED);
        chartLeft = labelAreaWidth;

        // One bar wider than the plot, because onDraw shifts the bitmap left by half a bar to
        // centre each bar on its column.
        barBitmap = Bitmap.createBitmap(chartWidth + barDrawableWidth, chartHeight, Bitmap.Config.ARGB_8888);
        barCanvas = new Canvas(barBitmap);
        // Moves y 0 to the bitmap's bottom edge so bar tops, which are negative, fall inside it.
        barCanvas.translate(0, chartHeight);

        crownDrawable = getResources().getDrawable(R.drawable.asus_app_healthcare_crown_g);
        // Centres the crown horizontally with its bottom edge at the origin, so drawCrowns only
        // has to translate to the spot it should sit above.
        crownDrawable.setBounds(-crownDrawable.getIntrinsicWidth() / 2, -crownDrawable.getIntrinsicHeight(), crownDrawable.getIntrinsicWidth()
                - crownDrawable.getIntrinsicWidth() / 2, 0);
    }

    /**
     * Ignores the parent's constraints and always reports the fixed size from the constructor.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(totalWidth, totalHeight);
    }

    /**
     * Markers are drawn straight onto the canvas before the bar bitmap is composited, so the bars
     * cover them; labels and crowns go on top. While animating, each frame advances the reveal and
     * asks for the next, and the drawing cache is turned back on once it ends.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // After this, x 0 is the plot's left edge and y 0 its baseline, chartHeight + topPadding
        // below the view's top.
        canvas.translate(chartLeft, chartHeight + topPadding);

        if (gradientMode) {
            drawGrid(canvas);
            drawAxisLabels(canvas);
            drawXLabels(canvas);
            drawNoData(canvas);
        } else {
            drawGrid(canvas);
            // The bar layer is reused each frame, so it is cleared before bars are drawn again.
            barBitmap.eraseColor(Color.TRANSPARENT);

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.argb(255, 2, 2, 2));
            fillPaint.setAntiAlias(true);
            // Points exist only after computePaths has run, that is after startAnimation or a
            // later setData; before that no bars or markers are drawn.
            if (primaryPoints.size() != 0) {
                for (int i = 0; i < 7; i++) {
                    bounds.set(primaryPoints.get(i).x, primaryPoints.get(i).y, primaryPoints.get(i).x + barDrawableWidth, -bottomOffset);
                    // Short non-zero bars get a minimum height: at density 2 a bar whose top is at
                    // -40 is stretched to -50 (25 dp). A top of exactly -20 is where a zero value
                    // lands with baseOffset 20, and it keeps its own bounds.
                    if ((primaryPoints.get(i).y != -20) && (Math.abs(primaryPoints.get(i).y) < 25 * (displayMetrics.density))) {
                        clipRect.set((int)bounds.left, (int)(-25 * (displayMetrics.density)), (int)bounds.right, (int)bounds.bottom);
                    }else if (Math.abs(primaryPoints.get(i).y) > 50) {
                        clipRect.set((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
                    }else {
                        clipRect.set((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
                    }
                    barDrawable.setBounds(clipRect);
                    barDrawable.draw(barCanvas);
                }

                for (int i = 0; i < 7; i++) {
                    // Markers are centred on the column x, rise to the secondary value and share
                    // the bars' bottom at -bottomOffset.
                    bounds.set(primaryPoints.get(i).x - barDrawableWidth / 2, secondaryPoints.get(i).y, primaryPoints.get(i).x + barDrawableWidth / 2, -bottomOffset);
                    clipRect.set((int)bounds.left,(int) bounds.top, (int)bounds.right, (int)bounds.bottom);
                    markerDrawable.setBounds(clipRect);
                    markerDrawable.draw(canvas);
                }

                // The bitmap's bottom sits on the baseline, shifted left by half a bar, so each
                // bar drawn from x to x + width ends up centred on x.
                canvas.drawBitmap(barBitmap, -barDrawableWidth / 2, -chartHeight, fillPaint);
            }

            drawXLabels(canvas);
            drawYLabels(canvas);
            drawCrowns(canvas);

            // The frame loop stops by itself once updateAnimation clears animating.
            if (animating) {
                updateAnimation();
                invalidate();
            } else {
                setDrawingCacheEnabled(true);
            }
        }

    }

    private void drawNoData(Canvas canvas) {
        canvas.save();
        // noDataX is in view coordinates, so chartLeft is subtracted to undo the earlier
        // translation.
        canvas.drawText(noDataText, (float) noDataX - chartLeft, noDataY, noDataPaint);
        canvas.restore();
    }

    /**
     * Draws a crown 15 px above the secondary point of each flagged day; the indices come from
     * computeRange and lie between 0 and 6.
     */
    private void drawCrowns(Canvas canvas) {
        if (highlightIndices.size() <= 0 || secondaryPoints.size() <= 0) {
            return;
        }
        for (int i = 0; i < highlightIndices.size(); i++) {
            canvas.save();
            canvas.translate(secondaryPoints.get(highlightIndices.get(i)).x, secondaryPoints.get(highlightIndices.get(i)).y + -15);
            this.crownDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Used only in gradientMode, this draws a fixed minute scale that fades from alpha 180 at the
     * baseline to alpha 50 at the top. Labels are right-aligned 20 px plus the width of "0" left
     * of the plot, chartHeight/5 apart to match the grid lines.
     */
    private void drawAxisLabels(Canvas canvas) {

        Shader linearGradient = new LinearGradient(0, 0, 0, -chartHeight, Color.argb(180, 0, 0, 0), Color.argb(50, 0, 0, 0),
                Shader.TileMode.MIRROR);
        this.axisPaint.setShader(linearGradient);
        this.hintPaint.setShader(linearGradient);
        this.axisPaint.setTextAlign(Paint.Align.RIGHT);
        this.hintPaint.setTextAlign(Paint.Align.RIGHT);

        String[] axisLabels = {"(Time)", "15m", "30m", "45m", "60m", "1h15m"};

        float longestLabel = axisPaint.measureText("0");
        int gridStep = chartHeight / (axisLabels.length - 1);

        for (int i = 0; i < axisLabels.length; i++) {

            if (i == 0) {
                // The first entry is a unit caption, so it is drawn bottomOffset above the
                // baseline in the lighter hint paint.
                canvas.drawText(axisLabels[i], (int) (-longestLabel - 20), -gridStep * i - bottomOffset, hintPaint);
            } else {
                canvas.drawText(axisLabels[i], (int) (-longestLabel - 20), -gridStep * i, axisPaint);
            }

        }

    }

    /**
     * Replaces entries 1 to 5 of the label template with five even steps up to maxValue, read as
     * minutes, then draws them in the same places as drawAxisLabels.
     */
    private void drawYLabels(Canvas canvas) {

        this.axisPaint.setTextAlign(Paint.Align.RIGHT);
        this.hintPaint.setTextAlign(Paint.Align.RIGHT);

        String[] axisLabels = {"(Time)", "15m", "30m", "45m", "60m", "1h15m"};

        float longestLabel = axisPaint.measureText("0");
        // Example: maxValue 100 gives steps of 20, labelled 20m, 40m, 60m, 1h20m and 1h40m;
        // exactly 60 stays "60m" because only values above 60 switch to hours.
        float scale =  maxValue / 5.0F;

        for (int i = 1; i < 6; i++) {

            // The cast truncates: maxValue 12 gives step 2.4 and labels 2m, 4m, 7m, 9m, 12m.
            int valueMinuteInt = (int) (i * scale);

            if (valueMinuteInt > 60) {
                // Whole hours drop the minutes part, so 120 becomes "2h".
                if (valueMinuteInt % 60 == 0){
                    axisLabels[i] = valueMinuteInt / 60 + "h";
                }else{
                    axisLabels[i] = valueMinuteInt / 60 + "h" + valueMinuteInt % 60 + "m";
                }
            } else {
                axisLabels[i] = valueMinuteInt + "m";
            }
        }

        int gridStep = chartHeight / (axisLabels.length - 1);
        for (int i = 0; i < axisLabels.length; i++) {
            if (i == 0) {
                canvas.drawText(axisLabels[i], (int) (-longestLabel - 20), -gridStep * i - bottomOffset, hintPaint);
            } else {
                canvas.drawText(axisLabels[i], (int) (-longestLabel - 20), -gridStep * i, this.axisPaint);
            }
        }
    }

    /**
     * Centres each label under its column position and draws nothing until setData has supplied
     * labels; every label is drawn, even beyond the seventh column.
     */
    private void drawXLabels(Canvas canvas) {
        float measureLength;
        if (labels == null) {
            return;
        }

        for (int i = 0; i < labels.length; i++) {
            measureLength = this.labelPaint.measureText(labels[i]);
            // The baseline sits labelMarginTop + labelBaseline below the axis, inside the space
            // added to totalHeight.
            canvas.drawText(labels[i], (float) ((i * columnWidth) + leftInset - measureLength / 2.0F), (float) (0 + labelMarginTop + labelBaseline),
                    this.labelPaint);
        }
    }

    /**
     * Draws six horizontal lines chartHeight/5 apart from the baseline upward, an extension of the
     * baseline to the left, and a black dot on the baseline at each of the seven columns.
     */
    private void drawGrid(Canvas canvas) {
        this.gridPaint.setAntiAlias(true);
        this.gridPaint.setStrokeWidth(1.0f * (displayMetrics.density));

        if (gradientMode) {
            Shader shader = new LinearGradient(0, 0, 0, -chartHeight, Color.argb(255, 208, 208, 208), Color.argb(50, 208, 208, 208),
                    Shader.TileMode.MIRROR);

            this.gridPaint.setShader(shader);

        } else {
            this.gridPaint.setColor(Color.argb(255, 208, 208, 208));
        }

        float endPoint;
        int gridStep = chartHeight / 5;

        // The last day's x equals the column-six position used when no points exist yet, so lines
        // end at the same place either way.
        if (primaryPoints.size() > 0) {
            endPoint = primaryPoints.get(primaryPoints.size() - 1).x;
        } else {
            endPoint = columnWidth * 6 + leftInset;
        }

        for (int i = 0; i < 6; i++) {

            canvas.drawLine(-barDrawableWidth/2, -gridStep * i, endPoint, -gridStep * i, this.gridPaint);
        }
        // Extends the baseline 200 px into the label area.
        canvas.drawLine(-200, 0, endPoint, 0, this.gridPaint);
        // The shader is cleared so the dots are solid black; the next call sets the grey colour or
        // the shader again before drawing lines.
        this.gridPaint.setShader(null);
        this.gridPaint.setColor(Color.BLACK);
        for (int i = 0; i < 7; i++) {
            canvas.drawCircle(columnWidth * i + leftInset, 0, 4 * (displayMetrics.density), this.gridPaint);
        }
    }

    // Reveals one more day every 50 ms; the animation ends after one second.
    private void updateAnimation() {
        float percent = (float) (System.currentTimeMillis() - animStartTime) / 1000.0F;
        if (percent >= 1.0F) {
            animating = false;
        }
        // Example: 120 ms elapsed gives percent 0.12 and 2 days; the cap of 7 is reached at 350
        // ms, and later frames up to one second redraw all days.
        int visible = (int) (percent * 1000 / 50);
        overshootInterpolator.getInterpolation(percent);
        accelerateInterpolator.getInterpolation(percent);
        if (visible > 7)
            visible = 7;
        // Days not yet revealed are zeroed each frame, so computePaths places them at -baseOffset.
        for (int i = 0; i < primaryScaled.length; i++) {
            primaryScaled[i] = 0.0f;
            secondaryScaled[i] = 0.0f;
        }
        for (int i = 0; i < visible; i++) {
            // Reads primaryValues and secondaryValues, so setData must have run before any frame
            // reveals a day.
            primaryScaled[i] = primaryValues[i];
            secondaryScaled[i] = secondaryValues[i];
        }
        computePaths();
    }

    /**
     * Rebuilds seven points per series from the scaled arrays: x is the column position and y is
     * mapped so zero sits at -baseOffset and maxValue chartHeight above that.
     */
    private void computePaths() {
        primaryPoints.clear();
        primaryPath = new Path();
        secondaryPoints.clear();
        secondaryPath = new Path();
        if (primaryScaled == null)
            return;
        float mappedHeight = chartHeight;
        float delta = maxValue - minValue;
        // Example: with chartHeight 300 and maxValue 60, a value of 30 maps to -20 - 0.5*300 =
        // -170. When every value is zero, maxValue is 0, delta is 0 and all points sit at
        // -baseOffset instead of dividing by zero.
        for (int i = 0; i < primaryScaled.length; i++)
            if (delta == 0.0f) {
                primaryPoints.add(new ChartPoint((columnWidth * i) + leftInset, -baseOffset));
                secondaryPoints.add(new ChartPoint((columnWidth * i) + leftInset, -baseOffset));
            } else {
                primaryPoints.add(new ChartPoint((columnWidth * i) + leftInset, -baseOffset + -(((primaryScaled[i] - minValue) / delta) * mappedHeight)));
                secondaryPoints.add(new ChartPoint((columnWidth * i) + leftInset, -baseOffset + -(((secondaryScaled[i] - minValue) / delta) * mappedHeight)));
            }
        if (primaryPoints.size() > 1) {
            for (int i = 0; i < primaryPoints.size(); i++) {
                ChartPoint point1 = primaryPoints.get(i);
                ChartPoint point2 = secondaryPoints.get(i);
                if (i == 0) {
                    ChartPoint nextPoint = primaryPoints.get(i + 1);
                    point1.tangentX = ((nextPoint.x - point1.x) / 6);
                    point1.tangentY = ((nextPoint.y - point1.y) / 6);

                    ChartPoint nextPoint2 = secondaryPoints.get(i + 1);
                    point2.tangentX = ((nextPoint2.x - point2.x) / 6);
                    point2.tangentY = ((nextPoint2.y - point2.y) / 6);

                } else if (i == primaryPoints.size() - 1) {
                    ChartPoint prevPoint = primaryPoints.get(i - 1);
                    point1.tangentX = ((point1.x - prevPoint.x) / 6);
                    point1.tangentY = ((point1.y - prevPoint.y) / 6);

                    ChartPoint prevPoint2 = secondaryPoints.get(i - 1);
                    point2.tangentX = ((point2.x - prevPoint2.x) / 6);
                    point2.tangentY = ((point2.y - prevPoint2.y) / 6);
                } else {
                    ChartPoint nextPoint = primaryPoints.get(i + 1);
                    ChartPoint prevPoint = primaryPoints.get(i - 1);
                    point1.tangentX = ((nextPoint.x - prevPoint.x) / 6);
                    point1.tangentY = ((nextPoint.y - prevPoint.y) / 6);

                    ChartPoint nextPoint2 = secondaryPoints.get(i + 1);
                    ChartPoint prevPoint2 = secondaryPoints.get(i - 1);
                    point2.tangentX = ((nextPoint2.x - prevPoint2.x) / 6);
                    point2.tangentY = ((nextPoint2.y - prevPoint2.y) / 6);
                }
            }
            for (int i = 0; i < primaryPoints.size(); i++) {
                ChartPoint point = primaryPoints.get(i);
                ChartPoint point2 = secondaryPoints.get(i);
                if (i == 0) {
                    this.primaryPath.moveTo(point.x, point.y);
                    this.secondaryPath.moveTo(point2.x, point2.y);
                } else {
                    ChartPoint lastPoint = primaryPoints.get(i - 1);
                    this.primaryPath.cubicTo(lastPoint.x + lastPoint.tangentX, lastPoint.y + lastPoint.tangentY, point.x - point.tangentX, point.y
                            - point.tangentY, point.x, point.y);
                    ChartPoint lastPoint2 = secondaryPoints.get(i - 1);
                    this.secondaryPath.cubicTo(lastPoint2.x + lastPoint2.tangentX, lastPoint2.y + lastPoint2.tangentY, point2.x - point2.tangentX,
                            point2.y - point2.tangentY, point2.x, point2.y);
                }
            }
            ChartPoint lastPoint = primaryPoints.get(6);
            this.primaryPath.lineTo(lastPoint.x, 0.0F);
            this.primaryPath.lineTo(0.0F, 0.0F);
            ChartPoint lastPoint2 = secondaryPoints.get(6);
            this.secondaryPath.lineTo(lastPoint2.x, lastPoint2.y);
            this.secondaryPath.lineTo(lastPoint2.x, 50.0F);
            this.secondaryPath.lineTo(-columnWidth, 50.0F);
            this.secondaryPath.lineTo(-columnWidth, -500.0F);
            this.secondaryPath.lineTo(0.0F, -500.0F);
        }
    }

    private void computeTargets() {
        targetPoints.clear();
        float y = chartHeight;
        float heightDelta = maxValue - minValue;
        for (int i = 0; i < secondaryValues.length; i++)
            if (heightDelta == 0.0f) {
                targetPoints.add(new ChartPoint((columnWidth * i) + leftInset, 0));
            } else {
                targetPoints.add(new ChartPoint((columnWidth * i) + leftInset, -baseOffset + -(((secondaryValues[i] - minValue) / heightDelta) * y)));
            }
    }

    /**
     * Finds the largest of the first seven primary and secondary values, flags crown days, then
     * adds 20% headroom and fixes the minimum at zero; it reads seven entries of each array, so
     * setData needs at least seven values.
     */
    private void computeRange() {
        highlightIndices.clear();
        minValue = Float.MAX_VALUE;
        maxValue = 0.0f;
        for (int i = 0; i < primaryScaled.length; i++) {

            if (primaryValues[i] < minValue)
                minValue = primaryValues[i];

            if (primaryValues[i] > maxValue) {
                maxValue = primaryValues[i];
            }

        }
        for (int i = 0; i < secondaryScaled.length; i++) {

            // Days whose secondary value exceeds highThreshold (500) are listed for crowns. The
            // list is cleared at the start of this method and appended here.
            if (this.secondaryValues[i] > this.highThreshold) {
                this.highlightIndices.add(Integer.valueOf(i));
            }
            if (this.secondaryValues[i] < this.minValue) {
                this.minValue = this.secondaryValues[i];
            }

            if (this.secondaryValues[i] > this.maxValue)
                this.maxValue = this.secondaryValues[i];

        }
        // A largest value of 50 gives maxValue 60, so the tallest day rises five sixths of
        // chartHeight above the baseline offset; if no value is above zero, maxValue stays 0 and
        // computePaths falls back to flat points.
        this.maxValue = (float) (this.maxValue * 1.2);
        this.minValue = 0.0F;
    }

    /**
     * labels and the secondary values are sized and filled by primary's length. secondary and labels must
     * therefore be at least as long as primary.
     */
    public void setData(float[] primary, float[] secondary, String[] labels) {
        // Copies into new boxed arrays, so later changes to the caller's arrays do not reach the
        // view.
        primaryValues = new Float[primary.length];
        secondaryValues = new Float[primary.length];
        this.labels = new String[primary.length];
        for (int i = 0; i < primary.length; i++) {
            primaryValues[i] = primary[i];
            secondaryValues[i] = secondary[i];
            this.labels[i] = labels[i];
        }
        // Range and crown flags are ready before any frame reads them.
        computeRange();
        computeTargets();
        // After the one-time animation has ended, updateAnimation sees more than a second elapsed
        // and shows all seven days at once; during the animation the running frames pick up the
        // new arrays, and before it the data waits for startAnimation.
        if (startedOnce && !animating) {
            updateAnimation();
            invalidate();
        }
    }

    /**
     * Starts the one-time reveal and does nothing after its first call or in gradientMode. The
     * drawing cache stays off while frames run, and onDraw turns it back on when the animation
     * ends; at time zero no day is revealed, so the first call builds flat points.
     */
    public void startAnimation() {
        if (startedOnce || gradientMode) {
            return;
        }
        setDrawingCacheEnabled(false);
        animating = true;
        animStartTime = System.currentTimeMillis();
        updateAnimation();
        invalidate();
        startedOnce = true;
    }

    /**
     * One day's position in translated chart coordinates, plus tangent offsets that computePaths
     * fills in when building its curves.
     */
    class ChartPoint {
        float tangentX;
        float tangentY;
        float x;
        float y;

        private ChartPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Prints only the y coordinate, after a comma separator.
         */
        @Override
        public String toString() {
            return ", " + y;
        }
    }
}
