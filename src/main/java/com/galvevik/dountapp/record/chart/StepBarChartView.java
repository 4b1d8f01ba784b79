/*
 * Draws a fixed-size horizontal bar chart of seven values, one row per value, with the first value
 * in the top row. setData stores the values, builds a summary with the average and a month title
 * from the first label, then runs copyValues, computeRange and buildBars in that order to turn
 * values into bar lengths and row positions. onDraw shifts the canvas so the origin is the left
 * end of the bottom row, then draws the grid, a stretched nine-patch per bar with its value text,
 * and the labels. Only buildBars fills points, so setData has to run before the first draw.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class StepBarChartView extends View {
    private Paint barPaint = new Paint();
    private Paint unitPaint = new Paint();
    private Paint valueTextPaint = new Paint();
    private Paint gridPaint = new Paint();
    private Paint labelPaint = new Paint();


    /**
     * Scale top; computeRange replaces it with the data maximum times 1.2.
     */
    private float maxValue = 15000;//data max, min
    private float minValue = 0;//so we can scale it
    /**
     * Raw pixels, not scaled by density; buildBars subtracts it together with valueWidth from the
     * usable bar length.
     */
    private int padding = 20;//space kept free on the right of the bars
    private boolean animating = false;//animation flag
    private int originX = 0;


    private int leftPadding = 80;//pixel padding on the left
    private int rightPadding = 20;
    private int bottomMargin = 50;
    private int topPadding = 20;
    private int topMargin = 20;
    /**
     * Height of one of the seven rows, set to chartHeight / 7 in the constructor.
     */
    private int rowHeight = 0;
    private ArrayList<BarPoint> points = new ArrayList<>();
    private boolean dataSet = false;
    private int textSize = 25;
    private String[] months;
    private String summaryText = "6 use, 23.3 steps";
    private String titleText = "";
    private int barWidth;
    /**
     * Bars start this far right of the axis rather than at x 0.
     */
    private int barLeft = 20;

    private int titleGap = 10;

    private DisplayMetrics metrics;
    private RectF barRect = new RectF();
    private int chartHeight;
    private int chartWidth;
    /**
     * Width of six digits in unitPaint; buildBars keeps this much of the plot free for the value
     * text.
     */
    private int valueWidth = 100;
    private Rect drawRect = new Rect();


    private String[] labels;
    /**
     * What buildBars scales; copyValues refreshes it from targetValues.
     */
    private Float[] values;
    /**
     * Values setData writes; onDraw prints these beside each bar.
     */
    private Float[] targetValues;
    private NinePatchDrawable barDrawable;
    private Context context;
    private int viewHeight;//view height, width
    private int viewWidth;

    public StepBarChartView(Context context) {
        super(context);

        this.context = context;
        months = context.getResources().getStringArray(R.array.fragment_activity_array_month);

        targetValues = new Float[]{6000f, 4500f, 12200f, 8800f, 3200f, 4000f, 0f};
        values = new Float[]{6000f, 4500f, 2200f, 8800f, 3200f, 4000f, 2800f};
        labels = new String[]{"17", "18", "19", "20", "21", "22", "23"};

        metrics = context.getResources().getDisplayMetrics();
        textSize = (int) (14 * metrics.density + 0.5f);
        bottomMargin = (int) (33 * metrics.density);
        titleGap = (int) (8 * metrics.density);
        topMargin = (int) (20 * metrics.density);

        leftPadding = (int) (40 * metrics.density);
        rightPadding = (int) (7 * metrics.density);
        topPadding = (int) (10 * metrics.density);

        barLeft = (int) (10 * metrics.density);

        labelPaint.setColor(Color.argb(255, 80, 80, 80));
        labelPaint.setTextSize(textSize);
        labelPaint.setAntiAlias(true);

        chartHeight = context.getResources().getDimensionPixelSize(R.dimen.m_chart_detail_background_height_1);
        chartWidth = context.getResources().getDimensionPixelSize(R.dimen.m_chart_sleep_flip_width);

        // Bars fill 60% of a row, leaving a gap between rows. rightPadding is recomputed from the
        // row height, replacing the dp value set above.
        rowHeight = chartHeight / 7;
        barWidth = (int) (rowHeight * 0.6f);
        rightPadding = (int) (rowHeight * 0.5f);

        viewHeight = chartHeight + bottomMargin + topPadding + topMargin;
        viewWidth = chartWidth + leftPadding + rightPadding;

        barPaint.setAntiAlias(true);
        barPaint.setColor(0xFF2A98A8);
        barPaint.setAlpha(255);

        unitPaint.setColor(0xFF2A98A8);
        unitPaint.setTextSize(15 * metrics.density + 0.5f);
        unitPaint.setAntiAlias(true);

        valueTextPaint.setColor(0xFF2A98A8);
        valueTextPaint.setTextSize(18 * metrics.density + 0.5f);
        valueTextPaint.setFakeBoldText(true);
        valueTextPaint.setTextAlign(Paint.Align.RIGHT);
        valueTextPaint.setAntiAlias(true);
        valueWidth = (int) unitPaint.measureText("000000");

        originX = leftPadding;

        // The cast needs the drawable resource to be a nine-patch, so the bar image stretches to
        // any length.
        barDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.asus_app_healthcare_steps);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports the constructor's fixed size regardless of the parent's constraints.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.translate(originX, chartHeight + bottomMargin);

        drawGrid(canvas);

        for (int i = 0; i < 7; i++) {
            // The bar runs from barLeft to its scaled length and rises barWidth above its row's
            // baseline at -barY.
            barRect.set(barLeft, -points.get(i).barY - barWidth, points.get(i).barX, -points.get(i).barY);

            // A non-zero value shorter than 17dp is widened to that length so the nine-patch stays
            // visible; a zero value keeps its computed edge.
            if (barRect.right < (barLeft + (17 * metrics.density)) && points.get(i).barX > 0) {
                barRect.right = barLeft + (17 * metrics.density);
            }

            drawRect.set((int) barRect.left, (int) barRect.top, (int) barRect.right, (int) barRect.bottom);
            barDrawable.setBounds(drawRect);
            barDrawable.draw(canvas);

            float w = valueTextPaint.measureText("0");
            // Shows the unscaled value, right-aligned one digit width inside the right border,
            // with its baseline 5px above the bar's lower edge.
            canvas.drawText(String.format("%.0f", targetValues[i]), chartWidth - w, -points.get(i).barY - 5, valueTextPaint);
        }

        drawLabels(canvas);

        if (animating) {
            copyValues();
            invalidate();
        }
    }


    private void drawLabels(Canvas canvas) {
        if (labels != null) {
            unitPaint.setTextAlign(Paint.Align.RIGHT);
            labelPaint.setTextAlign(Paint.Align.CENTER);

            // Both header texts use the right-aligned unitPaint: the summary ends at the right
            // border and the title ends at half the width of "00", both titleGap above the plot
            // top.
            float w = labelPaint.measureText("00");
            canvas.drawText(summaryText, chartWidth, -chartHeight - titleGap, unitPaint);
            canvas.drawText(titleText, w / 2, -chartHeight - titleGap, unitPaint);

            for (int i = 0; i < labels.length; i++) {
                // Row i from the bottom gets entry length - 1 - i, matching buildBars, which puts
                // index 6 on the axis. The baseline is the bar centre moved down 8px so the text
                // appears centred on the bar.
                canvas.drawText(labels[labels.length - 1 - i], -(23 * metrics.density), -(float) (rowHeight * i) - barWidth / 2.0f + 8, labelPaint);
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStrokeWidth(1 * metrics.density);

        // offset * 5 is chartHeight rounded down to a multiple of five, so the border tops can end
        // a few pixels below the top line drawn at -chartHeight.
        int offset = chartHeight / 5;

        gridPaint.setColor(Color.argb(255, 204, 204, 204));
        // Borders and the bottom line reach barWidth * 0.75 below the axis, under the lowest bar;
        // the horizontal lines run left to -originX, the view's left edge.
        canvas.drawLine(0, barWidth * 0.75f, 0, -offset * 5, gridPaint);
        canvas.drawLine(chartWidth, barWidth * 0.75f, chartWidth, -offset * 5, gridPaint);

        canvas.drawLine(-originX, barWidth * 0.75f, chartWidth, barWidth * 0.75f, gridPaint);
        canvas.drawLine(-originX, -chartHeight, chartWidth, -chartHeight, gridPaint);

        //drawing dots on Y-axis
        gridPaint.setShader(null);
        gridPaint.setColor(Color.BLACK);
        for (int i = 0; i < points.size(); i++) {
            // Each dot marks the vertical centre of a row's bar.
            canvas.drawCircle(0, -rowHeight * i - barWidth / 2.0f, 4 * metrics.density, gridPaint);
        }
    }

    private void buildBars() {
        points.clear();

        if (points != null) {
            // Bars scale into the width left after padding and the value-text column, so the
            // longest bar ends before the printed numbers.
            int width = chartWidth - padding - valueWidth;
            float range = maxValue - minValue;

            for (int i = 0; i < values.length; i++) {
                if (range == 0) {
                    // Rows count down from the top: with rowHeight 50, index 0 gets 300 and index
                    // 6 sits on the axis. A zero range gives every bar length 0 and avoids
                    // dividing by zero.
                    points.add(new BarPoint(0, (6 - i) * rowHeight));
                } else {
                    // Example: width 500, maxValue 12000, value 6000 gives a 250px bar.
                    points.add(new BarPoint(((values[i] - minValue) / range) * width, (6 - i) * rowHeight));
                }
            }
        }
    }

    /**
     * Bar length along x and row height above the axis, both in translated canvas coordinates.
     */
    class BarPoint {
        float barX;
        float barY;

        private BarPoint(float x, float y) {
            barX = x;
            barY = y;
        }

        @Override
        public String toString() {
            // Prints only barY, after a leading comma.
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(", " + barY);

            return sb.toString();
        }
    }

    //set data entry
    public void setData(float[] data, String[] d_labels, int days, int validDays) {
        targetValues = new Float[data.length];
        labels = new String[d_labels.length];

        int sum = 0;
        int use = 0;
        // The first label must contain a slash. The part before it becomes the month, and the
        // caller's array is changed so only the day is shown: "10/17" gives month 10 and label 17.
        String[] date = d_labels[0].split("/");
        d_labels[0] = date[1];

        for (int i = 0; i < data.length; i++) {
            if (data[i] > 0) {
                use = use + 1;
            }
            // The compound assignment converts each running total back to int, dropping fractions
            // as it goes.
            sum += data[i];
            targetValues[i] = data[i];

            labels[i] = d_labels[i];
        }

        float f = sum;
        int average = 0;

        if (sum != 0 && validDays != 0) {
            // Integer division by the number of days with data; if either is zero the average
            // stays 0. Example: sum 21000 over 6 days gives 3500.
            average = (int) (sum / validDays);
        }

        summaryText = context.getResources().getString(R.string.exercise_calorie_chart_view_top_text2) + ":" + average;

        // The month number is 1-based, so 10 selects months[9]; a non-numeric part throws
        // NumberFormatException.
        int monthIndex = Integer.valueOf(date[0]);
        titleText = months[monthIndex - 1];

        // Order matters: computeRange and buildBars read values, which copyValues fills from the
        // new targetValues. copyValues reads seven entries, so data needs at least seven.
        copyValues();
        computeRange();
        buildBars();
        invalidate();
    }

    private void computeRange() {
        minValue = Float.MAX_VALUE;
        maxValue = 0;

        for (int i = 0; i < values.length; i++) {
            if (values[i] < minValue) {
                minValue = values[i];
            }
            if (values[i] > maxValue) {
                maxValue = values[i];
            }
        }
        // The reset below discards the minimum found, so bars always scale from zero. The 1.2
        // factor keeps the longest bar at 5/6 of the usable width.
        maxValue = (float) (maxValue * 1.2);
        minValue = 0;
    }

    private void copyValues() {
        // values keeps the constructor's length of seven, so any entries past the seventh are
        // ignored.
        for (int i = 0; i < 7; i++) {
            values[i] = targetValues[i];
        }
    }
}
