/*
 * Draws a chart card on top of a background bitmap: a smoothed curve through data values, two
 * filled age-based bands, five axis labels, a legend and title and summary text. Data flows from
 * setDataValue, which patches gaps and converts the values to floats, to computeRange, which sets
 * the value range, to updatePath, which rebuilds the Path fields. drawChart then paints those
 * paths either on screen in onDraw or into a fresh bitmap in getViewBitmap. Every layout figure is
 * written in 720-unit design coordinates and scaled to the background bitmap's size. Call
 * setLabels and setDataValue before drawing so that text and paths are filled in.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.view.View;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.util.ArrayList;

/**
 * A chart to show user exercise.
 */

public class ExerciseChartView extends View {
    private Paint strokePaint = new Paint();
    private Paint greenFillPaint = new Paint();
    private Paint tealFillPaint = new Paint();
    private DisplayMetrics displayMetrics;
    private Bitmap backgroundBitmap;
    private Bitmap heartRateBitmap;
    private Bitmap aerobicIcon;
    private Bitmap anaerobicIcon;

    /**
     * Static, so it is decoded once and shared by every instance; recycleBitmaps leaves it alone.
     */
    private static Bitmap chartImage = null;

    private Paint whiteTextPaint = new Paint();
    private Paint highlightTextPaint = new Paint();
    private Paint labelPaint = new Paint();
    private Paint bigTextPaint = new Paint();

    private Path curvePath = new Path();
    private Path gridPath = new Path();
    private Path upperAreaPath = new Path();
    private Path lowerAreaPath = new Path();

    /**
     * The next five fields are scaled from the background height using the 720-unit design (for
     * example headerHeight = 83 * height / 720), so they follow the image rather than the screen
     * density.
     */
    private int headerHeight;

    private int gapHeight;

    private int leftMargin;
    private int rightMargin;
    /**
     * The data curve spans this height: the minimum value sits at y = -gapHeight and the maximum
     * at y = -(gapHeight + chartHeight).
     */
    private int chartHeight; // This contains all grid areas.
    /**
     * Distance from the top of the card to the chart baseline; drawChart moves the canvas origin
     * down by this much, so all chart y values are zero or negative.
     */
    private int totalHeight;

    private int viewHeight;
    private int viewWidth;


    /**
     * Set only by setDataValue; updatePath and computeRange read it, so neither may run before
     * data has been given.
     */
    private Float[] values;
    /**
     * Horizontal distance between consecutive data points, set in updatePath.
     */
    private float stepWidth;

    private Point maxPoint = null;
    private Point minPoint = null;
    private Point topBoundPoint = null;
    private Point bottomBoundPoint = null;
    private int maxIndex = 0;
    private int minIndex = 0;

    /**
     * Before any data arrives, the axis labels read 0, 2200, 4400, 6600 and 8800 from these
     * defaults; computeRange replaces both.
     */
    private float maxValue = 8800;
    private float minValue = 0;
    /**
     * While true, onDraw requests another frame after each draw.
     */
    private boolean animating = false;
    private boolean enabled = false;
    private ArrayList<Point> points = new ArrayList<>();

    private Region clipRegion = new Region();

    private String title = "";
    private String centerText = "";
    private String shareName = "";
    private String unusedText1 = "";
    private String unusedText2 = "";
    private String exerciseTime = "";
    private String anaerobicRatio = "";
    private String totalSteps = "";
    private String totalCalories = "";

    public ExerciseChartView(Context context) {
        super(context);

        // Software rendering is used, so drawing goes through the same path on screen as into the
        // bitmaps made by getViewBitmap.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        // inScaled false keeps resource pixel sizes, so every layout value below matches the
        // image.
        options.inMutable = true;

        backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.date_exercise_bg, options);

        if (chartImage == null) {
            chartImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.date_exercise_chart, options);
        }
        heartRateBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.date_exercise_heartrate_round, options);
        aerobicIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.date_exercise_aerobic, options);
        anaerobicIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.date_exercise_anaerobic, options);

        displayMetrics = context.getResources().getDisplayMetrics();

        // Example: a background 720 pixels tall gives headerHeight 83, gapHeight 2 and chartHeight
        // 290, so totalHeight is 375.
        headerHeight = (int) (83f * backgroundBitmap.getHeight() / 720f);
        gapHeight = (int) (2f * backgroundBitmap.getHeight() / 720f);
        leftMargin = (int) (70f * backgroundBitmap.getHeight() / 720f);
        rightMargin = (int) (50f * backgroundBitmap.getHeight() / 720f);
        chartHeight = (int) (290f * backgroundBitmap.getHeight() / 720f); // This contains all grid areas.
        totalHeight = chartHeight + headerHeight + gapHeight;

        viewHeight = backgroundBitmap.getHeight();
        viewWidth = backgroundBitmap.getWidth();

        clipRegion.set(0 ,-totalHeight, viewWidth, 0);

        strokePaint.setStyle(Paint.Style.STROKE);
        // Stroke widths and text sizes scale with the bitmap width in the same 720-unit way; a
        // 1440-wide image gets a 3-pixel curve stroke.
        strokePaint.setStrokeWidth(1.5f * viewWidth / 720);
        strokePaint.setARGB(255, 255, 255, 255);
        strokePaint.setAntiAlias(true);
        strokePaint.setAlpha(255);

        greenFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greenFillPaint.setStrokeWidth(2f * viewWidth / 720);
        greenFillPaint.setARGB(255, 66, 230, 166);
        greenFillPaint.setAntiAlias(true);
        greenFillPaint.setAlpha(255);

        tealFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tealFillPaint.setStrokeWidth(2f * viewWidth / 720);
        tealFillPaint.setARGB(255, 33, 153, 154);
        tealFillPaint.setAntiAlias(true);
        tealFillPaint.setAlpha(255);

        whiteTextPaint.setColor(Color.argb(255, 255, 255, 255));
        whiteTextPaint.setTextSize(20f * viewWidth / 720);
        whiteTextPaint.setAntiAlias(true);

        highlightTextPaint.setColor(Color.argb(255, 161, 254, 255));
        highlightTextPaint.setTextSize(24.5f * viewWidth / 720);
        highlightTextPaint.setAntiAlias(true);

        labelPaint.setColor(Color.argb(255, 255, 255, 255));
        labelPaint.setTextSize(24.5f * viewWidth / 720);
        labelPaint.setAntiAlias(true);

        bigTextPaint.setColor(Color.argb(255, 0, 0, 0));
        bigTextPaint.setTextSize(32.5f * viewWidth / 720);
        bigTextPaint.setAntiAlias(true);
    }

    /**
     * Renders only the curve into a new bitmap of the background's size, with the origin moved to
     * the bottom edge and then raised by 20 gap heights so that the negative curve y values land
     * inside it.
     */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, viewHeight);
        canvas.translate(0, -gapHeight * 20);
        canvas.save();
        canvas.drawPath(curvePath, strokePaint);

        canvas.restore();
        return bitmap;
    }

    public int getTotalWidth() {
        return viewWidth;
    }

    /**
     * Draws the card over the background bitmap into a new bitmap, so every call gives the same
     * picture. Must not be called once recycleBitmaps has run.
     */
    public Bitmap getViewBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawChart(canvas, backgroundBitmap);
        return bitmap;
    }

    public String getShareName() {

        return shareName;
    }

    public String getExerciseTime() {
        return exerciseTime;
    }

    public String getAnaerobicRatio() {
        return anaerobicRatio;
    }

    public String getTotalSteps() {
        return totalSteps;
    }

    public String getTotalCalories() {
        return totalCalories;
    }

    /**
     * Each loop runs at most once, because the field is set to null inside it; afterwards every
     * decoded bitmap except the shared chartImage is released.
     */
    public void recycleBitmaps(){
        if(this.backgroundBitmap != null) {
            while(this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        }
        if(this.heartRateBitmap != null) {
            while(this.heartRateBitmap != null && !this.heartRateBitmap.isRecycled()) {
                heartRateBitmap.recycle();
                heartRateBitmap = null;
            }
        }
        if(this.aerobicIcon != null) {
            while(this.aerobicIcon != null && !this.aerobicIcon.isRecycled()) {
                aerobicIcon.recycle();
                aerobicIcon = null;
            }
        }
        if(this.anaerobicIcon != null) {
            while(this.anaerobicIcon != null && !this.anaerobicIcon.isRecycled()) {
                anaerobicIcon.recycle();
                anaerobicIcon = null;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawChart(canvas, backgroundBitmap);

        if (animating) {
            invalidate();
        }
    }

    /**
     * The translate below is not wrapped in save/restore, so it stays in force for everything
     * drawn later here. Legend, title and summary positions are therefore measured from the chart
     * baseline, not from the top of the card.
     */
    private void drawChart(Canvas canvas, Bitmap bgBitmap ) {
        if (bgBitmap != null) {
            canvas.drawBitmap(bgBitmap, 0, 0, new Paint(Paint.DITHER_FLAG));
        }
        // From here on, y = 0 is the chart baseline and data above it has negative y.
        canvas.translate(0, totalHeight);

        canvas.save();

        // The bands go first and the curve over them, so the line stays visible; chartImage is
        // painted last, over both.
        canvas.drawPath(upperAreaPath, greenFillPaint);
        canvas.drawPath(lowerAreaPath, tealFillPaint);

        canvas.drawPath(curvePath, strokePaint);

        if (ExerciseChartView.chartImage != null) {
            // The overlay bitmap is placed from the card's top-left corner, so the baseline shift
            // is undone for this one draw and then reapplied.
            canvas.translate(0, -totalHeight);
            canvas.drawBitmap(ExerciseChartView.chartImage, 0, 0, new Paint(Paint.DITHER_FLAG));
            canvas.translate(0, totalHeight);
        }
        canvas.restore();

        canvas.save();
        // draw the aerobic and anaerobic legend
        String aerobic = getResources().getString(R.string.records_title_aerobic);
        String anaerobic = getResources().getString(R.string.records_title_anaerobic);
        canvas.drawBitmap(aerobicIcon, viewWidth * 16f / 720f, viewHeight * 107f / 720f, new Paint(Paint.DITHER_FLAG));
        canvas.drawText(aerobic, viewWidth * 52f / 720f, viewHeight * 127f / 720f, labelPaint);
        canvas.drawBitmap(anaerobicIcon, viewWidth * 16f / 720f, viewHeight * 135f / 720f, new Paint(Paint.DITHER_FLAG));
        canvas.drawText(anaerobic, viewWidth * 52f / 720f, viewHeight * 155f / 720f, labelPaint);
        canvas.restore();

        // The five axis labels sit at quarters of the range, truncated to int; for example, min 60
        // and max 180 give 60, 90, 120, 150 and 180.
        float gap = maxValue - minValue;

        String v1 = "" + (int) (minValue + gap * 0 / 4);
        String v2 = "" + (int) (minValue + gap * 1 / 4);
        String v3 = "" + (int) (minValue + gap * 2 / 4);
        String v4 = "" + (int) (minValue + gap * 3 / 4);
        String v5 = "" + (int) (gap * 4 / 4 + minValue);

        canvas.save();
        // draw cut-off value
        canvas.drawText(v1, viewWidth * 45f / 720f - whiteTextPaint.measureText(v1), - (viewHeight * -7f / 720f), whiteTextPaint);
        canvas.drawText(v2, viewWidth * 45f / 720f - whiteTextPaint.measureText(v2), - (viewHeight * 66f / 720f), whiteTextPaint);
        canvas.drawText(v3, viewWidth * 45f / 720f - whiteTextPaint.measureText(v3), - (viewHeight * 139f /720f), whiteTextPaint);
        canvas.drawText(v4, viewWidth * 45f / 720f - whiteTextPaint.measureText(v4), - (viewHeight * 212f / 720f), whiteTextPaint);
        canvas.drawText(v5, viewWidth * 45f / 720f - whiteTextPaint.measureText(v5), - (viewHeight * 285f / 720f), whiteTextPaint);
        canvas.drawText(title, viewWidth * 17f / 720f, viewHeight * 60f / 720f, highlightTextPaint);
        // The center text is centered on 367/720 of the width, and shareName is right-aligned
        // 4/720 in from the right edge; both products use integer division.
        canvas.drawText(centerText, viewWidth * 367/720 - highlightTextPaint.measureText(centerText) / 2f, viewHeight * 60f / 720f, highlightTextPaint);
        canvas.drawText(shareName, viewWidth - viewWidth * 4/720 - highlightTextPaint.measureText(shareName), viewHeight * 60f / 720f, highlightTextPaint);
        // draw summary value on the bottom
        canvas.drawText(exerciseTime, viewWidth * 1 / 8 - bigTextPaint.measureText(exerciseTime) / 2f, viewHeight * 315f/720f , bigTextPaint);
        canvas.drawText(anaerobicRatio, viewWidth * 3 / 8 - bigTextPaint.measureText(anaerobicRatio) / 2f, viewHeight * 315f/720f , bigTextPaint);
        canvas.drawText(totalSteps, viewWidth * 5 / 8 - bigTextPaint.measureText(totalSteps)/ 2f, viewHeight * 315f /720f, bigTextPaint);
        canvas.drawText(totalCalories, viewWidth * 7/ 8 - bigTextPaint.measureText(totalCalories) / 2f, viewHeight * 315f/720f, bigTextPaint);
        canvas.restore();
    }

    /**
     * Rebuilds all chart geometry from values, minValue and maxValue, so computeRange must run
     * first. It places the points, derives the smoothing control offsets, traces the curve and
     * then the two bands.
     */
    private void updatePath() {
        if (1 < values.length) {
            // Example: width 720 with margins 70 and 50 leaves 600 pixels; 7 values give a step of
            // 100.
            stepWidth = (float) (viewWidth - leftMargin - rightMargin) / (values.length - 1);
        } else {
            stepWidth = viewWidth - leftMargin - rightMargin;
        }

        points.clear();
        maxPoint = null;
        minPoint = null;
        topBoundPoint = null;
        bottomBoundPoint = null;
        maxIndex = -1;
        minIndex = -1;

        // Fresh Path objects are built each time, so nothing from the previous data carries over.
        curvePath = new Path();
        gridPath = new Path();

        upperAreaPath = new Path();
        lowerAreaPath = new Path();

        if (points != null) {
            float x;
            int h = chartHeight;
            int w = viewWidth - leftMargin - rightMargin;
            float vGap = maxValue - minValue;

            for (int i = 0; i < values.length; i++) {
                // The last point is pinned to the right margin exactly, rather than derived from
                // stepWidth, so rounding cannot leave it short.
                x = values.length - 1 == i ? w + leftMargin : stepWidth * i + leftMargin;
                if (vGap == 0) {
                    points.add(new Point(x, 0));
                } else {
                    // Example: with min 0, max 100, chartHeight 290 and gapHeight 2, a value of 50
                    // maps to y = -2 - 145 = -147.
                    points.add(new Point(x, (float) -gapHeight + (-(float) (values[i] - minValue) / vGap) * h));
                }

                if (maxValue == minValue) {
                }

                // Because maxValue and minValue bound every value, these tests pass only where a
                // value reaches the range edge. When computeRange has widened the range, no value
                // does, and both points stay at index 0.
                if (null == maxPoint || maxValue <= values[i]) {
                    maxPoint = new Point(points.get(i).x, points.get(i).y);
                    maxIndex = i;
                }

                if (null == minPoint || values[i] <= minValue) {
                    minPoint = new Point(points.get(i).x, points.get(i).y);
                    minIndex = i;
                }

            }

            if (points.size() > 1) {
                // Calculate the control point
                for (int i = 0; i < points.size(); i++) {
                    Point point = points.get(i);
                    if (i == 0) {
                        Point next = points.get(i + 1);
                        point.dx = ((next.x - point.x) / 6f);
                        point.dy = ((next.y - point.y) / 6f);
                    } else if (i == points.size() - 1) {
                        Point prev = points.get(i - 1);
                        point.dx = ((point.x - prev.x) / 6f);
                        point.dy = ((point.y - prev.y) / 6f);
                    } else {
                        Point next = points.get(i + 1);
                        Point prev = points.get(i - 1);
                        point.dx = ((next.x - prev.x) / 6f);
                        point.dy = ((next.y - prev.y) / 6f);
                    }
                }

                // Seeds prev so that the bound checks on the first pass, before any segment
                // exists, compare against a point between the extremes.
                Point prev = new Point((maxPoint.x + minPoint.x) / 2f, (maxPoint.y + minPoint.y) / 2f);
                topBoundPoint = new Point(maxPoint.x, maxPoint.y);
                bottomBoundPoint = new Point(minPoint.x, minPoint.y);

                for (int i = 0; i < points.size(); i++) {
                    Point point = points.get(i);
                    if (i == 0) {
                        curvePath.moveTo(point.x, point.y);
                    } else {
                        prev = points.get(i - 1);
                        // Each segment leaves the previous point along its offset and enters the
                        // current point against its own offset, so neighbouring segments share a
                        // tangent and the curve has no corners.
                        curvePath.cubicTo(prev.x + prev.dx, prev.y + prev.dy, point.x - point.dx, point.y - point.dy, point.x, point.y);
                    }

                    // Update bound
                    if (prev.y + prev.dy < topBoundPoint.y) {
                        topBoundPoint.x = prev.x + prev.dx;
                        topBoundPoint.y = prev.y + prev.dy;
                    }
                    if (point.y - point.dy < topBoundPoint.y) {
                        topBoundPoint.x = point.x - point.dx;
                        topBoundPoint.y = point.y - point.dy;
                    }
                    if (point.y < topBoundPoint.y) {
                        topBoundPoint.x = point.x;
                        topBoundPoint.y = point.y;
                    }
                    if (prev.y + prev.dy > bottomBoundPoint.y) {
                        bottomBoundPoint.x = prev.x + prev.dx;
                        bottomBoundPoint.y = prev.y + prev.dy;
                    }
                    if (point.y - point.dy > bottomBoundPoint.y) {
                        bottomBoundPoint.x = point.x - point.dx;
                        bottomBoundPoint.y = point.y - point.dy;
                    }
                    if (point.y > bottomBoundPoint.y) {
                        bottomBoundPoint.x = point.x;
                        bottomBoundPoint.y = point.y;
                    }
                }

                float maxGridY = -(gapHeight + (float)chartHeight);
                float minGridY = -gapHeight;
                if (maxValue != minValue) {


                    gridPath.moveTo(0, minGridY);
                    gridPath.lineTo(viewWidth, minGridY);
                    gridPath.moveTo(0, maxGridY);
                    gridPath.lineTo(viewWidth, maxGridY);


                    // One tenth of the chart height; it is the threshold for the change in
                    // control-point dy used below.
                    float singleGridY = (float)chartHeight / (float)(10);
                    // Only an interior index has neighbours on both sides. maxIndex becomes 1 when
                    // exactly one of the two dy changes around it is larger than a tenth of the
                    // chart, and 0 otherwise.
                    if (0 < maxIndex && points.size() - 1 > maxIndex) {
                        float offsetL = (points.get(maxIndex).dy - points.get(maxIndex - 1).dy);
                        float offsetR = (points.get(maxIndex + 1).dy - points.get(maxIndex).dy);
                        if ((singleGridY < Math.abs(offsetL) && Math.abs(offsetR) <= singleGridY) ||
                                (Math.abs(offsetL) <= singleGridY && singleGridY < Math.abs(offsetR))) {
                            maxIndex = 1;
                        } else {
                            maxIndex = 0;
                        }
                    } else {
                        maxIndex = 0;
                    }

                    if (0 < minIndex && points.size() - 1 > minIndex) {
                        float offsetL = (points.get(minIndex).dy - points.get(minIndex - 1).dy);
                        float offsetR = (points.get(minIndex + 1).dy - points.get(minIndex).dy);
                        if ((singleGridY < Math.abs(offsetL) && Math.abs(offsetR) <= singleGridY) ||
                                (Math.abs(offsetL) <= singleGridY && singleGridY < Math.abs(offsetR))) {
                            minIndex = 1;
                        } else {
                            minIndex = 0;
                        }
                    } else {
                        minIndex = 0;
                    }

                    /* Zone boundaries at 60% and 80% of the estimated maximum heart rate */
                    UserPreferences preferences = new UserPreferences(getContext());
                    // Example: age 30 gives 190, so the band edges sit at the values 114 and 152.
                    float breathAverage = 205 - preferences.getUserAge() / 2;
                    float vBreathGap = 0;
                    if (maxValue != minValue) {
                        // Pixels per value unit, negative because higher values go up. With
                        // chartHeight 290, min 60 and max 180, this is about -2.42, which puts 114
                        // at y ≈ -130 and 152 at y ≈ -222. Unlike the curve points, these
                        // positions are not offset by gapHeight.
                        vBreathGap = -((float)chartHeight) / (maxValue - minValue);
                    } else {
                        vBreathGap = -(float)chartHeight;
                    }

                    float yUpperBound = vBreathGap * ((0.6f * breathAverage) - minValue);
                    float yLowerBound = vBreathGap * ((0.8f * breathAverage) - minValue);

                    // Keeps the band from extending below the baseline, and stops it inverting
                    // when both thresholds fall under the chart minimum.
                    if (yUpperBound > -gapHeight) {
                        yUpperBound = -gapHeight;
                    }
                    if (yLowerBound > yUpperBound) {
                        yLowerBound = yUpperBound;
                    }

                    // The green area is the strip between the 60% and 80% lines across the full
                    // width.
                    upperAreaPath.moveTo(0, yUpperBound);
                    upperAreaPath.lineTo(viewWidth, yUpperBound);
                    upperAreaPath.lineTo(viewWidth, yLowerBound);
                    upperAreaPath.lineTo(0, yLowerBound);
                    upperAreaPath.close();

                    // The teal area runs from the 80% line up to the top of the card,
                    // -totalHeight.
                    lowerAreaPath.moveTo(0, -totalHeight);
                    lowerAreaPath.lineTo(viewWidth, -totalHeight);
                    lowerAreaPath.lineTo(viewWidth, yLowerBound);
                    lowerAreaPath.lineTo(0, yLowerBound);
                    lowerAreaPath.close();
                }
            }
        }
    }

    /**
     * Writes back into the caller's array when it fills empty edge entries. It then recomputes the
     * range, rebuilds the paths and requests a redraw, in that order, because updatePath depends
     * on the range.
     */
    public void setDataValue(int[] arr) {
        int len = arr.length;

        values = new Float[len];

        /**
         * check if the first one or the last one is empty. */
        if (3 <= len) {
            if (arr[0] <= 0) {
                if (arr[1] <= 0) {
                    arr[1] = len < 4 || arr[2] <= arr[3] ? arr[2] + 1 : arr[2] - 1;
                    arr[1] = arr[1] < 0 ? 0 : arr[1];
                }
                arr[0] = arr[1] <= arr[2] ? arr[1] + 1 : arr[1] - 1;
            }
        }
        if (3 <= len) {
            // The tail mirrors the head. When len is 3, the short-circuit on len < 4 means arr[len
            // - 4] is never read.
            if (arr[len - 1] <= 0) {
                if (arr[len - 2] <= 0) {
                    arr[len - 2] = len < 4 || arr[len - 3] <= arr[len - 4] ? arr[len - 3] + 1 : arr[len - 3] - 1;
                    arr[len - 2] = arr[len - 2] < 0 ? 0 : arr[len - 2];
                }
                arr[len - 1] = arr[len - 2] <= arr[len - 3] ? arr[len - 2] + 1 : arr[len - 2] - 1;
            }
        }

        /**
         * Check all values and convert to float. If one of values is silent, use below averaging to compute the value.
         */
        for (int i = 0; i < len; i++) {
            // Only indexes 1 to len - 3 are filled in. A non-positive entry becomes the average of
            // its original neighbours, for example 80, 0, 100 gives 90, unless either neighbour is
            // exactly 0, so runs of zeros stay 0.
            if (arr[i] <= 0 && i > 0 && i < len - 2) {
                if (arr[i + 1] == 0 || arr[i - 1] == 0) {
                    values[i] = (float) arr[i];
                } else {
                    values[i] = (float) (arr[i - 1] + arr[i + 1]) / 2;
                }
            } else {
                values[i] = (float) arr[i];
            }
        }

        computeRange();
        updatePath();
        invalidate();
    }

    /**
     * Stores the strings only and requests no redraw; they appear on the next draw, such as the
     * one setDataValue triggers.
     */
    public void setLabels(String title, String center, String shareName, String exerciseTime, String anaerobicRatio,
                          String totalSteps, String totalCalories) {
        this.title = title;
        this.centerText = center;
        this.shareName = shareName;
        this.exerciseTime = exerciseTime;
        this.anaerobicRatio = anaerobicRatio;
        this.totalSteps = totalSteps;
        this.totalCalories = totalCalories;
    }

    /**
     * Finds the smallest and largest values. Because maxValue starts at 0, it is never negative.
     */
    private void computeRange() {

        minValue = Float.MAX_VALUE;
        maxValue = 0f;

        for (int i = 0; i < values.length; i++) {
            if (values[i] < minValue) minValue = values[i];
            if (values[i] > maxValue) maxValue = values[i];
        }

        // With no values, the range ends up 0 to 15 after the widening below.
        if (values.length == 0) minValue = 0;

        // A span under 30 is widened by 15 on each side, with the minimum floored at 0. Example:
        // 100 to 110 becomes 85 to 125, and 5 to 10 becomes 0 to 25.
        if (maxValue - minValue < 30) {
            maxValue += 15;
            minValue = minValue - 15 < 0 ? 0 : minValue - 15;
        }
    }

    /**
     * A chart position in baseline-relative pixels (y is negative above the baseline), plus the
     * Bézier control offset dx, dy that updatePath assigns.
     */
    static class Point {
        float x;
        float y;

        float dx;
        float dy;

        private Point(float x, final float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            // Prints only y, prefixed with a comma and a space.
            return ", " + y;
        }
    }
}
