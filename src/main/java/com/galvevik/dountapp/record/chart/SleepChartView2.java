package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class SleepChartView2 extends View {
    /**
     * Member fields
     */
    private Paint linePaint = new Paint(); // Paint for the bars
    private Paint areaPaint = new Paint(); // Paint for the bar backgrounds
    private Paint outlinePaint = new Paint();
    private Paint dotPaint = new Paint();
    private Paint pointPaint = new Paint();
    private Paint hintPaint = new Paint();
    private Paint gridPaint = new Paint();
    private Paint xLabelPaint = new Paint(); // Paint for X labels
    private Paint yLabelPaint = new Paint(); // Paint for Y labels


    private Path path = new Path();

    /**
     * Replaced by computeRange whenever setData runs.
     */
    private float maxValue = 8800; // Max range of the chart (ex 100 if the points range from 0-100)
    private float minValue = 0;

    private int chartHeight; // height of the chart
    private int verticalMargin = 20;

    private boolean animating = false;

    private int originX = 0;
    private int leftPadding = 120;
    private int rightPadding = 20;
    private int bottomPadding = 70;
    private int topMargin = 40;

    /**
     * Vertical offset of the x labels
     */
    private int labelOffset = 40;

    /**
     * Offset added to the top of each bar
     */
    private int barOffset=40;

    /**
     * The total view width
     */
    private int totalWidth;

    /**
     * The total height
     */
    private int totalHeight;

    /**
     * The bar point offset
     */
    private int pointOffset;

    /**
     * Chart layout width
     */
    private int chartWidth;

    private int columnWidth = 0; // The width for each day

    private ArrayList<ChartPoint> points = new ArrayList<ChartPoint>();

    private int strokeWidth = 8;

    private boolean enabled = false;

    private int textSize = 25;
    private DisplayMetrics metrics;
    private int yLabelOffset;

    /**
     * Rectangle reused for drawing the bars
     */
    private RectF barRect=new RectF();
    /**
     * The newValues are passed in via setData
     */
    private Float[] newValues = {6000f, 4500f, 2200f, 2580f, 3200f, 4000f, 0f};

    /**
     * The values currently drawn, copied from newValues
     */
    private Float[] displayValues = {6000f, 4500f, 2200f, 2580f, 3200f, 4000f,0f};

    private String[] labels = {"10/17", "18", "19", "20", "21", "22", "23"};

    /**
     * Chart point
     */
    class ChartPoint {
        float controlDx;
        float controlDy;
        float x;
        float y;

        private ChartPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return ", " + y;
        }
    }

    public SleepChartView2(Context context) {
        super(context);
        metrics = context.getResources().getDisplayMetrics();
        textSize = (int)(14.0f * metrics.density + 0.5f);
        labelOffset = (int)(20.0f * metrics.density);
        leftPadding = (int)(60.0f*metrics.density);
        rightPadding = (int)(7.0f*metrics.density);
        topMargin = (int)(20.0f * metrics.density);
        bottomPadding = (int)(33.0f * metrics.density);
        chartHeight = context.getResources().getDimensionPixelSize(R.dimen.m_chart_detail_background_height);
        chartWidth = context.getResources().getDimensionPixelSize(R.dimen.m_chart_detail_background_width);
        // widen the chart by 20dp
        chartWidth += (20 * metrics.density);
        // Integer division: seven equal columns, any remainder is dropped.
        columnWidth = chartWidth / 7;
        // Half a column; bars, dots and x labels are centred at point.x + pointOffset.
        pointOffset=(int)(columnWidth*0.5f);
        // the right padding is half a column
        rightPadding=(int)(columnWidth*0.5f);
        totalHeight = chartHeight + bottomPadding + topMargin + labelOffset;
        totalWidth = chartWidth + leftPadding + rightPadding;

        // Paint for the bars
        linePaint.setAntiAlias(true); // Turn on anti-aliasing
        linePaint.setColor(Color.argb(0xFF, 156, 169, 197)); // Set the color
        linePaint.setStrokeWidth(strokeWidth); // Set the width
        linePaint.setAlpha(0xFF); // Set the opacity

        // Paint for the bar backgrounds
        areaPaint.setAntiAlias(true);
        // Set the color
        areaPaint.setColor(Color.argb(0xFF, 236, 239, 244));
        areaPaint.setAlpha(0x64);// Set the opacity

        // Define label paints and margin
        yLabelOffset = (int)(15.0f * metrics.density);
        xLabelPaint.setColor(Color.argb(0xFF, 80, 80, 80));
        xLabelPaint.setTextSize(textSize);
        xLabelPaint.setAntiAlias(true);

        yLabelPaint.setColor(Color.argb(0xFF, 80, 80, 80));
        yLabelPaint.setTextSize(textSize);
        yLabelPaint.setAntiAlias(true);

        // Outline paint
        outlinePaint.setAntiAlias(true);
        outlinePaint.setColor(Color.argb(0xFF, 154,170,200));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3);

        // Dot paint
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.argb(0xFF, 154,170,200));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStrokeWidth(2);

        pointPaint.setAntiAlias(true);
        pointPaint.setColor(Color.WHITE);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setStrokeWidth(2);

        hintPaint.setColor(Color.argb(0xFF, 133, 153, 189));
        hintPaint.setTextSize((float) (15 * metrics.density + 0.5f));
        hintPaint.setAntiAlias(true);

        originX = leftPadding;

        buildPath();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(totalWidth, totalHeight);
    }

    /**
     * Draws the bar backgrounds, the grid, the bars and the labels
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Origin moves to the chart's bottom-left corner, so everything below draws with y
        // negative going up.
        canvas.translate(originX, chartHeight + bottomPadding);

        //Draw  the background for bar
        for(int i=0;i<7;i++){
                // Full-height background spans pointOffset/2 to 3*pointOffset/2 past point.x.
                // Example: columnWidth 100 gives pointOffset 50 and a bar from x+25 to x+75,
                // centred on the dot at x+50.
                barRect.set((float)(pointOffset/2.0f)+points.get(i).x, -chartHeight,
                        ((pointOffset*3)/2.0f+points.get(i).x), 0);
            canvas.drawRoundRect(barRect,0,0,areaPaint);
        }
        drawGrid(canvas);
        //draw the bars
        for (int i=0;i<7;i++){
            // barOffset lowers the top 40px below the point's y, which already sits verticalMargin
            // above the value height, so the net top is 20px below the value's height.
            barRect.set((float)(pointOffset/2.0f)+points.get(i).x,barOffset+points.get(i).y,
                    ((pointOffset*3)/2.0f+points.get(i).x),0);
            canvas.drawRoundRect(barRect,0,0,linePaint);
        }

        // Draw x labels and points
        drawXLabelsAndDots(canvas);

        drawYLabels(canvas);

        if (animating) {
            copyNewValues();
            invalidate();

        }
    }

    /**
     * Draws the y labels
     */
    private void drawYLabels(Canvas canvas) {
        yLabelPaint.setColor(Color.BLACK);
        yLabelPaint.setTextSize(textSize);
        String[] labels = {"", "30", "60", "1h30", "2h"};
        String[] measureTag={"Sleep","Sleep"};
        // Four equal steps of the current maximum, truncated. Example: maxValue 7200 gives labels
        // 1800, 3600, 5400, 7200; labels[0] stays empty.
        int parts=(int)(maxValue/4.0f);
        for(int i = 1 ;i < 5 ; i++){
            labels[i]= parts*i+"";

        }
        // Same spacing as the grid lines, so label i sits on grid line i.
        int labelGap = chartHeight / (labels.length - 1);
        //draw the vertical measure unit
        yLabelPaint.setTextAlign(Paint.Align.RIGHT);

        //draw the label
        canvas.drawText("(" + measureTag[0] + ")", -yLabelOffset, -10, yLabelPaint);
        for (int i = 0; i < labels.length; i++) {
            if (i == 0) {
                //draw text under the base line

                canvas.drawText(labels[i], -yLabelOffset, -labelGap * i - 10, yLabelPaint);
            } else {
                canvas.drawText(labels[i], -yLabelOffset, -labelGap * i, yLabelPaint);
            }
        }
    }

    /**
     * Draws the x labels and points on the base line
     */
    private void drawXLabelsAndDots(Canvas canvas) {
        float yLabelSize = 0;

        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                //draw the label at the offset of the point.
                xLabelPaint.setTextSize(textSize);
                float text=xLabelPaint.measureText(labels[i]);
                // Centres each label under its column's dot; labels.length may differ from the
                // number of points.
                canvas.drawText(labels[i], (i * columnWidth - text/ 2.0f)+pointOffset
                        , yLabelSize+labelOffset, xLabelPaint);
            }
        }
        //draw the bottom point
        gridPaint.setShader(null);
        gridPaint.setColor(Color.BLACK);
        for (int i = 0; i < points.size(); i++) {
            canvas.drawCircle(points.get(i).x+pointOffset, 0f, 4*metrics.density, gridPaint);
        }
    }

    private void drawGrid(Canvas canvas) {
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStrokeWidth(1 * metrics.density);
        // Integer division; the top line sits at 4 * xLineGap, up to 3px below chartHeight.
        int xLineGap = chartHeight / 4; // Five lines / 4 rows
        //draw the horizontal lines
        gridPaint.setColor(Color.argb(0xFF, 204, 204, 204));
        for (int i = 0; i < 5; i++) {
            canvas.drawLine(0, -xLineGap * i, chartWidth, -xLineGap * i, gridPaint);
        }

        //Draw vertical line
        canvas.drawLine(0, 0, 0, -xLineGap * 4, gridPaint);
        canvas.drawLine(chartWidth, 0, chartWidth, -xLineGap * 4, gridPaint);
    }

    /**
     * Create all the points to pass to the SVG Path
     */
    private void buildPath() {
        points.clear();
        path = new Path();
        if (points != null) {
            // Get the height for each point, and add to points ArrayList
            int chartHeight = this.chartHeight;
            // After setData this is zero only when every value is 0; all points then go on the
            // baseline instead of dividing by zero.
            float valueRange = maxValue - minValue;
            for (int i = 0; i < displayValues.length; i++) {

                // Get the value
                float v = displayValues[i];
                // If the valueRange is 0, that means that all the values are zero
                if (valueRange == 0) {
                    //start from the horizontal of(0,0)
                    points.add(new ChartPoint(i * columnWidth, 0));
                } else {
                    // y is negative upward and lifted by verticalMargin. Example: minValue 0,
                    // maxValue 7200, v 3600, chartHeight 400 gives -20 - 0.5 * 400 = -220.
                    points.add(new ChartPoint(i * columnWidth, -verticalMargin+-((v - minValue) / valueRange)
                            * chartHeight));
                }
            }

            if (points.size() > 1) {
                // Create all the control points first
                for (int i = 0; i < points.size(); i++) {
                    ChartPoint point = points.get(i);

                    // Get the control points, which will be used to form a bezier curve
                    if (i == 0) { // First point
                        ChartPoint next = points.get(i + 1);
                        // Control offsets are a sixth of the neighbouring span, Catmull-Rom style;
                        // the end points use their one adjacent segment.
                        point.controlDx = ((next.x - point.x) / 6);
                        point.controlDy = ((next.y - point.y) / 6);
                    } else if (i == points.size() - 1) {// Last point
                        ChartPoint prev = points.get(i - 1);
                        point.controlDx = ((point.x - prev.x) / 6);
                        point.controlDy = ((point.y - prev.y) / 6);
                    } else {
                        ChartPoint next = points.get(i + 1);
                        ChartPoint prev = points.get(i - 1);
                        point.controlDx = ((next.x - prev.x) / 6);
                        point.controlDy = ((next.y - prev.y) / 6);
                    }
                }

            // Build the path from the points and their control points
            for (int i = 0; i < points.size(); i++) {
                ChartPoint point = points.get(i);

                if (i == 0) { // If this is the beginning, just move to the beginning point
                    path.moveTo(point.x, point.y);
                } else {
                    ChartPoint prev = points.get(i - 1);
                    // Each segment leaves prev plus its offset and arrives at point minus its
                    // offset, keeping the tangent continuous at shared points.
                    path.cubicTo(prev.x + prev.controlDx, prev.y + prev.controlDy, point.x
                            - point.controlDx, point.y - point.controlDy, point.x, point.y);
                }
            }
            }
        }
    }

    /**
     * Call from the calling class to set the values and their labels
     */
    public void setData(float[] f, String[] l) {
        // l should be as long as f: a shorter one throws, and a longer one leaves null labels past
        // f.length.
        this.newValues = new Float[f.length];
        this.labels = new String[l.length];

        for (int i = 0; i < f.length; i++) {
            this.newValues[i] = f[i];
            this.labels[i] = l[i];
        }

        // Must run first: computeRange and buildPath read displayValues, not newValues.
        copyNewValues();
        computeRange();
        buildPath();
        invalidate();
    }

    private void computeRange() {
        float min = Float.MAX_VALUE;
        // max starts at 0, so all-negative data gives maxValue 0. Example: values 0 to 6000 give
        // minValue 0 and maxValue 7200, so the largest value reaches 6000/7200 of the height.
        float max = 0;
        for (int i = 0; i < displayValues.length; i++) {
            if (displayValues[i] < min) {
                min = displayValues[i];
            }
            if (displayValues[i] > max) {
                max = displayValues[i];
            }
        }
        minValue = Math.min(min, 0);
        maxValue = (float) (max * 1.2);
    }

    /**
     * Copies the new values into the displayed values
     */
    private void copyNewValues() {
        // Copies exactly seven values: newValues needs at least seven, and extras are ignored.
        for (int i = 0; i < 7; i++) {
            this.displayValues[i] = newValues[i];
        }
    }
}
