/*
 * Draws a line chart of running totals or raw values as a filled curve, both onto a mutable copy
 * of a drawable resource and directly in onDraw. A setter (setDataValue or setDoubleData) stores
 * the input in sourceValues and mirrors it into displayValues. It then derives the value range and
 * maps values to points and a closed path. getBitmapArray_ paints grid lines, axis labels, dots,
 * the path, and a title and value text onto the bitmap. Sizes scale from the bitmap's size against
 * a 720 by 640 reference and from display density, and a setter must run before drawing or
 * startAnimation.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class BaseChartView extends View {
    private DisplayMetrics metrics;
    /**
     * Mutable backing image that canvas draws into. recycleBitmap sets it to null.
     */
    public Bitmap bitmap;

    private Canvas canvas;

    private int chartHeight;
    private int chartWidth;

    private int measuredWidth;
    private int measuredHeight;

    private LinearGradient gradient;
    private Paint strokePaint;
    private Paint fillPaint;

    /**
     * displayValues feeds the range and the point mapping. sourceValues holds the latest input,
     * which copyToDisplay copies into displayValues.
     */
    private Float[] displayValues;
    private Float[] sourceValues;

    private Paint linePaint = new Paint();
    private Paint labelPaint = new Paint();

    private Paint valuePaint= new Paint();
    private Paint gridPaint = new Paint();
    private Paint axisPaint = new Paint();
    private Paint gridTextPaint = new Paint();
    private Path curvePath = new Path();

    /**
     * Placeholder range until computeRange replaces it. computeRange always sets minValue to 0 and
     * maxValue to at least 50.
     */
    private float maxValue = 1500f;
    private float minValue = 0f;
    /**
     * Pixels by which grid lines, labels and points are lifted above the baseline.
     */
    private int labelOffset = 20;

    private boolean animating = false;
    /**
     * Origin in bitmap coordinates. x skips the left margin, and y is the baseline, chartHeight
     * plus six line spacings down.
     */
    private int originX = 0;
    private int originY = 0;
    private int leftMargin = 100;
    private int topInset = 20;
    private int chartTopGap = 30;
    private int bottomGap = 50;
    private int labelGap = 50;
    /**
     * Horizontal distance between neighbouring points, a 24th of the width left after the margin.
     */
    private float stepWidth = 0;

    private int lineSpacing = 110;
    private int labelX = 100;

    /**
     * points backs the drawn dots and path. drawnPoints receives the same mapping from
     * computePoints.
     */
    private ArrayList<Point> points = new ArrayList<Point>();
    private boolean locked = false;
    private int textSize = 25;

    private String titleText = getResources().getString(R.string.records_title_calories);
    private String valueText = "0 kcal";

    /**
     * Last index the path joins. setDoubleData sets it from todayIndex, and buildCurvePath clamps
     * it to the last point.
     */
    private int highlightIndex = 0;
    private ArrayList<Point> drawnPoints = new ArrayList<Point>();

    /**
     * Chart point in origin-relative pixels, with y negative upward. buildCurvePath fills tangentX
     * and tangentY.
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

    public BaseChartView(Context context, int kcal) {
        super(context);
        this.titleText = context.getString(R.string.records_title_calories);
        this.valueText = kcal + " kcal";
        // The bitmap must be mutable for the Canvas below to draw into it. Turning inScaled off
        // keeps the resource at its own pixel size on any screen density.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inMutable = true;
        bitmap =  BitmapFactory.decodeResource(context.getResources(),
                R.drawable.chart_calorie, options);

        canvas = new Canvas(bitmap);
        metrics = context.getResources().getDisplayMetrics();
        // Scaled to bitmap height against a 640-pixel reference and rounded. For example, a
        // 1280-pixel-tall bitmap gives 1280 * 26 / 640 + 0.5 = 52.5, so 52.
        textSize = (int)(bitmap.getHeight() * 26 / 640f + 0.5f);
        labelGap = (int)(bitmap.getHeight() * 40 / 640f);

        // 43 dp converted to pixels, e.g. 86 at density 2.
        leftMargin = (int)(metrics.density  * 43);
        topInset = (int)(metrics.density * 0);

        bottomGap = (int)(metrics.density * 0);


        axisPaint.setColor(Color.argb(255, 0, 0, 0));
        axisPaint.setTextSize(textSize);
        axisPaint.setAntiAlias(true);

        gridTextPaint.setColor(Color.argb(255, 0, 0, 0));
        gridTextPaint.setTextSize(textSize);
        gridTextPaint.setAntiAlias(true);

        labelPaint.setColor(Color.argb(255, 255, 255, 255));
        labelPaint.setTextSize(bitmap.getWidth() * 30.5f / 720);
        labelPaint.setAntiAlias(true);

        valuePaint.setColor(Color.argb(255, 255, 255, 255));
        valuePaint.setTextSize(bitmap.getWidth() * 50.5f / 720);
        valuePaint.setAntiAlias(true);

        // leftMargin is subtracted because the title is drawn after translating by originX. The
        // text therefore lands at 100/720 of the bitmap width from its left edge.
        labelX = bitmap.getWidth() * 100 / 720 -  leftMargin;
        lineSpacing = bitmap.getHeight() * 30 / 640;
        chartHeight = bitmap.getHeight() * 370 / 640;
        chartWidth = bitmap.getWidth();
        // 24 intervals fit 25 points across the width after the margin, e.g. (720 - 86) / 24 ≈
        // 26.4 pixels.
        stepWidth = (float) (chartWidth - leftMargin) / 24;

        // Fixed size that onMeasure reports, whatever the parent's constraints.
        measuredHeight = chartHeight  + chartTopGap + bottomGap + labelGap;
        measuredWidth = chartWidth + leftMargin + topInset;

        // 使用画笔工具类
        linePaint.setAntiAlias(true);
        linePaint.setAlpha(255);
        // 设置需要渐变的颜色
        gradient = new LinearGradient(0, chartHeight, 0, 0, Color.argb(150, 255, 255, 255),
                Color.argb(50, 255, 255, 255),
                Shader.TileMode.MIRROR);
        // The fill uses a vertical white gradient from alpha 150 at y = chartHeight to alpha 50 at
        // y = 0, in the canvas's current translated coordinates. MIRROR tiling reflects it outside
        // that band.
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeWidth(bitmap.getWidth() * 6f / 720);
        linePaint.setShader(gradient);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(bitmap.getWidth() * 2.5f / 720);
        strokePaint.setAntiAlias(true);



        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);


        originX = leftMargin;
        // The baseline sits six line spacings below the chart area, e.g. 370 + 6 * 30 = 550 for a
        // 640-pixel-tall bitmap.
        originY = chartHeight + lineSpacing * 6;
    }



    /**
     * Paints onto the stored bitmap and returns that same object, so repeated calls draw over
     * earlier output. Grid and labels use untranslated coordinates offset by originY. Dots, path
     * and text are drawn after shifting to (originX, originY).
     */
    public Bitmap getBitmapArray_(){
        drawHorizontalGrid(canvas);
        drawYAxisLabels(canvas);
        //绘制实坐标点
        drawPointDots(canvas);

        // move to bottom
        canvas.save();
        canvas.translate(originX, originY);

        // The translucent path is drawn after the dots, so its fill paints over them.
        canvas.drawPath(curvePath, linePaint);
        canvas.drawText(titleText, labelX, -chartHeight - lineSpacing * 3.75f, labelPaint);

        // The value text sits 75/640 of the bitmap height below the title.
        float valueY =  bitmap.getHeight() * 75f / 640;
        canvas.drawText(valueText, labelX, valueY + (-chartHeight - lineSpacing * 3.75f), valuePaint);
        canvas.restore();
        return bitmap;
    }

    /**
     * The loop body runs at most once because it sets bitmap to null. getBitmapArray_ must not be
     * called afterwards, since bitmap and canvas are null.
     */
    public void recycleBitmap() {
        if (bitmap != null) {
            while (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                canvas = null;
                bitmap = null;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // On screen the baseline is chartHeight + chartTopGap from the top rather than originY.
        // Only the path is drawn here, without grid, labels or dots.
        canvas.translate(originX, chartHeight + chartTopGap);

        canvas.drawPath(curvePath, linePaint);

        // While animating, each frame copies sourceValues into displayValues again and
        // invalidates, so onDraw keeps being scheduled. This class never resets animating.
        if(animating) {
            copyToDisplay();
            invalidate();
        }
    }

    private void drawYAxisLabels(Canvas canvas) {

        gridTextPaint.setColor(Color.WHITE);
        gridTextPaint.setTextSize(chartWidth * 20.0f / 720);

        String[] labels = {"250", "500", "750", "1000"};

        // The label values are overwritten with multiples of a quarter of maxValue. For example,
        // maxValue 1200 gives 0, 300, 600 and 900, and index 0 is never drawn.
        int interval = Math.round(maxValue / labels.length);

        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.format("%d", interval * i);
        }

        int gridHeight = chartHeight / labels.length;

        // offsetY, 5 dp in pixels, serves as both the left padding and the gap above each grid
        // line.
        float offsetY = 5 * metrics.density;
        // use metrics hack to convert 5dp to pixel
        for (int i = 1; i < labels.length; i++) {
            // Each label sits just above grid line i. That line's height, i * chartHeight / 4,
            // maps to the value i * maxValue / 4 because minValue is 0.
            canvas.drawText(labels[i], 0 + offsetY, originY - gridHeight * i - labelOffset - offsetY, gridTextPaint);
        }

    }

    private void drawPointDots( Canvas canvas) {
        canvas.save();
        canvas.translate(originX, originY);
        //先画所有的圆点
        float radius = (int)(bitmap.getWidth() * 2f / 720);
        for (int i = 0; i < points.size(); i++) {
            final Point point = points.get(i);
            // Each dot is a white fill with a white ring at the stroke width drawn on top.
            canvas.drawCircle(point.x, point.y, radius, fillPaint);
            canvas.drawCircle(point.x, point.y, radius, strokePaint);
        }

        canvas.restore();
    }

    private void drawHorizontalGrid(Canvas canvas) {
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(metrics.density * 0.5f);

        int signCount = 4;
        // Integer division happens before the float conversion, matching gridHeight in
        // drawYAxisLabels, so the lines and labels align.
        float gridStep = chartHeight / 4;

        gridPaint.setColor(Color.argb(180, 255, 255, 255));
        for (int i = 1; i <= signCount; i++) {
            canvas.drawLine(0, originY - i * gridStep - labelOffset, chartWidth,
                    originY - i * gridStep - labelOffset, gridPaint);
        }
    }

    private void computePoints() {
        drawnPoints.clear();

        int interval =  chartHeight;
        // computeRange keeps minValue at 0 and maxValue at least 50, so delta is positive once it
        // has run.
        float delta = maxValue - minValue;
        for (int i = 0; i < displayValues.length; i++) {
            if (delta == 0)
                drawnPoints.add(new Point(stepWidth * i, 0));
            else {
                // Maps a value v to y = -labelOffset - (v - min) / delta * chartHeight. For
                // example, 600 in a 0 to 1200 range with chartHeight 370 gives -20 - 185 = -205.
                drawnPoints.add(new Point(stepWidth * i, -labelOffset +
                        -((displayValues[i] - minValue) / delta) * interval));
            }
        }
    }

    public void buildCurvePath() {
        points.clear();
        // A new Path replaces the old one, so no segments carry over from a previous build.
        curvePath = new Path();
        if (points != null) {
            int interval =  chartHeight;
            float delta = maxValue - minValue;
            for (int i = 0; i < displayValues.length; i++) {
                if (delta == 0)
                    points.add(new Point(stepWidth * i, 0));
                else {
                    points.add(new Point(stepWidth * i, -labelOffset +
                            -((displayValues[i] - minValue) / delta) * interval));
                }
            }

            // With fewer than two points the path stays empty.
            if (points.size() > 1) {
                // Tangents use one-sided differences at the ends and central differences inside,
                // divided by lambda. For example, neighbours 52.8 apart in x give an interior
                // tangentX of 8.8.
                final float lambda = 6f;

                for (int i = 0; i < points.size(); i++) {
                    final Point currentPoint = points.get(i);
                    if (i == 0) {
                        final Point nextPoint = points.get(i + 1);
                        currentPoint.tangentX = nextPoint.x - currentPoint.x;
                        currentPoint.tangentY = nextPoint.y - currentPoint.y;
                    } else if (i == points.size() - 1) {
                        final Point prevPoint = points.get(i - 1);
                        currentPoint.tangentX = currentPoint.x - prevPoint.x;
                        currentPoint.tangentY = currentPoint.y - prevPoint.y;
                    } else {
                        final Point nextPoint = points.get(i + 1);
                        final Point prevPoint = points.get(i - 1);
                        currentPoint.tangentX = nextPoint.x - prevPoint.x;
                        currentPoint.tangentY = nextPoint.y - prevPoint.y;
                    }
                    currentPoint.tangentX /= lambda;
                    currentPoint.tangentY /= lambda;
                }




                // Lines join only the points up to highlightIndex. For example, with five points
                // and highlightIndex 2, the path runs through points 0, 1 and 2.
                for (int i = 0; i < points.size(); i++) {
                    final Point currentPoint = points.get(i);
                    if (i == 0) {
                        curvePath.moveTo(currentPoint.x,currentPoint.y);
                    } else {
                        final Point prevPoint = points.get(i - 1);

                        if(i < highlightIndex + 1) {
                            curvePath.lineTo(currentPoint.x, currentPoint.y);
                        }
                    }
                }

                // Clamped only from above. The path then drops to the baseline under that point
                // and returns to the origin, closing the area under the drawn line.
                if(highlightIndex >= points.size()) highlightIndex = points.size() - 1;
                Point lastPoint = points.get(highlightIndex);
                curvePath.lineTo(lastPoint.x, 0);
                curvePath.lineTo(0, 0);
            }

        }
    }

    /**
     * Plots running totals, so non-negative input gives a non-decreasing curve. highlightIndex
     * keeps its current value, which is 0 unless setDoubleData changed it.
     */
    public void setDataValue(float[] values) {

        this.sourceValues = new Float[values.length];
        this.displayValues = new Float[values.length];
        //30 70 90 10
        //30 100 190 200

        float temp = 0;
        for(int idx =0;idx < values.length;idx++){
            temp += values[idx];
            sourceValues[idx] = temp;
        }

        // The copy comes first because computeRange and the point mapping read displayValues, and
        // the path needs the new range.
        this.copyToDisplay();

        this.computeRange();
        this.computePoints();
        this.buildCurvePath();
    }


    /**
     * An empty array throws at value[0].
     */
    public void setDoubleData(double[] value, int todayIndex, int list_size) {
        this.sourceValues = new Float[value.length];
        this.displayValues = new Float[value.length];
        highlightIndex = todayIndex;
        sourceValues[0] = (float)value[0];
        for(int idx =1;idx < value.length;idx++) {
            sourceValues[idx] = (float) value[idx];
            // When list_size > 0, entries past index list_size are zeroed. For example, list_size
            // 3 on seven values zeroes indices 4 to 6, and index 0 is never zeroed.
            if(list_size > 0 && list_size < idx ) sourceValues[idx] = 0f;
        }

        this.copyToDisplay();
        this.computeRange();
        this.computePoints();
        this.buildCurvePath();
    }

    private void computeRange() {

        // The scanned minValue is replaced by 0 below, so the axis always starts at zero.
        minValue = Float.MAX_VALUE;
        maxValue = 0f;

        for (int i = 0; i < displayValues.length; i++) {
            if (displayValues[i] < minValue)
                minValue = displayValues[i];
            if (displayValues[i] > maxValue)
                maxValue = displayValues[i];
        }

        // Adds 20 percent headroom with a floor of 50. A peak of 1000 gives 1200, and a peak of 30
        // gives 50.
        maxValue = (float) (maxValue  * 1.2);
        if (maxValue < 50) maxValue = 50;

        minValue = 0;
    }



    private void copyToDisplay() {
        // Both arrays are created with the same length by the setters, and Float values are
        // immutable, so sharing the references is enough.
        for (int i = 0; i < sourceValues.length; i++) {
            displayValues[i] = sourceValues[i];
        }
    }

    /**
     * A setter must have run first, since computeRange reads displayValues. The range is computed
     * before the copy, from displayValues as the last setter left them, which already match
     * sourceValues.
     */
    public void startAnimation() {

        // Returns without change while locked is true.
        if (locked)
            return;

        setDrawingCacheEnabled(false);
        animating = true;
        this.computeRange();
        this.copyToDisplay();
        this.invalidate();

    }
}
