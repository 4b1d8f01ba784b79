/*
 * Draws seven horizontal bars, one per day, each as long as its share of the range, with day
 * labels on the left, each value at the right of its row, and a header of month name and average.
 * setData copies the values, takes the month from the first label and averages the positive
 * values. It then refreshes the plotted copy, the range and the bar geometry, in that order.
 * computePoints turns each value into a bar length and a row height. onDraw puts the origin at the
 * bottom-left of the plot and draws the grid, the nine-patch bars, the values and the labels.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class SleepFlipChart extends View
{
    private Paint gridPaint, labelPaint, valuePaint, axisPaint;
    private String[] labels;
    private DisplayMetrics metrics;
    private RectF barRect;
    private Rect clipRect;
    private float maxValue = 500, minValue = 0;
    /**
     * barWidth is the bar's vertical thickness; computePoints subtracts barGap from the longest
     * possible bar length.
     */
    private int barWidth, barGap = 20;
    private NinePatchDrawable barDrawable;
    private boolean animating = false;
    /**
     * onDraw prints displayValues. chartValues is the seven-entry constructor array, never
     * reallocated, which copyValues fills and the geometry is computed from.
     */
    private Float chartValues[], displayValues[];
    private int originX = 0, leftPadding = 80, chartWidth, detailHeight, labelSpacing = 20, topMargin = 60, lowerMargin = 20, upperMargin = 20, stepHeight = 0;
    /**
     * One entry per chartValues value, rebuilt by computePoints.
     */
    private ArrayList<FlipPoint> points = new ArrayList<FlipPoint>();
    private boolean ready = false;
    private int totalHeight, totalWidth, textSize = 25;
    private Context context;
    private String totalText = "Total Flip times:87";
    private String monthText = "OCT";
    private int barLeft = 20, labelOffset = 10;
    private String[] monthNames;
    private int labelWidth = 100;

    public SleepFlipChart(Context context)
    {
        super(context);
        this.context = context;

        monthNames = context.getResources().getStringArray(R.array.fragment_activity_array_month);

        displayValues = new Float[]{
                (float) 150, (float) 250, (float) 110, (float) 150, (float) 80,
                (float) 60, (float) 0};
        chartValues = new Float[]{
                (float) 150, (float) 250, (float) 110, (float) 150, (float) 80,
                (float) 60, (float) 0};
        labels = new String[]{"17", "18", "19", "20", "21", "22", "23"};
        detailHeight = context.getResources().getDimensionPixelSize(
                R.dimen.m_chart_detail_background_height_1);
        chartWidth = context.getResources().getDimensionPixelSize(
                R.dimen.m_chart_sleep_flip_width);
        metrics = context.getResources().getDisplayMetrics();
        textSize = (int) (14 * metrics.density + 0.5f);
        topMargin = (int) (33 * metrics.density);
        labelOffset = (int) (8 * metrics.density);
        upperMargin = (int) (20 * metrics.density);
        leftPadding = (int) (40 * metrics.density);
        labelSpacing = (int) (7 * metrics.density);
        lowerMargin = (int) (20 * metrics.density);
        barLeft = (int) (10 * metrics.density);

        gridPaint = new Paint();
        labelPaint = new Paint();
        valuePaint = new Paint();
        axisPaint = new Paint();
        axisPaint.setColor(Color.argb(0xff, 0x50, 0x50, 0x50));
        axisPaint.setTextSize(textSize);
        axisPaint.setAntiAlias(true);

        barRect = new RectF();
        clipRect = new Rect();

        // Seven rows share the plot height, and each bar is 60% of a row thick: a height of 420
        // gives rows of 60 and bars of 36.
        stepHeight = detailHeight / 7;
        barWidth = (int) (stepHeight * .6f);
        // Replaces the density-based value set above; totalWidth uses this row-based spacing.
        labelSpacing = (int) (stepHeight * .5f);
        totalHeight = detailHeight + topMargin + lowerMargin + upperMargin;
        totalWidth = chartWidth + leftPadding + labelSpacing;

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setColor(Color.argb(0xff, 0x02, 0xa4, 0xe5));
        barPaint.setAlpha(0xff);
        labelPaint.setColor(Color.argb(0xff, 0x02, 0xa4, 0xe5));
        labelPaint.setTextSize(15 * metrics.density + 0.5f);
        labelPaint.setAntiAlias(true);
        valuePaint.setColor(Color.argb(0xff, 0x02, 0xa4, 0xe5));
        valuePaint.setTextSize(18 * metrics.density + 0.5f);
        valuePaint.setFakeBoldText(true);
        valuePaint.setTextAlign(Align.RIGHT);
        valuePaint.setAntiAlias(true);

        originX = leftPadding;

        // Space at the right reserved for the value text: the width of six zeros in the header
        // paint.
        labelWidth = (int) labelPaint.measureText("000000");

        // Nine-patch image stretched to each bar's bounds in onDraw.
        barDrawable = (NinePatchDrawable) getResources()
                .getDrawable(R.drawable.asus_app_healthcare_tossing);

        computePoints();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The origin moves to the left end of the plot's bottom edge, and rows are drawn at
        // negative y.
        canvas.translate(originX, detailHeight + topMargin);

        drawGrid(canvas);

        for (int i = 0; i < 7; i++)
        {
            // Bar i spans barWidth upward from -barTop. The left edge is barLeft but the right
            // edge is the length measured from the axis, so the visible length is barRight -
            // barLeft.
            barRect.set(barLeft, -points.get(i).barTop - barWidth,
                    points.get(i).barRight, -points.get(i).barTop);
            // Any positive value is drawn at least 17dp past barLeft; zero-length bars keep their
            // computed edge.
            if (barRect.right < barLeft + 17 * metrics.density
                    && points.get(i).barRight > 0)
            {
                barRect.right = barLeft + 17 * metrics.density;
            }
            clipRect.set((int) barRect.left, (int) barRect.top,
                    (int) barRect.right, (int) barRect.bottom);
            barDrawable.setBounds(clipRect);
            barDrawable.draw(canvas);

            float lengthTemp = valuePaint.measureText("0");
            // The value is rounded to a whole number and right-aligned one digit-width inside the
            // right border, with its baseline 5 px above the bar's lower edge.
            canvas.drawText(String.format("%.0f", displayValues[i]),
                    chartWidth - lengthTemp, -points.get(i).barTop - 5,
                    valuePaint);
        }

        drawLabels(canvas);

        if (animating)
        {
            copyValues();
            invalidate();
        }
    }

    /**
     * Both header texts use the right-aligned header paint, so the month name ends a fifth of a
     * "00" width right of the axis and the total ends at the right border. Both sit labelOffset
     * above the top grid line.
     */
    private void drawLabels(Canvas canvas)
    {
        if (labels != null)
        {
            labelPaint.setTextAlign(Align.RIGHT);
            axisPaint.setTextAlign(Align.CENTER);
            axisPaint.setTextSize(textSize);

            float zeroLen = axisPaint.measureText("00");
            canvas.drawText(totalText, chartWidth, -detailHeight - labelOffset,
                    labelPaint);

            canvas.drawText(monthText, zeroLen / 5, -detailHeight
                    - labelOffset, labelPaint);

            for (int i = 0; i < labels.length; i++)
            {
                // Rows count from the bottom, so row i takes label length-1-i. With seven labels,
                // labels[0] lands beside the top bar, where computePoints puts value 0. Each label
                // is centred 23dp left of the axis, near its bar's middle.
                canvas.drawText(labels[labels.length - 1 - i], -(23 * metrics.density), -stepHeight * i
                        - barWidth / 2.0f + 4 * metrics.density, axisPaint);
            }
        }
    }

    private Paint barPaint;

    /**
     * Draws a grey frame with vertical lines at the axis and at chartWidth, a bottom line
     * barWidth·0.75 below the baseline and a top line at -detailHeight. The horizontal lines start
     * 200 px left of the axis. Black dots on the axis mark the middle of each row's bar.
     */
    private void drawGrid(Canvas canvas)
    {

        gridPaint.setAntiAlias(true);
        // draw grid
        gridPaint.setColor(0xFF000000);
        gridPaint.setStrokeWidth(1 * metrics.density);
        // This local shadows the field; five of them make the plot height, and it is used only for
        // the vertical lines' extent.
        final int stepHeight = detailHeight / 5;
        gridPaint.setColor(Color.argb(0xff, 0xcc, 0xcc, 0xcc));
        canvas.drawLine(0, barWidth * .75f, 0, -stepHeight * 5, gridPaint);
        canvas.drawLine(chartWidth, barWidth * .75f, chartWidth, -stepHeight * 5, gridPaint);

        canvas.drawLine(-200, barWidth * .75f, chartWidth, barWidth * .75f, gridPaint);
        canvas.drawLine(-200, -detailHeight, chartWidth, -detailHeight, gridPaint);

        gridPaint.setShader(null);
        gridPaint.setColor(0xFF000000);
        for (int i = 0; i < points.size(); i++)
        {
            canvas.drawCircle(0, -this.stepHeight * i - barWidth / 2.0f,
                    4 * metrics.density, gridPaint);
        }
    }

    /**
     * Bar length is the value's share of the range times barMaxWidth, which leaves out barGap and
     * the value-text width. With the minimum at 0 and the maximum at 1.2 times the largest value,
     * the longest bar reaches about 83% of barMaxWidth; with the defaults (maximum 250, range
     * 300), a value of 150 gets half. The row height stepHeight·(6 - i) puts index 0 at the top.
     */
    private void computePoints()
    {
        points.clear();

        if (points != null)
        {

            final int barMaxWidth = chartWidth - barGap - labelWidth;
            float valueScaling = maxValue - minValue;
            for (int i = 0; i < chartValues.length; i++)
            {
                // When every value is zero the range is zero, so each bar gets zero length instead
                // of dividing by zero.
                if (valueScaling == 0)
                {
                    points.add(new FlipPoint(0, stepHeight * (6 - i)));

                }
                else
                {
                    points.add(new FlipPoint(barMaxWidth
                            * ((chartValues[i] - minValue) / valueScaling),
                            stepHeight * (6 - i)));
                }
            }
        }
    }

    /**
     * Expects labels[0] as "month/day" with a 1-based month. The caller's labels[0] is overwritten
     * with the day part, and monthAndDay[1] throws if there is no slash.
     */
    public void setData(float[] chartValues, String[] labels, int recordType)
    {
        displayValues = new Float[chartValues.length];
        this.labels = new String[labels.length];
        // the first label is "month/day"; the month selects the header text
        String[] monthAndDay = labels[0].split("/");
        labels[0] = monthAndDay[1];

        // max accumulates the sum, cast to int at each step, and midCount counts the positive
        // values. Zero days are left out of the average: 150, 250, 110, 150, 80, 60 and 0 sum to
        // 800 over six days, giving 133 by integer division.
        int max = 0, midCount = 0;
        for (int i = 0; i < chartValues.length; i++)
        {
            if (chartValues[i] > 0)
            {
                midCount++;
            }
            displayValues[i] = chartValues[i];
            this.labels[i] = labels[i];
            max += displayValues[i];
        }

        int average = 0;
        // When every value is zero, this check avoids dividing by zero and the average stays 0.
        if (max != 0 && midCount != 0)
        {
            average = max / midCount;
        }

        totalText = context.getResources().getString(R.string.chart_flip_time) + ":" + average;

        int month = Integer.valueOf(monthAndDay[0]);
        // Month 10 selects monthNames[9]; a month outside 1 to the array's length throws.
        monthText = monthNames[month - 1];

        // copyValues must run before computeRange and computePoints, which both read chartValues.
        copyValues();
        computeRange();
        computePoints();
        invalidate();
    }

    /**
     * The minimum is fixed at 0 so bars grow from the axis, and the maximum gets 20% headroom.
     */
    private void computeRange()
    {
        minValue = Float.MAX_VALUE;
        maxValue = 0;
        for (int i = 0; i < chartValues.length; i++)
        {
            if (chartValues[i] < minValue)
            {
                minValue = chartValues[i];
            }

            if (chartValues[i] > maxValue)
            {
                maxValue = chartValues[i];
            }
        }

        maxValue *= 1.2;
        minValue = 0;
    }

    /**
     * barRight is the bar's length from the axis, and barTop is the height of the bar's lower edge
     * above the baseline, negated when drawn.
     */
    class FlipPoint
    {
        float barRight, barTop;

        private FlipPoint(float x, float y)
        {
            barRight = x;
            barTop = y;

        }

        @Override
        public String toString()
        {
            String coordinates = ", " + barTop;
            return coordinates;
        }
    }

    /**
     * Copies exactly seven entries, matching the fixed chartValues length and onDraw's loop, so
     * displayValues must hold at least seven.
     */
    private void copyValues()
    {
        for (int i = 0; i < 7; i++)
        {
            chartValues[i] = displayValues[i];
        }
    }
}
