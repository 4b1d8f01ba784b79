/*
 * Draws a fixed-size weekly chart of seven columns: two bar series drawn as nine-patch images side
 * by side at each column, a series of blue dots joined by a line, a numeric axis, day labels and
 * crown icons over high days. setData copies three value arrays and the labels, and computeRanges
 * derives the scale bounds and the highlighted days. startAnimation then drives updateAnimation
 * from onDraw, which reveals one more column of values every 50 ms and rebuilds the point lists
 * through buildPaths. onDraw reads those point lists, so bars, dots and crowns appear only after
 * startAnimation has run. When gradientMode is set, onDraw instead draws a faded grid, a time
 * axis, the labels and a no-data message.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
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

public class SleepActivityChartView extends View {

    private Paint gridPaint = new Paint();
    private Paint labelPaint = new Paint();
    private Paint darkLabelPaint = new Paint();
    private Paint lightLabelPaint = new Paint();
    private int labelColor;
    private DisplayMetrics displayMetrics;

    private Path sleepPath = new Path();
    private Path activityPath = new Path();
    private Path trendPath = new Path();
    /**
     * Scale bounds for the three series, set by computeRanges; each min ends at 0 and each max
     * gets 20 percent headroom, with the third series fixed at 0 to 120.
     */
    private float maxPrimary = 0;
    private float minPrimary = 0;
    private float maxSecondary = 0;
    private float minSecondary = 0;
    private float maxTertiary = 0;
    private float minTertiary = 0;
    /**
     * Pixel lift of every plotted point above the baseline; it is not scaled by density, which is
     * why onDraw compares a bar top against -20 to spot a zero-height bar.
     */
    private int baseOffset = 20;

    /**
     * True while updateAnimation still has time left; onDraw keeps calling invalidate while it is
     * set.
     */
    private boolean animating = false;
    private long animStartTime = 0;
    private OvershootInterpolator2 progressInterpolator = new OvershootInterpolator2();
    private AccelerateDecelerateInterpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
    private int leftMargin = 0;
    private int chartLeftPadding = 120;
    private int rightPadding = 20;
    private int chartWidth;
    private int topPadding = 50;
    private int labelBottomPadding = 20;
    private int chartHeight;
    private int totalHeight;
    private int totalWidth;
    private int labelGap = 20;
    private String[] labels;
    private int columnWidth = 0;
    private int leftInset = 20;
    private TextPaint valuePaint;
    private String noDataText;
    private int noDataX;
    private int noDataY;

    /**
     * Positions in the translated canvas space of onDraw, where x grows right from the left margin
     * and y is negative above the baseline; buildPaths refills them from scratch with one entry
     * per column.
     */
    private ArrayList<CurvePoint> sleepPoints = new ArrayList();
    private ArrayList<CurvePoint> activityPoints = new ArrayList();
    private ArrayList<CurvePoint> trendPoints = new ArrayList();

    private int baselinePadding = 20;

    /**
     * Values shown during the reveal animation, seven per series; columns not yet revealed hold 0.
     */
    private Float animPrimary[];
    private Float animSecondary[];
    private Float animTertiary[];
    /**
     * Full data copied in setData; updateAnimation copies from here into the anim arrays column by
     * column.
     */
    private Float primaryValues[];
    private Float secondaryValues[];
    private Float tertiaryValues[];
    /**
     * Set by the first startAnimation call and not cleared anywhere in this class, so the reveal
     * runs once per view.
     */
    private boolean animationStarted = false;
    private int labelTextSize = 25;

    /**
     * Second-series values strictly above this get a crown; a value of exactly 80 does not.
     */
    private int highThreshold = 80;
    private ArrayList<Integer> highlightedIndices = new ArrayList<>();
    /**
     * Read by onDraw and startAnimation; when true the chart shows only the faded grid, time axis,
     * labels and no-data text, and startAnimation does nothing.
     */
    public boolean gradientMode = false;

    /**
     * Sizes everything from density and resource dimensions, so the layout is fixed here;
     * totalWidth and totalHeight are computed once and are not updated later.
     */
    public SleepActivityChartView(Context context) {
        super(context);
        displayMetrics = context.getResources().getDisplayMetrics();
        // Density-independent sizes: at density 2.0 the label text is 26 px (13*2+0.5, truncated)
        // and the left padding is 120 px.
        labelTextSize = (int) (13 * displayMetrics.density + 0.5f);
        labelGap = (int) (14 * displayMetrics.density);
        chartLeftPadding = (int) (60 * displayMetrics.density);
        rightPadding = (int) (7 * displayMetrics.density);
        topPadding = (int) (25 * displayMetrics.density);
        labelBottomPadding = (int) (10 * displayMetrics.density);
        baselinePadding = (int) (10 * displayMetrics.density);
        leftInset = (int) (10 * displayMetrics.density);
        labelColor = Color.argb(255, 80, 80, 80);
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setAntiAlias(true);

        darkLabelPaint.setColor(labelColor);
        darkLabelPaint.setTextSize(labelTextSize);
        darkLabelPaint.setAntiAlias(true);

        lightLabelPaint.setColor(Color.argb(255, 159, 159, 159));
        lightLabelPaint.setTextSize(labelTextSize);
        lightLabelPaint.setAntiAlias(true);

        valuePaint = new TextPaint();
        valuePaint.setTextSize(22 * displayMetrics.density + 0.5f);
        valuePaint.setColor(Color.LTGRAY);
        valuePaint.setAntiAlias(true);

        // Seven slots, one per day; these lengths set the column count used by computeRanges,
        // updateAnimation and buildPaths.
        animPrimary = new Float[7];
        animSecondary = new Float[7];
        animTertiary = new Float[7];
        animPrimary[0] = 0.0f;
        animPrimary[1] = 0.0f;
        animPrimary[2] = 0.0f;
        animPrimary[3] = 0.0f;
        animPrimary[4] = 0.0f;
        animPrimary[5] = 0.0f;
        animPrimary[6] = 0.0f;
        animSecondary[0] = 0.0f;
        animSecondary[1] = 0.0f;
        animSecondary[2] = 0.0f;
        animSecondary[3] = 0.0f;
        animSecondary[4] = 0.0f;
        animSecondary[5] = 0.0f;
        animSecondary[6] = 0.0f;
        animTertiary[0] = 0.0f;
        animTertiary[1] = 0.0f;
        animTertiary[2] = 0.0f;
        animTertiary[3] = 0.0f;
        animTertiary[4] = 0.0f;
        animTertiary[5] = 0.0f;
        animTertiary[6] = 0.0f;
        chartHeight = context.getResources().getDimensionPixelSize(R.dimen.m_chart_weekly_background_high);
        chartWidth = context.getResources().getDimensionPixelSize(R.dimen.m_exercise_chart_weekly_background_width);
        // Each of the seven columns gets an equal integer share, so up to six pixels of chartWidth
        // are left over.
        columnWidth = chartWidth / 7;

        sleepBarDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.hrv_chart_sleep_2);
        activityBarDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.hrv_chart_activity_2);
        barWidth = sleepBarDrawable.getIntrinsicWidth();
        // The density-based right padding set above is replaced by one bar width, and totalWidth
        // below includes it.
        rightPadding = barWidth;
        totalHeight = chartHeight + topPadding + labelBottomPadding + labelGap;
        totalWidth = chartWidth + chartLeftPadding + rightPadding;

        // Two thirds of the chart height above the baseline in onDraw's translated space; integer
        // division, so a 300 px chart gives -200.
        noDataY = -chartHeight / 3 * 2;
        noDataText = context.getResources().getString(R.string.chart_no_data_available);
        // Centred across the left padding plus chart width in untranslated view coordinates;
        // drawNoData subtracts leftMargin to undo onDraw's translation.
        noDataX = (int) ((chartWidth + chartLeftPadding) / 2.0f - valuePaint.measureText(noDataText) / 2.0f);

        sleepPaint = new Paint();
        sleepPaint.setColor(Color.GREEN);
        sleepPaint.setAlpha(255);
        alertPaint = new Paint();
        alertPaint.setColor(Color.RED);
        trendPaint = new Paint();
        trendPaint.setColor(Color.argb(255, 0, 141, 209));
        trendPaint.setStrokeWidth(5);

        leftMargin = chartLeftPadding;

        // Offscreen layer for the first bar series, one bar width wider than the chart;
        // translating by chartHeight makes y=0 its bottom edge, so bar tops use the same negative
        // y values as the main canvas.
        barBitmap = Bitmap.createBitmap(chartWidth + barWidth, chartHeight, Bitmap.Config.ARGB_8888);
        barCanvas = new Canvas(barBitmap);
        barCanvas.translate(0, chartHeight);

        crownDrawable = getResources().getDrawable(R.drawable.asus_app_healthcare_crown_g);
        // Bounds are centred on x=0 with the bottom edge at y=0, so translating the canvas to a
        // point places the crown just above it.
        crownDrawable.setBounds(-(crownDrawable.getIntrinsicWidth() / 2), -crownDrawable.getIntrinsicHeight(),
                crownDrawable.getIntrinsicWidth() - crownDrawable.getIntrinsicWidth() / 2, 0);
    }

    private Paint sleepPaint;
    private Paint alertPaint;
    private Paint trendPaint;
    private Rect barBounds = new Rect();
    private NinePatchDrawable sleepBarDrawable;
    private NinePatchDrawable activityBarDrawable;
    private RectF barRect = new RectF();
    private Bitmap barBitmap;
    private Canvas barCanvas;
    private int barWidth;

    private Drawable crownDrawable;

    /**
     * Ignores the parent's constraints and always reports the size computed in the constructor.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the left end of the chart baseline; from here x grows right, every
        // plotted y is negative because it lies above the baseline, and the day labels use
        // positive y below it.
        canvas.translate(leftMargin, chartHeight + topPadding);

        if (gradientMode) {
            drawGrid(canvas);
            drawTimeAxis(canvas);
            drawLabels(canvas);
            drawNoData(canvas);
        } else {
            drawGrid(canvas);

            // The bitmap is reused on every frame, so the previous bars must be cleared before new
            // ones are drawn into it.
            barBitmap.eraseColor(Color.TRANSPARENT);


            sleepPaint.setStyle(Paint.Style.STROKE);
            int barColor = Color.argb(255, 2, 164, 229);
            sleepPaint.setColor(barColor);
            sleepPaint.setAntiAlias(true);
            alertPaint.setStyle(Paint.Style.STROKE);
            trendPaint.setStyle(Paint.Style.STROKE);
            // Point lists are filled only by buildPaths, so nothing is drawn here before
            // startAnimation; the loops read seven entries from both the first and second series
            // lists.
            if (sleepPoints.size() != 0) {
                for (int i = 0; i < 7; i++) {
                    // Each bar spans from the point's height down to baselinePadding above the
                    // baseline and is centred on the column x inside the bitmap.
                    barRect.set(sleepPoints.get(i).x - barWidth / 2, sleepPoints.get(i).y, sleepPoints.get(i).x + barWidth / 2, -baselinePadding);
                    // A top of exactly -20 is the -baseOffset height of a zero value, and taller
                    // bars keep their height; other tops closer than 25 dp to the baseline get the
                    // minimum height, so at density 2.0 a top of -30 is raised to -50.
                    if (sleepPoints.get(i).y == -20 || Math.abs(sleepPoints.get(i).y) >= 25 * displayMetrics.density) {
                        if (Math.abs(sleepPoints.get(i).y) > 50) {
                            barBounds.set((int) barRect.left, (int) barRect.top, (int) barRect.right, (int) barRect.bottom);
                        } else {
                            barBounds.set((int) barRect.left, (int) barRect.top, (int) barRect.right, (int) barRect.bottom);
                        }
                    } else {
                        // short bars get a minimum height so the nine-patch stays drawable
                        barBounds.set((int) barRect.left, (int) (-25 * displayMetrics.density), (int) barRect.right, (int) barRect.bottom);
                    }
                    sleepBarDrawable.setBounds(barBounds);
                    sleepBarDrawable.draw(barCanvas);
                }

                // The second series is drawn straight onto the canvas from the column x rightward,
                // while the first series, shifted half a bar left by the bitmap offset, ends just
                // left of the column x, so the two bars sit side by side.
                for (int i = 0; i < 7; i++) {
                    barRect.set(sleepPoints.get(i).x, activityPoints.get(i).y, sleepPoints.get(i).x + barWidth, -baselinePadding);
                    barBounds.set((int) barRect.left, (int) barRect.top, (int) barRect.right, (int) barRect.bottom);
                    activityBarDrawable.setBounds(barBounds);
                    activityBarDrawable.draw(canvas);
                }

                // The bitmap is drawn with its top row at -chartHeight, so its bottom edge lands
                // on the baseline.
                canvas.drawBitmap(barBitmap, -barWidth / 2, -chartHeight, sleepPaint);
            }

            // Only the third series path is stroked; it joins the trend points with straight
            // segments.
            canvas.drawPath(trendPath, trendPaint);

            drawLabels(canvas);
            drawValueAxis(canvas);
            drawPoints(canvas);
            drawCrowns(canvas);

            // While the animation runs, each frame advances the reveal and requests another draw;
            // after the final frame the drawing cache is enabled again.
            if (animating) {
                updateAnimation();
                invalidate();
            } else {
                setDrawingCacheEnabled(true);
            }

        }
    }

    /**
     * Draws the no-data message at the position fixed in the constructor.
     */
    private void drawNoData(Canvas canvas) {
        canvas.save();
        canvas.drawText(noDataText, noDataX - leftMargin, noDataY, valuePaint);
        canvas.restore();
    }

    /**
     * Places a crown 15 px above the second-series point for each highlighted day; the indices
     * come from computeRanges and the points from buildPaths, and nothing is drawn until both
     * lists have entries.
     */
    private void drawCrowns(Canvas canvas) {
        if (highlightedIndices.size() > 0 && activityPoints.size() > 0) {
            for (int i = 0; i < highlightedIndices.size(); i++) {
                canvas.save();
                canvas.translate(activityPoints.get(highlightedIndices.get(i)).x, activityPoints.get(highlightedIndices.get(i)).y + -15f);
                crownDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }

    private void drawTimeAxis(Canvas canvas) {
        // Vertical gradient from darker at the baseline to lighter at the chart top, shared by
        // both label paints; MIRROR tiling repeats it beyond that span.
        Shader gradient = new LinearGradient(0, 0, 0, -chartHeight, Color.argb(180, 0, 0, 0), Color.argb(50, 0, 0, 0), Shader.TileMode.MIRROR);

        darkLabelPaint.setShader(gradient);
        lightLabelPaint.setShader(gradient);
        darkLabelPaint.setTextAlign(Align.RIGHT);
        lightLabelPaint.setTextAlign(Align.RIGHT);
        String valArray[] = {"(Time)", "15m", "30m", "45m", "60m", "1h15m"};
        // Right alignment makes each label end left of the origin by one digit width plus 20 px.
        float offset = darkLabelPaint.measureText("0");
        // Five equal steps for six labels: on a 300 px chart '15m' sits at y=-60 and the last
        // label at -300, while the first label is lifted to baselinePadding above the baseline and
        // uses the light paint.
        int step = chartHeight / (valArray.length - 1);
        for (int i = 0; i < valArray.length; i++) {
            if (i == 0) {
                canvas.drawText((valArray[i]),(int)(-offset - 20), -step * i - baselinePadding, lightLabelPaint);

            } else {
                canvas.drawText((valArray[i]),(int)(-offset - 20), -step * i, darkLabelPaint);
            }
        }
    }

    private void drawValueAxis(Canvas canvas) {
        darkLabelPaint.setTextAlign(Align.RIGHT);
        lightLabelPaint.setTextAlign(Align.RIGHT);
        // The first, second and last strings are empty, so only 20 to 90 show.
        String valArray[] = {"", "", "20", "30", "40", "50", "60", "70", "80", "90", ""};
        float offset = darkLabelPaint.measureText("0");
        int step = chartHeight / (valArray.length - 1);
        // res is the height of a step of 10 on the third-series scale: with minTertiary 0 and
        // maxTertiary 120 after computeRanges, act is -10/120, so a 300 px chart gives res = -25.
        float base = (float) (10.0f - minTertiary);
        float act = -(base / maxTertiary - minTertiary);
        float res = act * chartHeight;
        for (int i = 0; i < valArray.length; i++) {
            if (i == 0) {
                canvas.drawText((valArray[i]),(int)(-offset - 20), -step * i - baselinePadding, lightLabelPaint);

            } else {
                // The step terms cancel, leaving res*i, so label i marks value 10*i at the
                // trend-point scale; -20 matches -baseOffset and chartHeight/30.5 lowers the text.
                // For '20' on a 300 px chart that is -50-20+9.8, about -60, while a trend value of
                // 20 plots at -70.
                canvas.drawText((valArray[i]),(int)(-offset - 20), (float) ((-step - (-step - res)) * i - 20.0f + chartHeight / 30.5), darkLabelPaint);
            }
        }
    }

    /**
     * Centres each label on its column line, labelBottomPadding plus labelGap below the baseline;
     * nothing is drawn before setData supplies labels.
     */
    private void drawLabels(Canvas canvas) {
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                float labelWidth = labelPaint.measureText(labels[i]);
                canvas.drawText(labels[i], (leftInset + columnWidth * i) - labelWidth / 2.0f, labelBottomPadding + 0
                        + labelGap, labelPaint);
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1 * displayMetrics.density);
        // A shader overrides the paint colour, so gradient mode fades the lines toward the top
        // while plain mode uses solid grey.
        if (gradientMode) {
            Shader gradient = new LinearGradient(0, 0, 0, -chartHeight, Color.argb(255, 208, 208, 208), Color.argb(50, 208, 208, 208),
                    Shader.TileMode.MIRROR);
            gridPaint.setShader(gradient);
        } else {
            gridPaint.setColor(Color.argb(255, 208, 208, 208));
        }
        int step = chartHeight / 5;
        float maxX = 0;
        // With seven points the last x equals the fallback of leftInset plus six columns, so the
        // baseline has the same length either way.
        if (sleepPoints.size() > 0) {
            maxX = sleepPoints.get(sleepPoints.size() - 1).x; // right most point.
        } else {
            maxX = columnWidth * 6 + leftInset;
        }
        // Eight vertical lines, one more than the seven columns; the last one sits a full column
        // right of the last point.
        for (int i = 0; i < 8; i++) {
            canvas.drawLine(leftInset + columnWidth * i, 0, leftInset + columnWidth * i, -chartHeight, gridPaint); // Vertical line
        }
        canvas.drawLine(-columnWidth, 0, (float) (maxX + columnWidth * 0.5), 0, gridPaint); // Horizontal line
        // The shader is cleared before the dots, or it would override the black colour; this also
        // leaves the paint without a shader for the next plain-mode draw.
        gridPaint.setShader(null);
        gridPaint.setColor(Color.BLACK);
        for (int i = 0; i < 7; i++) {
            canvas.drawCircle(leftInset + columnWidth * i, 0,  4 * displayMetrics.density, gridPaint);
        }
    }

    /**
     * Marks each trend point with a filled circle and an outline in the same blue; both sizes
     * scale with the bitmap width over 720, so a 720 px bitmap gives radius 6 and stroke 2.5, with
     * the radius rounded down by integer division.
     */
    private void drawPoints(Canvas canvas) {
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(255, 0, 141, 209));

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.argb(255, 0, 141, 209));
        strokePaint.setStrokeWidth(barBitmap.getWidth() * 2.5f / 720);

        strokePaint.setAntiAlias(true);
        canvas.save();

        int size = barBitmap.getWidth() * 6 / 720 ;
        for (int i = 0; i < trendPoints.size(); i++) {
            CurvePoint point = trendPoints.get(i);
            canvas.drawCircle(point.x, point.y, size, fillPaint);
            canvas.drawCircle(point.x, point.y, size, strokePaint);

        }
        canvas.restore();
    }

    /**
     * Called from startAnimation and then from each onDraw while animating.
     */
    private void updateAnimation() {
        float dt = (System.currentTimeMillis() - animStartTime) / 1000.0f;
        // The frame that passes one second still runs in full, and after it onDraw stops
        // requesting redraws.
        if (dt >= 1.0) {
            animating = false;
        }
        float fraction = 0;
        // one more column is revealed every 50 ms
        int advance = (int) ((dt * 1000 / 50));

        fraction = progressInterpolator.getInterpolation(dt);
        fraction = accelerateInterpolator.getInterpolation(dt);

        // Capped at seven columns: two columns show at 120 ms, and all of them from 350 ms, well
        // before the one-second end.
        advance = advance <= 7 ? advance : 7;
        // All columns are zeroed first so unrevealed days plot at the baseline; the copy below
        // needs setData to have filled each value array with at least as many entries as revealed
        // columns.
        for (int i = 0; i < animPrimary.length; i++) {
            animPrimary[i] = (float) 0;
            animSecondary[i] = (float) 0;
            animTertiary[i] = (float) 0;
        }
        for (int i = 0; i < advance; i++) {
            animPrimary[i] = primaryValues[i];
            animSecondary[i] = secondaryValues[i];
            animTertiary[i] = tertiaryValues[i];
        }
        buildPaths();
    }

    /**
     * Turns the current animated values into point lists and straight-line paths for the three
     * series, creating new Path objects on each call.
     */
    private void buildPaths() {
        sleepPoints.clear();
        sleepPath = new Path();
        activityPoints.clear();
        activityPath = new Path();
        trendPoints.clear();
        trendPath = new Path();

        if (animPrimary != null) {
            int secondaryBaseHeight = chartHeight;
            int activityHeight = (int) (chartHeight * 0.5);
            int sleepHeight = (int) (chartHeight * 0.5);
            // A range of zero would divide by zero, so such a series is plotted flat at
            // -baseOffset.
            float primaryRange = maxPrimary - minPrimary;
            float secondaryRange = maxSecondary - minSecondary;
            float tertiaryRange = maxTertiary - minTertiary;
            // Each column x is leftInset plus i column widths; the first two series use half the
            // chart height and the third the full height. With chartHeight 300 and maxSecondary
            // 120, a second-series value of 50 plots at -20 - (50/120)*150 = -82.5.
            for (int i = 0; i < animPrimary.length; i++) {
                if (primaryRange == 0)
                    sleepPoints.add(new CurvePoint(leftInset + columnWidth * i, -baseOffset));
                else
                    sleepPoints.add(new CurvePoint(leftInset + columnWidth * i, -baseOffset + -((animPrimary[i] - minPrimary) / primaryRange)
                            * sleepHeight));

                if (secondaryRange == 0)
                    activityPoints.add(new CurvePoint(leftInset + columnWidth * i, -baseOffset));
                else
                    activityPoints.add(new CurvePoint(leftInset + columnWidth * i, -baseOffset
                            + -((animSecondary[i] - minSecondary) / secondaryRange)
                            * activityHeight));

                if (tertiaryRange == 0)
                    trendPoints.add(new CurvePoint(leftInset + columnWidth * i, -baseOffset));
                else
                    trendPoints.add(new CurvePoint(leftInset + columnWidth * i, -baseOffset + -((animTertiary[i] - minTertiary) / tertiaryRange) * secondaryBaseHeight));
            }
            // Tangents are a sixth of the difference between neighbours, one-sided at the two
            // ends; they are stored on the points, while the paths below use straight segments.
            if (sleepPoints.size() > 1) {
                for (int i = 0; i < sleepPoints.size(); i++) {
                    CurvePoint sp = sleepPoints.get(i);
                    CurvePoint ap = activityPoints.get(i);
                    CurvePoint bp = trendPoints.get(i);
                    if (i == 0) {
                        CurvePoint n = sleepPoints.get(i + 1);
                        sp.tangentX = (n.x - sp.x) / 6;
                        sp.tangentY = (n.y - sp.y) / 6;
                        n = activityPoints.get(i + 1);
                        ap.tangentX = (n.x - ap.x) / 6;
                        ap.tangentY = (n.y - ap.y) / 6;
                        n = trendPoints.get(i + 1);
                        bp.tangentX = (n.x - bp.x) / 6;
                        bp.tangentY = (n.y - bp.y) / 6;
                    } else if (i == sleepPoints.size() - 1) {
                        CurvePoint p = sleepPoints.get(i - 1);
                        sp.tangentX = (sp.x - p.x) / 6;
                        sp.tangentY = (sp.y - p.y) / 6;
                        p = activityPoints.get(i - 1);
                        ap.tangentX = (ap.x - p.x) / 6;
                        ap.tangentY = (ap.y - p.y) / 6;
                        p = trendPoints.get(i - 1);
                        bp.tangentX = (bp.x - p.x) / 6;
                        bp.tangentY = (bp.y - p.y) / 6;
                    } else {
                        CurvePoint p = sleepPoints.get(i + 1);
                        CurvePoint n = sleepPoints.get(i - 1);
                        sp.tangentX = (p.x - n.x) / 6;
                        sp.tangentY = (p.y - n.y) / 6;
                        p = activityPoints.get(i + 1);
                        n = activityPoints.get(i - 1);
                        ap.tangentX = (p.x - n.x) / 6;
                        ap.tangentY = (p.y - n.y) / 6;
                        p = trendPoints.get(i + 1);
                        n = trendPoints.get(i - 1);
                        bp.tangentX = (p.x - n.x) / 6;
                        bp.tangentY = (p.y - n.y) / 6;
                    }
                }

                // The first point starts each path and every later point adds a straight segment
                // to it.
                for (int i = 0; i < sleepPoints.size(); i++) {
                    CurvePoint sp = sleepPoints.get(i);
                    CurvePoint ap = activityPoints.get(i);
                    CurvePoint bp = trendPoints.get(i);
                    if (i == 0) {
                        sleepPath.moveTo(sp.x, sp.y);
                        activityPath.moveTo(ap.x, ap.y);
                        trendPath.moveTo(bp.x, bp.y);
                    } else {
                        CurvePoint p = sleepPoints.get(i - 1);
                        sleepPath.lineTo(sp.x, sp.y);
                        p = activityPoints.get(i - 1);
                        activityPath.lineTo(ap.x, ap.y);
                        p = trendPoints.get(i - 1);
                        trendPath.lineTo(bp.x, bp.y);

                    }
                }

                CurvePoint n = sleepPoints.get(6);
                n = activityPoints.get(6);

            }

        }
    }

    /**
     * Scans seven values of each series for its bounds and collects the days whose second-series
     * value exceeds highThreshold, clearing the previous list first.
     */
    private void computeRanges() {
        highlightedIndices.clear();
        // Each max starts at 0 rather than at the smallest float, so a max never ends below 0.
        minPrimary = Float.MAX_VALUE;
        maxPrimary = 0;
        minSecondary = Float.MAX_VALUE;
        maxSecondary = 0;
        minTertiary = Float.MAX_VALUE;
        maxTertiary = 0;
        for (int i = 0; i < animPrimary.length; i++) {
            if (primaryValues[i] < minPrimary) {
                minPrimary = primaryValues[i];
            }
            if (primaryValues[i] > maxPrimary) {
                maxPrimary = primaryValues[i];
            }
        }
        for (int i = 0; i < animSecondary.length; i++) {
            // days above the threshold get a crown
            if (secondaryValues[i] > highThreshold) {
                highlightedIndices.add(i);
            }
            if (secondaryValues[i] < minSecondary) {
                minSecondary = secondaryValues[i];
            }
            if (secondaryValues[i] > maxSecondary) {
                maxSecondary = secondaryValues[i];
            }
        }

        for (int i = 0; i < animTertiary.length; i++) {
            if (tertiaryValues[i] < minTertiary) {
                minTertiary = tertiaryValues[i];
            }
            if (tertiaryValues[i] > maxTertiary) {
                maxTertiary = tertiaryValues[i];
            }
        }

        // After the scan each min is reset to 0 so bars grow from zero, and each max gets 20
        // percent headroom: a top value of 50 becomes 60 and reaches 50/60 of its height. The
        // third series ignores its data and is fixed at 0 to 120, so 100 reaches five sixths of
        // the chart height.
        maxPrimary *= 1.2;
        minPrimary = 0;

        maxSecondary *= 1.2;
        minSecondary = 0;
        maxTertiary = 100;
        maxTertiary *= 1.2;
        minTertiary = 0;

    }

    /**
     * Copies the arrays into boxed Float arrays and recomputes the ranges, without requesting a
     * redraw. The loop runs over l1, so l2, l3 and labels need at least as many entries, and
     * computeRanges reads seven entries of each series.
     */
    public void setData(float l1[], float l2[], float l3[], String labels[]) {
        primaryValues = new Float[l1.length];
        secondaryValues = new Float[l2.length];
        tertiaryValues = new Float[l3.length];
        this.labels = new String[labels.length];
        for (int i = 0; i < l1.length; i++) {
            primaryValues[i] = l1[i];
            secondaryValues[i] = l2[i];
            tertiaryValues[i] = l3[i];
            this.labels[i] = labels[i];
        }
        computeRanges();
    }

    /**
     * Starts the column reveal once per view and never in gradient mode; the drawing cache is
     * turned off so each frame is drawn fresh. The first updateAnimation call happens at about 0
     * ms, so all values start at zero and the points sit at the baseline.
     */
    public void startAnimation() {
        if (!animationStarted && !gradientMode) {
            setDrawingCacheEnabled(false);
            animating = true;
            animStartTime = System.currentTimeMillis();
            updateAnimation();
            invalidate();
            animationStarted = true;
        }
    }

    /**
     * Position in onDraw's translated space plus the tangent set by buildPaths; toString returns
     * only the y value after a comma.
     */
    class CurvePoint {
        float x, y, tangentX, tangentY;

        private CurvePoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return ", " + y;
        }

    }

}
