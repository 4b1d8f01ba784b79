/*
 * Draws a fixed-size, seven-column weekly chart with two value series shown as overlapping bars, a
 * time axis and day labels. setData copies the series, sets the vertical range and picks the crown
 * columns; startAnimation then reveals the columns one by one. While the animation runs, each
 * onDraw call rebuilds the point lists through updateAnimationFrame and computeCurvePaths and
 * schedules the next frame. In gradientMode the view draws only a grid, fixed axis labels, day
 * labels and a no-data message. setData must come before startAnimation, because the animation
 * copies values from the arrays that setData fills.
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

public class WeeklyChartView extends View {
    private Paint gridPaint = new Paint();
    private Paint labelPaint = new Paint();
    private Paint gradientLabelPaint = new Paint();
    private Paint dimLabelPaint = new Paint();
    private Path primaryPath = new Path();
    private Path secondaryPath = new Path();
    /**
     * Upper end of the vertical scale: 1.2 times the largest value in either series, set by
     * computeRange. The first horizontal grid step uses maxValue / 5.
     */
    private float maxValue = 0.0f;
    private float minValue = 0.0f;
    /**
     * Unscaled pixel lift applied to every plotted point, so a zero value maps to y = -20 rather
     * than to the baseline itself.
     */
    private int baseOffset = 20;
    /**
     * True while the reveal animation runs; onDraw keeps calling invalidate until
     * updateAnimationFrame clears this after one second.
     */
    private boolean animating = false;
    private long animStartTime = 0;
    private OvershootInterpolator2 progressInterpolator = new OvershootInterpolator2();
    private AccelerateDecelerateInterpolator decelerateInterpolator = new AccelerateDecelerateInterpolator();
    /**
     * Per-column values for the current animation frame, always seven entries. Columns that are
     * not yet revealed hold zero.
     */
    private Float[] primaryAnimValues;
    private Float[] secondaryAnimValues;
    private int offsetX = 0;
    private Paint barPaint;
    private NinePatchDrawable pointDrawable;
    private NinePatchDrawable pointDrawableAlt;
    private String[] dayLabels;
    private int leftMargin = 120;
    private int iconWidth;
    private int iconSpacing = 20;
    private int topPadding = 50;
    private int labelTop = 20;
    private int labelOffset = 20;
    private int viewWidth;
    private int viewHeight;
    private DisplayMetrics displayMetrics;
    private int columnWidth = 0;
    private int leftPadding = 20;
    /**
     * Column positions for the current frame, rebuilt by computeCurvePaths. Bars and crowns are
     * placed from these. The y values are negative because the origin sits on the chart's bottom
     * line.
     */
    private ArrayList<ControlPoint> primaryPoints = new ArrayList<>();
    private ArrayList<ControlPoint> secondaryPoints = new ArrayList<>();
    private Float[] primaryValues;
    private Float[] secondaryValues;
    private int baseLine = 20;
    /**
     * Makes startAnimation run only once. setData also checks it, so that new data is shown at
     * once after the animation has begun.
     */
    private boolean animationStarted = false;
    private int chartHeight;
    private int textSize = 25;
    private int chartWidth;
    private Drawable crownDrawable;
    /**
     * computeRange marks a column for a crown when its secondary value is strictly greater than
     * this.
     */
    private int crownThreshold = 80;
    private ArrayList<Integer> crownIndices = new ArrayList<>();
    /**
     * When true, onDraw shows the empty-state layout (grid, fixed time labels, day labels, no-data
     * text) and startAnimation does nothing.
     */
    public boolean gradientMode = false;
    /**
     * Primary bars are drawn into this offscreen bitmap, which is cleared every frame and then
     * drawn onto the view in one call.
     */
    private Bitmap barBitmap;
    private Canvas barCanvas;
    private RectF barBounds = new RectF();
    private Rect clipBounds = new Rect();
    private ArrayList<ControlPoint> secondaryDrawPoints = new ArrayList<>();
    private TextPaint noDataPaint;
    private String noDataText;
    private int noDataX;
    private int noDataY;
    private Paint redPaint;
    private int labelColor;

    public WeeklyChartView(Context context) {
        super(context);
        displayMetrics = context.getResources().getDisplayMetrics();
        // Converts dp to pixels. The + 0.5f rounds, so at density 2.0 the text size becomes 26 px.
        textSize = (int) (13.f * displayMetrics.density + 0.5f);
        labelOffset = (int) (14.f * displayMetrics.density);
        leftMargin = (int) (85 * displayMetrics.density);
        iconSpacing = (int) (7 * displayMetrics.density);
        topPadding = (int) (25 * displayMetrics.density);
        labelTop = (int) (10 * displayMetrics.density);
        baseLine = (int) (10 * displayMetrics.density);
        leftPadding = (int) (10 * displayMetrics.density);
        labelColor = Color.argb(255, 80, 80, 80);
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(textSize);
        labelPaint.setAntiAlias(true);

        gradientLabelPaint.setColor(labelColor);
        gradientLabelPaint.setTextSize(textSize);
        gradientLabelPaint.setAntiAlias(true);

        dimLabelPaint.setColor(Color.argb(255, 0x9f, 0x9f, 0x9f));
        dimLabelPaint.setTextSize(textSize);
        dimLabelPaint.setAntiAlias(true);

        //TextPaint
        noDataPaint = new TextPaint();
        noDataPaint.setTextSize(22.f * displayMetrics.density + 0.5f);
        noDataPaint.setColor(Color.LTGRAY);
        noDataPaint.setAntiAlias(true);

        primaryAnimValues = new Float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        secondaryAnimValues = new Float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

        chartHeight = context.getResources().getDimensionPixelSize(R.dimen.m_chart_weekly_background_high);
        chartWidth = context.getResources().getDimensionPixelSize(R.dimen.m_exercise_chart_weekly_background_width);
        // Each of the seven columns gets an equal share of the background width. The integer
        // division drops any remainder.
        columnWidth = chartWidth / 7;
        pointDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.asus_app_healthcare_weekly1);
        pointDrawableAlt = (NinePatchDrawable) getResources().getDrawable(R.drawable.asus_app_healthcare_weekly2);
        iconWidth = pointDrawable.getIntrinsicWidth();
        // The icon width replaces the spacing computed a few lines above, so the right margin
        // matches the bar width.
        iconSpacing = iconWidth;
        // onMeasure reports these sizes whatever the parent's constraints are.
        viewHeight = chartHeight + topPadding + labelTop + labelOffset;
        viewWidth = chartWidth + leftMargin + iconSpacing;

        //no data message
        noDataY = (-chartHeight / 3) * 2;
        noDataText = context.getResources().getString(R.string.chart_no_data_available);
        // Centres the text across leftMargin plus chartWidth in view coordinates.
        // drawNoDataMessage subtracts offsetX again, because its canvas has already been shifted
        // by that amount.
        noDataX = (int) (((chartWidth + leftMargin) / 2.f) - (noDataPaint.measureText(noDataText) / 2.f));

        barPaint = new Paint();
        barPaint.setColor(Color.BLUE);
        barPaint.setAlpha(255);

        redPaint = new Paint();
        redPaint.setColor(Color.RED);

        offsetX = leftMargin;
        // The bitmap is one icon wider than the chart, because each primary bar extends iconWidth
        // to the right of its column position.
        barBitmap = Bitmap.createBitmap(chartWidth + iconWidth, chartHeight, Bitmap.Config.ARGB_8888);
        barCanvas = new Canvas(barBitmap);
        // Moves the bitmap origin to its bottom edge, so the same negative y values used on the
        // view canvas also work here.
        barCanvas.translate(0, chartHeight);

        crownDrawable = getResources().getDrawable(R.drawable.asus_app_healthcare_crown_g);
        // The crown is centred horizontally on the origin with its bottom edge on it, so a
        // translate to a column position makes it sit on top of that point.
        crownDrawable.setBounds(-(crownDrawable.getIntrinsicWidth()/2), -crownDrawable.getIntrinsicHeight(), crownDrawable.getIntrinsicWidth() - (crownDrawable.getIntrinsicWidth()/2), 0);
    }

    /**
     * Holds one plotted position plus the tangent that computeCurvePaths derives for Bezier
     * control points.
     */
    class ControlPoint {
        float tangentX;
        float tangentY;
        float x;
        float y;

        private ControlPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            // Only the y coordinate is printed.
            return ", " + this.y;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is replaced right away by the fixed size computed in the constructor.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Puts the origin at the chart's bottom-left corner, after the left margin. From here
        // every chart y coordinate is zero or negative.
        canvas.translate((float) this.offsetX, (float) (this.chartHeight + this.topPadding));

        if(gradientMode){
            drawGrid(canvas);
            drawTimeAxisLabels(canvas);
            drawBottomLabels(canvas);
            drawNoDataMessage(canvas);

        }else{
            drawGrid(canvas);
            // Clears last frame's bars, because the bitmap keeps its pixels between draws.
            barBitmap.eraseColor(Color.TRANSPARENT);
            barPaint.setStyle(Paint.Style.FILL);
            barPaint.setColor(Color.argb(255, 0x02, 0xa4, 0xe5));
            barPaint.setAntiAlias(true);
            // The point lists are empty until computeCurvePaths has run, so no bars are drawn
            // before the animation starts.
            if(primaryPoints.size()!=0){
                for (int i = 0; i < 7; i++) {
                    // Each primary bar runs from its column's point down to baseLine above the
                    // bottom line, in bitmap coordinates.
                    barBounds.set(
                            primaryPoints.get(i).x, primaryPoints.get(i).y,
                            primaryPoints.get(i).x + iconWidth, -baseLine);
                    // short bars are stretched to a minimum height
                    if(primaryPoints.get(i).y != -20 && Math.abs(primaryPoints.get(i).y) < 25 * displayMetrics.density){
                        // Example at density 2.0: the limit is 50 px, so a point at y = -30 gets a
                        // bar whose top is -50. A point at exactly -20 (a zero value) is left
                        // alone.
                        clipBounds.set(
                                (int)barBounds.left, (int)(-25 * displayMetrics.density),
                                (int)barBounds.right, (int)barBounds.bottom);
                    }else{
                        if(Math.abs(primaryPoints.get(i).y) > 50){
                            clipBounds.set(
                                    (int)barBounds.left, (int)barBounds.top,
                                    (int)barBounds.right, (int)barBounds.bottom);
                        }else{
                            clipBounds.set(
                                    (int)barBounds.left, (int)barBounds.top,
                                    (int)barBounds.right, (int)barBounds.bottom);
                        }
                    }
                    pointDrawable.setBounds(clipBounds);
                    pointDrawable.draw(barCanvas);
                }

                // Secondary bars are centred on the column position and drawn directly onto the
                // view before the bitmap. The primary bars drawn afterwards therefore cover them
                // where they overlap.
                for (int i = 0; i < 7; i++) {
                    barBounds.set(
                            primaryPoints.get(i).x-(iconWidth/2), secondaryPoints.get(i).y,
                            primaryPoints.get(i).x+(iconWidth/2), -baseLine);
                    clipBounds.set(
                            (int)barBounds.left, (int)barBounds.top,
                            (int)barBounds.right, (int)barBounds.bottom);
                    pointDrawableAlt.setBounds(clipBounds);
                    pointDrawableAlt.draw(canvas);
                }
                // Shifting by -iconWidth/2 centres each primary bar on its column, and
                // -chartHeight lines up the bitmap's bottom with the bottom line.
                canvas.drawBitmap(barBitmap, -iconWidth/2, -chartHeight, barPaint);
            }
            drawBottomLabels(canvas);
            drawDynamicTimeLabels(canvas);
            drawCrownMarkers(canvas);
            // Each frame advances the animation and asks for another draw. This loop stops once
            // updateAnimationFrame clears animating.
            if (this.animating) {
                updateAnimationFrame();
                invalidate();
            } else {
                // The drawing cache is turned on only once the animation is idle; startAnimation
                // turns it off so frames are not served from a stale cache.
                this.setDrawingCacheEnabled(true);
            }
        }
    }
    private void drawNoDataMessage(Canvas canvas) {
        canvas.save();
        // noDataX is a view coordinate, so offsetX is taken off to undo the translate done in
        // onDraw.
        canvas.drawText(noDataText, noDataX - offsetX, noDataY, noDataPaint);
        canvas.restore();
    }
    private void drawCrownMarkers(Canvas canvas){
        // Crowns use the animated positions, so a crowned column that is not yet revealed gets its
        // crown near the bottom line (zero value) until it appears.
        if(crownIndices.size() > 0 && secondaryPoints.size() > 0){
            for (int i = 0; i < crownIndices.size(); i++) {
                canvas.save();
                canvas.translate(
                        secondaryPoints.get(crownIndices.get(i)).x,
                        secondaryPoints.get(crownIndices.get(i)).y + (-15.f));
                crownDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }
    private void drawTimeAxisLabels(Canvas canvas) {
        // The shader runs from dark at the bottom line to faint at the chart top, and MIRROR
        // repeats it beyond that span.
        Shader shader = new LinearGradient(0, 0, 0, -chartHeight,
                Color.argb(180, 0, 0, 0),
                Color.argb(50, 0, 0, 0), android.graphics.Shader.TileMode.MIRROR);
        gradientLabelPaint.setShader(shader);
        dimLabelPaint.setShader(shader);
        gradientLabelPaint.setTextAlign(Paint.Align.RIGHT);
        dimLabelPaint.setTextAlign(Paint.Align.RIGHT);
        // Fixed labels for the empty state; index 0 is the axis title and indices 1 to 5 mark the
        // five grid steps.
        String[] labels = new String[]{"(Time)", "15m", "30m", "45m", "60m", "1h15m"};
        float labelWidth = gradientLabelPaint.measureText("0");
        // Five equal gaps between six labels, matching the grid spacing in drawGrid.
        int labelY = chartHeight / (labels.length-1);
        for (int i = 0; i < labels.length; i++) {
            if (i == 0) {
                // The title sits baseLine above the bottom line instead of on it. The labels are
                // right-aligned ending 20 px plus one digit width left of the origin.
                canvas.drawText(labels[i], (int)(-labelWidth-20), (-labelY * i) - baseLine, dimLabelPaint);
            } else {
                canvas.drawText(labels[i], (int)(-labelWidth-20),(-labelY * i), gradientLabelPaint);
            }
        }
    }
    private void drawDynamicTimeLabels(Canvas canvas) {
        gradientLabelPaint.setTextAlign(Paint.Align.RIGHT);
        dimLabelPaint.setTextAlign(Paint.Align.RIGHT);
        String[] labels = new String[] {"(Time)", "15m", "30m", "45m", "60m", "1h15m"};
        float labelWidth = gradientLabelPaint.measureText("0");
        // Splits the scaled maximum into five steps. Example: maxValue 120 gives steps of 24, so
        // the labels are 24m, 48m, 1h12m, 1h36m and 2h.
        float div = (maxValue / 5.f);
        for(int i = 1; i<6; i++){
            int itemVal = (int)(div * i);
            // The test is strictly greater than 60, so a step of exactly 60 is shown as "60m" and
            // not "1h".
            if(itemVal > 60){
                if(itemVal%60 == 0){
                    labels[i] = (itemVal/60)+"h";
                }else{
                    labels[i] = (itemVal/60)+"h"+(itemVal%60)+"m";
                }
            }else{
                labels[i] = itemVal+"m";
            }
        }
        int labelY = chartHeight / (labels.length-1);
        for (int i = 0; i < labels.length; i++) {
            if (i == 0) {
                canvas.drawText(labels[i], (int)(-labelWidth-20), (-labelY * i) - baseLine, dimLabelPaint);
            } else {
                canvas.drawText(labels[i], (int)(-labelWidth-20),(-labelY * i), gradientLabelPaint);
            }
        }
    }
    private void drawBottomLabels(Canvas canvas) {
        if(dayLabels != null){
            for (int i = 0; i < dayLabels.length; i++) {
                // Each label is centred under its column position and drawn labelTop + labelOffset
                // below the bottom line.
                float width = labelPaint.measureText(dayLabels[i]);
                canvas.drawText(dayLabels[i], (leftPadding + (columnWidth * i)) - (width / 2.0f), labelTop + 0 + labelOffset, labelPaint);
            }
        }
    }
    private void drawGrid(Canvas canvas) {
        gridPaint.setAntiAlias(true);
        // The stroke is 1 dp, so it keeps the same physical thickness on every screen density.
        gridPaint.setStrokeWidth(1.f * displayMetrics.density);
        if(gradientMode){
            Shader shader = new LinearGradient(0, 0, 0, -chartHeight,
                    Color.argb(255, 0xd0, 0xd0, 0xd0),
                    Color.argb(50, 0xd0, 0xd0, 0xd0), android.graphics.Shader.TileMode.MIRROR);
            // The shader stays on the paint until it is reset to null further down.
            gridPaint.setShader(shader);
        }else{
            gridPaint.setColor(Color.argb(255, 0xd0, 0xd0, 0xd0));
        }
        int labelY = chartHeight / 5;
        float endX;
        // The grid lines end at the last plotted column when there is one, and otherwise at where
        // column 6 would be.
        if(primaryPoints.size() > 0) {
            endX = primaryPoints.get(primaryPoints.size() - 1).x;
        }else{
            endX = (float) (columnWidth * 6) + leftPadding;
        }
        for(int i=0; i<6; i++){
            canvas.drawLine(-(iconWidth/2), -labelY*i, endX, -labelY*i, gridPaint);
        }
        // The bottom line starts further left (-200) than the other grid lines, so it also runs
        // under the axis labels.
        canvas.drawLine(-200, 0, endX, 0, gridPaint);

        // The shader is removed so that the column dots are drawn in solid black.
        gridPaint.setShader(null);
        gridPaint.setColor(Color.BLACK);
        for(int i=0; i<7; i++){
            canvas.drawCircle(leftPadding+(columnWidth*i), 0, (4.f * displayMetrics.density), gridPaint);
        }
    }

    private void updateAnimationFrame() {
        // Elapsed time in seconds. Reaching 1.0 stops the animation after this frame has been
        // built.
        float progress = (System.currentTimeMillis() - this.animStartTime) / 1000.0f;
        if (progress >= 1.0f) {
            this.animating = false;
        }
        // one more column is revealed every 50 ms
        int numFrames = (int) (progress * 1000.0f / 50.0f);
        this.progressInterpolator.getInterpolation(progress);
        this.decelerateInterpolator.getInterpolation(progress);
        // Capping at 7 keeps the copy loop within the seven columns; all columns are visible once
        // 350 ms have passed. Example: at 120 ms numFrames is 2, so columns 0 and 1 show data and
        // the rest show zero.
        if (numFrames > 7) {
            numFrames = 7;
        }
        // Everything is reset first, so columns past numFrames always show zero rather than values
        // left over from an earlier frame.
        for (int i = 0; i < this.primaryAnimValues.length; i++) {
            this.primaryAnimValues[i] = Float.valueOf(0.0f);
            this.secondaryAnimValues[i] = Float.valueOf(0.0f);
        }
        for (int i2 = 0; i2 < numFrames; i2++) {
            this.primaryAnimValues[i2] = this.primaryValues[i2];
            this.secondaryAnimValues[i2] = this.secondaryValues[i2];
        }
        // Rebuilds the plotted points from the values just copied; onDraw reads those points.
        computeCurvePaths();
    }

    private void computeCurvePaths() {
        this.primaryPoints.clear();
        this.primaryPath = new Path();

        this.secondaryPoints.clear();
        this.secondaryPath = new Path();

        // Gives up before any point exists, leaving both lists empty.
        if (this.primaryAnimValues == null) {
            return;
        }
        float height = (float) this.chartHeight;
        // With minValue forced to 0 this is simply maxValue. A zero range would divide by zero, so
        // it is handled apart.
        float valueRange = this.maxValue - this.minValue;
        for (int i = 0; i < this.primaryAnimValues.length; i++) {
            if (valueRange == 0.0f) {
                this.primaryPoints.add(new ControlPoint((((float) (this.columnWidth * i)) + ((float) this.leftPadding)), (float) (-this.baseOffset)));
                this.secondaryPoints.add(new ControlPoint((((float) (this.columnWidth * i)) + ((float) this.leftPadding)), (float) (-this.baseOffset)));
            } else {
                // Example: chartHeight 300, maxValue 120 and a value of 60 give y = -20 - (60/120)
                // * 300 = -170, so the point is 170 px above the bottom line.
                this.primaryPoints.add(new ControlPoint((((float) (this.columnWidth * i)) + ((float) this.leftPadding)), ((float) (-this.baseOffset)) + ((-((this.primaryAnimValues[i].floatValue() - this.minValue) / valueRange)) * height)));
                this.secondaryPoints.add(new ControlPoint((((float) (this.columnWidth * i)) + ((float) this.leftPadding)), ((float) (-this.baseOffset)) + ((-((this.secondaryAnimValues[i].floatValue() - this.minValue) / valueRange)) * height)));
            }
        }
        // Tangents need a neighbour, so fewer than two points leave both paths empty.
        if (this.primaryPoints.size() <= 1) {
            return;
        }
        // End points take a one-sided difference to their single neighbour; middle points take the
        // difference between both neighbours. Every result is divided by 6.
        for (int i = 0; i < this.primaryPoints.size(); i++) {
            ControlPoint p1;
            ControlPoint p0;
            ControlPoint curPoint = this.primaryPoints.get(i);
            ControlPoint secondCurPoint = this.secondaryPoints.get(i);
            if (i == 0) {
                p1 = this.primaryPoints.get(i + 1);
                curPoint.tangentX = (p1.x - curPoint.x) / 6.0f;
                curPoint.tangentY = (p1.y - curPoint.y) / 6.0f;

                p1 = this.secondaryPoints.get(i + 1);
                secondCurPoint.tangentX = (p1.x - secondCurPoint.x) / 6.0f;
                secondCurPoint.tangentY = (p1.y - secondCurPoint.y) / 6.0f;
            } else if (i == this.primaryPoints.size() - 1) {
                p0 = this.primaryPoints.get(i - 1);
                curPoint.tangentX = (curPoint.x - p0.x) / 6.0f;
                curPoint.tangentY = (curPoint.y - p0.y) / 6.0f;

                p0 = this.secondaryPoints.get(i - 1);
                secondCurPoint.tangentX = (secondCurPoint.x - p0.x) / 6.0f;
                secondCurPoint.tangentY = (secondCurPoint.y - p0.y) / 6.0f;
            } else {
                p1 = this.primaryPoints.get(i + 1);
                p0 = this.primaryPoints.get(i - 1);
                // Example: with columns 100 px apart, a middle point's tangentX is (200) / 6 ≈
                // 33.3.
                curPoint.tangentX = (p1.x - p0.x) / 6.0f;
                curPoint.tangentY = (p1.y - p0.y) / 6.0f;

                p1 = this.secondaryPoints.get(i + 1);
                p0 = this.secondaryPoints.get(i - 1);
                secondCurPoint.tangentX = (p1.x - p0.x) / 6.0f;
                secondCurPoint.tangentY = (p1.y - p0.y) / 6.0f;
            }
        }
        for (int i = 0; i < this.primaryPoints.size(); i++) {
            ControlPoint curPoint = this.primaryPoints.get(i);
            ControlPoint secondCurPoint = this.secondaryPoints.get(i);
            if (i == 0) {
                this.primaryPath.moveTo(curPoint.x, curPoint.y);
                this.secondaryPath.moveTo(secondCurPoint.x, secondCurPoint.y);
            } else {
                ControlPoint prevPoint = this.primaryPoints.get(i - 1);
                // The control points lie a tangent after the previous point and a tangent before
                // the current one. This gives a smooth curve through every column position.
                this.primaryPath.cubicTo(prevPoint.x + prevPoint.tangentX, prevPoint.y + prevPoint.tangentY, curPoint.x - curPoint.tangentX, curPoint.y - curPoint.tangentY, curPoint.x, curPoint.y);

                prevPoint = this.secondaryPoints.get(i - 1);
                this.secondaryPath.cubicTo(prevPoint.x + prevPoint.tangentX, prevPoint.y + prevPoint.tangentY, secondCurPoint.x - secondCurPoint.tangentX, secondCurPoint.y - secondCurPoint.tangentY, secondCurPoint.x, secondCurPoint.y);
            }
        }
        // Index 6 is the last of the seven columns, which the fixed seven-entry animation arrays
        // guarantee. The primary path is closed down to the bottom line and back to x = 0.
        ControlPoint curPoint = this.primaryPoints.get(6);
        this.primaryPath.lineTo(curPoint.x, 0.0f);
        this.primaryPath.lineTo(0.0f, 0.0f);

        // The secondary path is extended past the chart to the left (-columnWidth), below (50) and
        // above (-500).
        curPoint = this.secondaryPoints.get(6);
        this.secondaryPath.lineTo(curPoint.x, curPoint.y);
        this.secondaryPath.lineTo(curPoint.x, 50.0f);
        this.secondaryPath.lineTo((float) (-this.columnWidth), 50.0f);
        this.secondaryPath.lineTo((float) (-this.columnWidth), -500.0f);
        this.secondaryPath.lineTo(0.0f, -500.0f);
    }

    /**
     * Builds positions from the full secondary values, unaffected by the animation. It uses the
     * same mapping as computeCurvePaths, except that a zero range puts the points at y = 0.
     */
    private void computeSecondaryPoints() {
        this.secondaryDrawPoints.clear();

        float height = (float) this.chartHeight;
        float valueRange = this.maxValue - this.minValue;
        for (int i = 0; i < this.secondaryValues.length; i++) {
            if (valueRange == 0.0f) {
                this.secondaryDrawPoints.add(new ControlPoint((((float) (this.columnWidth * i)) + ((float) this.leftPadding)), 0.0f));
            } else {
                this.secondaryDrawPoints.add(new ControlPoint((((float) (this.columnWidth * i)) + ((float) this.leftPadding)), ((float) (-this.baseOffset)) + ((-((this.secondaryValues[i].floatValue() - this.minValue) / valueRange)) * height)));
            }
        }
    }
    private void computeRange() {
        // Min starts high and max starts at zero. This means negative values can lower the minimum
        // but never raise the maximum.
        this.minValue = Float.MAX_VALUE;
        this.maxValue = 0.0f;
        this.crownIndices.clear();
        // Reads seven entries, the length of the animation arrays, so each series passed to
        // setData needs at least seven values.
        for (int i = 0; i < this.primaryAnimValues.length; i++) {
            if (this.primaryValues[i].floatValue() < this.minValue) {
                this.minValue = this.primaryValues[i].floatValue();
            }
            if (this.primaryValues[i].floatValue() > this.maxValue) {
                this.maxValue = this.primaryValues[i].floatValue();
            }
        }
        for (int j = 0; j < this.secondaryAnimValues.length; j++) {

            // Crown columns are picked from the full secondary data, so they are fixed before the
            // animation reveals anything.
            if(this.secondaryValues[j].floatValue() > this.crownThreshold){
                this.crownIndices.add(j);
            }

            if (this.secondaryValues[j].floatValue() < this.minValue) {
                this.minValue = this.secondaryValues[j];
            }
            if (this.secondaryValues[j].floatValue() > this.maxValue) {
                this.maxValue = this.secondaryValues[j];
            }
        }
        // The 20 % headroom keeps the tallest bar below the top of the chart. The minimum is then
        // forced to 0, so the scale always starts at zero, whatever was found above.
        this.maxValue = (float) (this.maxValue * 1.2d);
        this.minValue = 0.0f;
    }

    public void setData(float[] primaryData, float[] secondaryData, String[] labels) {
        this.primaryValues = new Float[primaryData.length];
        this.secondaryValues = new Float[secondaryData.length];
        this.dayLabels = new String[secondaryData.length];
        // The loop runs over primaryData's length, so secondaryData and labels must have at least
        // that many entries.
        for (int i = 0; i < primaryData.length; i++) {
            this.primaryValues[i] = Float.valueOf(primaryData[i]);
            this.secondaryValues[i] = secondaryData[i];
            this.dayLabels[i] = labels[i];
        }
        // The range has to be known before any positions are computed, because both point builders
        // divide by it.
        computeRange();
        computeSecondaryPoints();
        // Once the animation has started, the new data is drawn right away. Before that, nothing
        // is shown until startAnimation runs.
        if (this.animationStarted) {
            updateAnimationFrame();
            invalidate();
        }
    }

    public void startAnimation() {
        // Runs only once per view and never in gradientMode, because that layout draws no bars.
        if(!this.animationStarted){
            if(!gradientMode){
                this.setDrawingCacheEnabled(false);
                this.animating = true;
                this.animStartTime = System.currentTimeMillis();
                // Builds the first frame before the draw request, so onDraw already has points to
                // work with.
                updateAnimationFrame();
                invalidate();
                this.animationStarted = true;
            }
        }
    }
}
