/*
 * Draws a fixed-size line chart of seven values. The constructor converts dp sizes to pixels,
 * derives the view size from two dimension resources and builds points from the sample arrays.
 * setData divides incoming data by 1000, then copyValues, computeRange and buildCurve run in that
 * order to turn values into points whose origin is the left end of the axis. onDraw shifts the
 * canvas to that origin, so height above the axis is negative y, and draws the grid, connecting
 * lines, ring markers and both label sets. values holds the latest input and displayValues the
 * copy the points come from.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class SmoothLineChartView extends View {
    //paints to draw
    private Paint linePaint = new Paint();
    private Paint ringPaint = new Paint();
    private Paint dotPaint = new Paint();
    private Paint centerPaint = new Paint();
    private Paint valuePaint = new Paint();
    private Paint gridPaint = new Paint();
    private Paint labelPaint = new Paint();
    private Paint axisTextPaint = new Paint();
    private Path linePath = new Path();

    /**
     * Top of the scale. The default suits the raw sample values; computeRange replaces it with the
     * data maximum times 1.2.
     */
    private float maxValue = 8800;//data max, min
    private float minValue = 0;//so we can scale it
    /**
     * Kept in raw pixels, not scaled by density; a value equal to minValue sits this far above the
     * axis.
     */
    private int yOffset = 20;//vertical offset of the curve above the axis
    private boolean animating = false;//animation flag
    private int originX = 0;
    private int leftMargin = 110;//pixel padding on the left
    private int rightMargin = 20;
    private int bottomMargin = 80;
    private int topPadding = 40;//pixel padding on the top
    private int labelOffset = 40;

    /**
     * Set to chartWidth / 6 so seven points run from x 0 to the right border; integer division can
     * leave the last point a few pixels short.
     */
    private int pointSpacing = 0;//dynamically calculated horizontal distance between points
    private ArrayList<CurvePoint> points = new ArrayList<>();
    private int pointRadius = 8;
    private int ringRadius = 12;

    private boolean dataLoaded = false;
    private int textSize = 25;

    private DisplayMetrics metrics;

    private int chartHeight;
    private int chartWidth;

    /**
     * Latest data; only these decide whether a point gets a filled dot in onDraw.
     */
    private Float[] values = {6000f, 4500f, 2200f, 2580f, 3200f, 4000f, 0f};
    /**
     * Values the points are built from, refreshed from values by copyValues; its fixed length of
     * seven sets the point count.
     */
    private Float[] displayValues = {6000f, 4500f, 2200f, 2580f, 3200f, 4000f, 0f};
    private String[] labels = {"10/17", "18", "19", "20", "21", "22", "23"};

    private int viewHeight;//view height, width
    private int viewWidth;

    public SmoothLineChartView(Context context) {
        super(context);
        metrics = context.getResources().getDisplayMetrics();

        // Adding 0.5 before the int cast rounds to the nearest pixel, while the margins below
        // truncate.
        textSize = (int) (14 * metrics.density + 0.5f);
        bottomMargin = (int) (33 * metrics.density);
        labelOffset = (int) (20 * metrics.density);

        leftMargin = (int) (55 * metrics.density);
        rightMargin = (int) (7 * metrics.density);
        topPadding = (int) (20 * metrics.density);
        pointRadius = (int) (4 * metrics.density);
        ringRadius = (int) (6 * metrics.density);

        labelPaint.setColor(Color.argb(255, 80, 80, 80));
        labelPaint.setTextSize(textSize);
        labelPaint.setAntiAlias(true);

        axisTextPaint.setColor(Color.argb(255, 80, 80, 80));
        axisTextPaint.setTextSize(textSize);
        axisTextPaint.setAntiAlias(true);

        valuePaint.setColor(Color.argb(255, 26, 136, 107));
        valuePaint.setTextSize(15 * metrics.density + 0.5f);
        valuePaint.setAntiAlias(true);

        chartHeight = context.getResources().getDimensionPixelSize(R.dimen.m_chart_detail_background_height);
        chartWidth = context.getResources().getDimensionPixelSize(R.dimen.m_chart_detail_background_width);

        // Widening happens before the spacing is derived, so the grid, the points and the view
        // width all use the wider plot.
        chartWidth += 20 * metrics.density;
        pointSpacing = chartWidth / 6;

        // onMeasure reports exactly this height and the width below.
        viewHeight = chartHeight + bottomMargin + topPadding + labelOffset;
        viewWidth = chartWidth + leftMargin + rightMargin;

        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(255, 26, 136, 107));
        linePaint.setStrokeWidth(pointRadius);
        linePaint.setAlpha(255);

        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.argb(255, 26, 136, 107));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.5f * metrics.density);

        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.argb(255, 26, 136, 107));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStrokeWidth(1 * metrics.density);

        centerPaint.setAntiAlias(true);
        centerPaint.setColor(Color.WHITE);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setStrokeWidth(1 * metrics.density);

        originX = leftMargin;

        // Building here gives onDraw seven points from the sample arrays even if setData is never
        // called.
        buildCurve();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's constraints and always reports the size computed in the
        // constructor.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Moves the origin to the left end of the axis; everything after uses negative y for
        // height above it.
        canvas.translate(originX, chartHeight + bottomMargin);

        drawGrid(canvas);

        // Each of the first six points gets a straight segment to the next plus its marker; the
        // seventh has no outgoing segment and gets its marker below. The white disc covers the
        // line ends inside the ring, and only positive values get the filled dot, so zero values
        // show an empty ring.
        for (int i = 0; i < 6; i++) {
            canvas.drawLine(points.get(i).pointX, points.get(i).pointY, points.get(i + 1).pointX, points.get(i + 1).pointY, linePaint);
            canvas.drawCircle(points.get(i).pointX, points.get(i).pointY, ringRadius, ringPaint);
            canvas.drawCircle(points.get(i).pointX, points.get(i).pointY, ringRadius - 2, centerPaint);
            if (values[i] > 0) {
                canvas.drawCircle(points.get(i).pointX, points.get(i).pointY, pointRadius, dotPaint);
            }
        }

        canvas.drawCircle(points.get(6).pointX, points.get(6).pointY, ringRadius, ringPaint);
        canvas.drawCircle(points.get(6).pointX, points.get(6).pointY, ringRadius - 2, centerPaint);
        if (values[6] > 0) {
            canvas.drawCircle(points.get(6).pointX, points.get(6).pointY, pointRadius, dotPaint);
        }
        drawXLabels(canvas);
        drawYLabels(canvas);

        // While the flag is set, each frame copies values into displayValues and schedules another
        // draw.
        if (animating) {
            copyValues();
            invalidate();
        }
    }


    private void drawYLabels(Canvas canvas) {
        // Only the first entry survives; the loop overwrites the others with multiples of maxValue
        // / 4. Example: maxValue 6 gives gap 1.5 and labels 1.5km, 3.0km, 4.5km, 6.0km.
        // String.format uses the default locale, so the decimal separator can vary.
        String[] strings = {"Rest", "2.2km", "4.4km", "6.6km", "8.8km"};

        float gap = maxValue / (strings.length - 1);//get gap
        for (int i = 1; i < strings.length; i++) {
            String str = String.format("%.1f", gap * i) + "km";
            strings[i] = str;
        }

        float w = axisTextPaint.measureText("00");
        axisTextPaint.setTextAlign(Paint.Align.RIGHT);
        // Rows use the same chartHeight / 4 spacing as the grid lines. Text is right-aligned to
        // end the width of "00" left of the axis, and the Rest label is lifted 10px to clear the
        // axis line.
        int offset = chartHeight / (strings.length - 1);
        for (int i = 0; i < strings.length; i++) {
            if (i == 0) {
                canvas.drawText(strings[i], -(int) w, -offset * i - 10, axisTextPaint);
            } else {
                canvas.drawText(strings[i], -(int) w, -offset * i, axisTextPaint);
            }


        }
    }


    private void drawXLabels(Canvas canvas) {
        if (labels != null) {
            labelPaint.setTextSize(textSize);

            for (int i = 0; i < labels.length; i++) {
                float w = labelPaint.measureText(labels[i]);

                // Centres each label under its point's x position, with its baseline labelOffset
                // below the axis.
                canvas.drawText(labels[i], i * pointSpacing - w / 2, 0 + labelOffset, labelPaint);
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1 * metrics.density);

        // Integer quarter height; the top line and the borders stop at 4 * offset, which can be up
        // to three pixels below chartHeight.
        int offset = chartHeight / 4;

        gridPaint.setColor(Color.argb(255, 204, 204, 204));

        //horizontal grid lines
        for (int i = 0; i < 5; i++) {
            canvas.drawLine(0, -offset * i, chartWidth, -offset * i, gridPaint);
        }

        //vertical border lines
        canvas.drawLine(0, 0, 0, -offset * 4, gridPaint);
        canvas.drawLine(chartWidth, 0, chartWidth, -offset * 4, gridPaint);

        //drawing dots on X-axis
        gridPaint.setShader(null);
        gridPaint.setColor(Color.BLACK);
        // One black dot on the axis under each point's x position.
        for (int i = 0; i < points.size(); i++) {
            canvas.drawCircle(points.get(i).pointX, 0, 4 * metrics.density, gridPaint);
        }
    }

    private void buildCurve() {
        // Clearing first keeps repeated calls from appending a second set of points.
        points.clear();
        linePath = new Path();
        if (points != null) {
            int height = chartHeight;
            float range = maxValue - minValue;

            for (int i = 0; i < displayValues.length; i++) {
                // With a zero range every point sits on the axis itself, without yOffset, and no
                // division happens.
                if (range == 0) {
                    points.add(new CurvePoint(pointSpacing * i, 0));
                } else {
                    float x = pointSpacing * i;
                    // Maps the value linearly onto the plot height, negated for the translated
                    // canvas. Example: chartHeight 400, range 0 to 6, value 3 gives -20 - 200 =
                    // -220.
                    float y = -yOffset + (-((displayValues[i] - minValue) / range) * height);

                    points.add(new CurvePoint(x, y));
                }
            }

            //build curve
            if (points.size() > 1) {
                for (int i = 0; i < points.size(); i++) {
                    CurvePoint point = points.get(i);

                    // Each point stores a tangent offset of one sixth of the vector from previous
                    // to next neighbour, or to its single neighbour at either end. This is the
                    // Catmull-Rom choice, so adjacent cubic segments meet without a kink.
                    if (i == 0) {
                        //first point, using second point set control line
                        CurvePoint p2 = points.get(i + 1);
                        point.controlX = (p2.pointX - point.pointX) / 6f;
                        point.controlY = (p2.pointY - point.pointY) / 6f;
                    } else if (i == points.size() - 1) {
                        //last point, using previous point set control line
                        CurvePoint p0 = points.get(i - 1);
                        point.controlX = (point.pointX - p0.pointX) / 6f;
                        point.controlY = (point.pointY - p0.pointY) / 6f;
                    } else {
                        CurvePoint next = points.get(i + 1);
                        CurvePoint prev = points.get(i - 1);
                        point.controlX = (next.pointX - prev.pointX) / 6f;
                        point.controlY = (next.pointY - prev.pointY) / 6f;
                    }
                }

                for (int i = 0; i < points.size(); i++) {
                    CurvePoint point = points.get(i);
                    if (i == 0) {
                        linePath.moveTo(point.pointX, point.pointY);
                    } else {
                        //using cubicTo
                        CurvePoint prev = points.get(i - 1);
                        // The segment leaves the previous point along that point's tangent and
                        // enters this one against its own tangent.
                        float ctrlPointX = prev.pointX + prev.controlX;
                        float ctrlPointY = prev.pointY + prev.controlY;

                        //add new curve segment
                        linePath.cubicTo(ctrlPointX
                                , ctrlPointY
                                , point.pointX - point.controlX
                                , point.pointY - point.controlY
                                , point.pointX
                                , point.pointY);
                    }
                }
            }
        }
    }

    //set data entry function
    public void setData(float[] data, String[] datalabels) {
        // datalabels must be at least as long as data, since the loop indexes both by data.length;
        // dividing by 1000 gives the units the Y labels suffix with km.
        values = new Float[data.length];
        labels = new String[datalabels.length];//labels
        for (int i = 0; i < data.length; i++) {
            values[i] = data[i] / 1000;
            labels[i] = datalabels[i];
        }
        // Order matters: computeRange reads displayValues and buildCurve needs the new range.
        // copyValues reads seven entries, so data needs at least seven.
        copyValues();
        computeRange();
        buildCurve();
        invalidate();
    }

    private void computeRange() {
        minValue = 0;
        maxValue = 0;

        // The minimum starts at zero to match the Rest label, so a zero value is drawn at yOffset.
        for (int i = 0; i < displayValues.length; i++) {
            if (displayValues[i] < minValue) {
                minValue = displayValues[i];
            }
            if (displayValues[i] > maxValue) {
                maxValue = displayValues[i];
            }
        }
        // The 1.2 factor leaves headroom: a maximum of 5 becomes 6, so the top point reaches 5/6
        // of the plot height above yOffset. All-zero data leaves maxValue 0, and buildCurve then
        // puts every point on the axis.
        maxValue = (float) (maxValue * 1.2);
    }

    /**
     * One plotted position in translated canvas coordinates, plus the tangent offset buildCurve
     * uses for its Bezier control points.
     */
    class CurvePoint {
        float pointX;
        float pointY;

        float controlX;
        float controlY;

        private CurvePoint(float x, float y) {
            pointX = x;
            pointY = y;
        }

        @Override
        public String toString() {
            // Only the y coordinate is printed, after a leading comma.
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(", " + pointY);

            return sb.toString();
        }
    }

    private void copyValues() {
        // Fixed count matching displayValues; values must hold at least seven entries.
        for (int i = 0; i < 7; i++) {
            displayValues[i] = values[i];
        }
    }
}
