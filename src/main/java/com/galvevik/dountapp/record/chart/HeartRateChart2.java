/*
 * Draws a fixed-size chart of two seven-value heart-rate series as filled areas above seven x-axis
 * labels, with a y-axis scale, a grey grid and a header showing the last value. setData copies the
 * inputs, raising low values to a floor, then runs copyValues, computeRange and computeCurves in
 * that order, because the range is read from the copied values and the curves are scaled by that
 * range. computeCurves turns the primary values into a smooth cubic path and the secondary values
 * into a quadratic path, and closes each one down to the baseline. onDraw moves the origin to the
 * plot baseline, with y negative upward, and paints the secondary path directly and the primary
 * path through an offscreen bitmap. It then draws the grid and axes on top.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Shader.TileMode;
import android.util.DisplayMetrics;
import android.view.View;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class HeartRateChart2 extends View
{
    private Paint gridPaint, labelPaint, headerPaint, axisPaint;
    /**
     * setData replaces titleText with a resource string, a colon and the rounded last primary
     * value.
     */
    private String titleText = "12345", labels[];
    private DisplayMetrics metrics;
    /**
     * Gap in pixels between the view's top edge and the header text's ascent line; see onDraw.
     */
    private int titleOffset = 10;
    private Path curvePath = new Path(), fillPath = new Path();
    /**
     * computeRange overwrites both values, so these initial values only hold until the constructor
     * calls it.
     */
    private float maxValue = 120, minValue = 0;
    public boolean enabled = false;
    private boolean animating = false;
    /**
     * The Input arrays hold what setData received and the Values arrays are what gets plotted. The
     * Values arrays are created once in the constructor with seven entries and never reallocated,
     * so exactly seven points are plotted.
     */
    private Float primaryInput[], secondaryInput[], primaryValues[],
            secondaryValues[];
    /**
     * Pixel layout values, most of them rescaled by screen density in the constructor. detailWidth
     * and detailHeight are the plot area, and stepWidth is the x distance between neighbouring
     * points.
     */
    private int originX = 0, leftPadding = 120, detailWidth,
            rightMargin = 20, topOffset = -10, detailHeight,
            bottomMargin = 40, labelBaseline = 40, stepWidth = 0;
    /**
     * points follows primaryValues and altPoints follows secondaryValues, index for index;
     * computeCurves rebuilds both.
     */
    private ArrayList<CurvePoint> points = new ArrayList<CurvePoint>(), altPoints = new ArrayList<CurvePoint>();
    private int totalHeight, totalWidth, textSize = 25;
    private Context context;

    public HeartRateChart2(Context context)
    {
        super(context);
        this.context = context;

        primaryInput = new Float[]{(float) 66, (float) 65, (float) 77, (float) 58,
                (float) 70, (float) 60, (float) 62};
        secondaryInput = new Float[]{(float) 90, (float) 100, (float) 85, (float) 90,
                (float) 95, (float) 70, (float) 77};
        labels = new String[]{"10/16", "17", "18", "19", "20", "21", "22"};
        metrics = context.getResources().getDisplayMetrics();

        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating:
        // density 2.625 gives 36.75 + 0.5 = 37.25, which becomes 37.
        textSize = (int) (14 * metrics.density + 0.5f);
        labelBaseline = (int) (20 * metrics.density);
        leftPadding = (int) (60 * metrics.density);
        rightMargin = (int) (7 * metrics.density);
        // This value is negative, so once onDraw translates the canvas the baseline sits 5dp above
        // detailHeight.
        topOffset = (int) (-5 * metrics.density);
        bottomMargin = (int) (20 * metrics.density);

        primaryValues = new Float[]{(float) 66, (float) 65, (float) 77, (float) 58,
                (float) 70, (float) 60, (float) 62};
        secondaryValues = new Float[]{(float) 90, (float) 100, (float) 85, (float) 90,
                (float) 95, (float) 70, (float) 77};

        detailHeight = context.getResources().getDimensionPixelSize(R.dimen.m_chart_detail_background_height);
        detailWidth = context.getResources().getDimensionPixelSize( R.dimen.m_chart_detail_background_width);
        // Every x position and the offscreen bitmap use this widened width.
        detailWidth += (int) (15 * metrics.density);

        // onMeasure reports these sums regardless of the parent's constraints.
        totalHeight = detailHeight + topOffset + bottomMargin + labelBaseline;
        totalWidth = detailWidth + leftPadding + rightMargin;

        headerPaint = new Paint();
        labelPaint = new Paint();
        gridPaint = new Paint();
        axisPaint = new Paint();
        headerPaint.setColor(0xFF1C978E);
        headerPaint.setTextSize(15 * metrics.density + 0.5f);
        headerPaint.setAntiAlias(true);
        labelPaint.setColor(Color.argb(0xff, 0x50, 0x50, 0x50));
        labelPaint.setTextSize(textSize);
        labelPaint.setAntiAlias(true);
        axisPaint.setColor(Color.argb(0xff, 0x50, 0x50, 0x50));
        axisPaint.setTextSize(textSize);
        axisPaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setColor(0xFF0000FF);

        linePaint = new Paint();
        linePaint.setColor(0xFFFF0000);

        // Seven points at 0, stepWidth, …, 6·stepWidth span the plot width. Integer division can
        // leave up to five pixels unused at the right: a width of 500 gives 83, so the last point
        // sits at 498.
        stepWidth = detailWidth / 6;
        originX = leftPadding;

        // Both gradients run vertically over the plot height. computeCurves replaces fillGradient
        // once the point heights are known; lineGradient keeps these bounds.
        lineGradient = new LinearGradient(0.0f, detailHeight, 0.0f, 0.0f, 0xff339ecd,
                0xff33d7d6, TileMode.MIRROR);
        fillGradient = new LinearGradient(0.0f, detailHeight, 0.0f, 0.0f, 0xffa686ff,
                0xff3dafff, TileMode.MIRROR);

        // Offscreen surface the size of the plot area. Translating its canvas down by detailHeight
        // makes y = 0 its bottom edge, so the same negative-upward path coordinates fall inside
        // it.
        offscreen = Bitmap.createBitmap((int) (detailWidth), (int) (detailHeight), Config.ARGB_8888);
        offscreenCanvas = new Canvas(offscreen);
        offscreenCanvas.translate(0, detailHeight);

        // The range must be known before the curves are scaled.
        computeRange();
        computeCurves();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The superclass result is immediately replaced, so the view always measures totalWidth by
        // totalHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(totalWidth, totalHeight);
    }

    LinearGradient lineGradient, fillGradient;
    Bitmap offscreen;
    Canvas offscreenCanvas;
    Paint linePaint, fillPaint;

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Moves the origin to the left end of the plot baseline; from here on, chart heights are
        // negative y values.
        canvas.translate(originX, detailHeight + topOffset);
        // Clearing first keeps the previous frame's curve from remaining in the bitmap.
        offscreen.eraseColor(Color.TRANSPARENT);

        offscreenCanvas.save();
        fillPaint.setShader(fillGradient);
        // The primary area goes into the bitmap with the value-based gradient. The secondary path
        // is painted straight onto the view before the bitmap, so the primary area covers it
        // wherever they overlap.
        offscreenCanvas.drawPath(curvePath, fillPaint);
        linePaint.setShader(lineGradient);
        canvas.drawPath(fillPath, linePaint);
        // Drawn at -detailHeight so the bitmap's bottom row lands on the baseline, matching
        // offscreenCanvas's translation.
        canvas.drawBitmap(offscreen, 0, -detailHeight, fillPaint);
        offscreenCanvas.restore();

        headerPaint.setTextAlign(Align.RIGHT);

        float zeroLen = labelPaint.measureText("00");
        // The y term cancels the canvas translation: (detailHeight + topOffset) + (-detailHeight -
        // topOffset) = 0, which leaves titleOffset - ascent. The text's ascent line therefore sits
        // titleOffset pixels below the view's top, with its right end at the plot's right edge.
        canvas.drawText(titleText, detailWidth, -detailHeight - topOffset + titleOffset - headerPaint.ascent(), headerPaint);

        // The grid and axes come after the paths, so they appear on top of the filled areas.
        drawGrid(canvas);
        drawXAxis(canvas);
        drawYAxis(canvas);

        if (animating)
        {
            copyValues();
            invalidate();
        }
        else
        {
            setDrawingCacheEnabled(true);
        }
    }

    /**
     * Draws five right-aligned labels up the left side: a unit label near the baseline and four
     * values, minValue + step·i, with step truncated to an int. The sum is a float, so with the
     * default range of 20 to 120 the step is 25 and the labels read 45.0, 70.0, 95.0 and 120.0.
     */
    private void drawYAxis(Canvas canvas)
    {
        String[] yAxisSetting = {"(bpm)", "50", "70", "90", "100"};
        // Each of the five entries gets a fifth of the full plot height, so the top label sits at
        // four fifths of detailHeight.
        final int stepHeight = detailHeight / yAxisSetting.length;
        int step = (int) ((maxValue - minValue) / 4);

        for (int i = 1; i < 5; i++)
        {
            String sss = "" + (minValue + (step * i));
            yAxisSetting[i] = sss;
        }

        axisPaint.setColor(0xFF000000);
        axisPaint.setTextSize(textSize);
        axisPaint.setTextAlign(Align.RIGHT);
        float zeroLen = axisPaint.measureText("00");

        for (int i = 0; i < yAxisSetting.length; i++)
        {
            if (i == 0)
            {
                // The unit label is raised 10 pixels above the baseline; the value labels sit
                // exactly on their slot heights.
                canvas.drawText(yAxisSetting[i], (int) (-zeroLen), -stepHeight * i - 10, axisPaint);
            }
            else
            {
                canvas.drawText(yAxisSetting[i], (int) (-zeroLen), -stepHeight * i, axisPaint);
            }
        }
    }

    /**
     * Centres each label under the point with the same index by shifting it left by half its
     * measured width. Baselines sit labelBaseline pixels below the plot baseline.
     */
    private void drawXAxis(Canvas canvas)
    {
        if (labels != null)
        {

            for (int i = 0; i < labels.length; i++)
            {
                labelPaint.setTextSize(textSize);
                float zeroLen = labelPaint.measureText(labels[i]);
                canvas.drawText(labels[i], stepWidth * i - zeroLen / 2,
                        +labelBaseline, labelPaint);

            }
        }
    }

    /**
     * Draws five grey horizontal lines at 0, 1/5, …, 4/5 of the plot height, then a black dot on
     * the baseline under each primary point's x.
     */
    private void drawGrid(Canvas canvas)
    {
        gridPaint.setAntiAlias(true);
        // draw grid
        gridPaint.setColor(0xFF000000);
        gridPaint.setStrokeWidth(1 * metrics.density);
        final int stepHeight = detailHeight / 5;
        gridPaint.setColor(Color.argb(0xff, 0xcc, 0xcc, 0xcc));
        // The lines end at the last point's x rather than at detailWidth.
        final int stepWidth2 = stepWidth * 6;
        for (int i = 0; i < 5; i++)
        {
            canvas.drawLine(0, -stepHeight * i, stepWidth2, -stepHeight * i, gridPaint);
        }

        gridPaint.setShader(null);
        gridPaint.setColor(0xFF000000);
        for (int i = 0; i < points.size(); i++)
        {
            canvas.drawCircle(points.get(i).pointX, 0, 4 * metrics.density, gridPaint);
        }

    }

    /**
     * Rebuilds both point lists and both paths from the current values and range, replacing the
     * old Path objects. Heights scale so minValue sits on the baseline and maxValue reaches
     * detailHeight - bottomMargin; with a range of 20 to 120, a value of 70 lands halfway up.
     */
    private void computeCurves()
    {
        points.clear();
        curvePath = new Path();
        altPoints.clear();
        fillPath = new Path();

        if (primaryValues != null)
        {
            int step = detailHeight - bottomMargin;

            float valueScaling = maxValue - minValue;

            for (int i = 0; i < primaryValues.length; i++)
            {
                // A zero range would divide by zero, so every point goes on the baseline instead.
                if (valueScaling == 0)
                {
                    points.add(new CurvePoint(stepWidth * i, 0));
                    altPoints.add(new CurvePoint(stepWidth * i, 0));

                }
                else
                {
                    points.add(new CurvePoint(stepWidth * i, -step * ((primaryValues[i] - minValue) / valueScaling)));
                    // The index comes from primaryValues' length, so secondaryValues must hold at
                    // least as many entries.
                    altPoints.add(new CurvePoint(stepWidth * i, -step * ((secondaryValues[i] - minValue) / valueScaling)));
                }
            }
            // Tangents and paths need two or more points; with fewer, both paths stay empty.
            if (points.size() > 1)
            {
                // Each tangent is a sixth of the span between the point's two neighbours, so the
                // curve passes through each point with a slope parallel to the line joining them.
                // The end points use their single neighbour. Interior points stepWidth apart get
                // tangentX = 2·stepWidth / 6.
                for (int i = 0; i < points.size(); i++)
                {
                    CurvePoint thisPoint = points.get(i);
                    CurvePoint thisPoint2 = altPoints.get(i);

                    // calculate tangents
                    if (i == 0)
                    {
                        final CurvePoint nextPoint = points.get(i + 1);
                        thisPoint.tangentX = (float) (nextPoint.pointX - thisPoint.pointX) / 6;
                        thisPoint.tangentY = (float) (nextPoint.pointY - thisPoint.pointY) / 6;

                        final CurvePoint nextPoint2 = altPoints.get(i + 1);
                        thisPoint2.tangentX = (float) (nextPoint2.pointX - thisPoint2.pointX) / 6;
                        thisPoint2.tangentY = (float) (nextPoint2.pointY - thisPoint2.pointY) / 6;
                    }
                    else if (i == points.size() - 1)
                    {
                        final CurvePoint oldPoint = points.get(i - 1);
                        thisPoint.tangentX = (float) (thisPoint.pointX - oldPoint.pointX) / 6;
                        thisPoint.tangentY = (float) (thisPoint.pointY - oldPoint.pointY) / 6;

                        final CurvePoint oldPoint2 = altPoints.get(i - 1);
                        thisPoint2.tangentX = (float) (thisPoint2.pointX - oldPoint2.pointX) / 6;
                        thisPoint2.tangentY = (float) (thisPoint2.pointY - oldPoint2.pointY) / 6;
                    }
                    else
                    {
                        final CurvePoint nextPoint = points.get(i + 1);
                        final CurvePoint oldPoint = points.get(i - 1);
                        thisPoint.tangentX = (float) (nextPoint.pointX - oldPoint.pointX) / 6;
                        thisPoint.tangentY = (float) (nextPoint.pointY - oldPoint.pointY) / 6;

                        final CurvePoint nextPoint2 = altPoints.get(i + 1);
                        final CurvePoint oldPoint2 = altPoints.get(i - 1);
                        thisPoint2.tangentX = (float) (nextPoint2.pointX - oldPoint2.pointX) / 6;
                        thisPoint2.tangentY = (float) (nextPoint2.pointY - oldPoint2.pointY) / 6;
                    }
                }

                // The loop runs over altPoints' size but reads points at the same index, so it
                // relies on both lists being filled together.
                for (int i = 0; i < altPoints.size(); i++)
                {
                    CurvePoint thisPoint = points.get(i);
                    CurvePoint thisPoint2 = altPoints.get(i);

                    if (i == 0)
                    {
                        curvePath.moveTo(thisPoint.pointX, thisPoint.pointY);
                        fillPath.moveTo(thisPoint2.pointX, thisPoint2.pointY);

                    }
                    else
                    {
                        final CurvePoint oldPoint = points.get(i - 1);
                        // The control points sit one tangent after the previous point and one
                        // tangent before this point.
                        curvePath.cubicTo(oldPoint.pointX + oldPoint.tangentX, oldPoint.pointY + oldPoint.tangentY,
                                thisPoint.pointX - thisPoint.tangentX, thisPoint.pointY - thisPoint.tangentY,
                                thisPoint.pointX, thisPoint.pointY);

                        final CurvePoint oldPoint2 = altPoints.get(i - 1);
                        // The control point equals the segment's start point, so each segment lies
                        // on the straight line between neighbouring values.
                        fillPath.quadTo(oldPoint2.pointX, oldPoint2.pointY, thisPoint2.pointX, thisPoint2.pointY);

                    }
                }

                // Index 6 is the last of the seven plotted values. Dropping to the baseline and
                // back to x = 0 closes the shape for filling.
                CurvePoint lPoint = points.get(6);
                curvePath.lineTo(lPoint.pointX, 0);
                curvePath.lineTo(0, 0);

                lPoint = altPoints.get(6);
                fillPath.lineTo(lPoint.pointX, 0);
                fillPath.lineTo(0, 0);

                // Heights are negative, so absolute values are compared to find the tallest
                // primary point.
                float max = -1000;
                for (int i = 0; i < points.size(); i++)
                {
                    if (Math.abs(points.get(i).pointY) > max)
                    {
                        max = Math.abs(points.get(i).pointY);
                    }
                }

                // The gradient spans from the baseline to the tallest primary point, so its
                // colours follow the data rather than the full plot height.
                fillGradient = new LinearGradient(0.0f, 0.0f, 0.0f, -max, 0xff006dc1,
                        0xff763dd5, TileMode.MIRROR);
            }
        }
    }

    /**
     * Scans both plotted series, then adds 20% headroom to the maximum; the default maximum of 100
     * becomes 120. The scanned minimum is then replaced by 20, the same floor setData applies, so
     * values passed through setData never plot below the baseline.
     */
    private void computeRange()
    {
        minValue = Float.MAX_VALUE;
        maxValue = 0;

        for (int i = 0; i < primaryValues.length; i++)
        {
            if (primaryValues[i] < minValue)
            {
                minValue = primaryValues[i];
            }

            if (primaryValues[i] > maxValue)
            {
                maxValue = primaryValues[i];
            }
        }
        for (int i = 0; i < secondaryValues.length; i++)
        {
            if (secondaryValues[i] < minValue)
            {
                minValue = secondaryValues[i];
            }

            if (secondaryValues[i] > maxValue)
            {
                maxValue = secondaryValues[i];
            }
        }

        maxValue *= 1.2;
        minValue = 20;
    }

    /**
     * One point in plot coordinates (y negative upward), plus the tangent that computeCurves
     * attaches for the cubic path.
     */
    class CurvePoint
    {
        float tangentX, tangentY, pointX, pointY;

        private CurvePoint(float x, float y)
        {
            pointX = x;
            pointY = y;

        }

        @Override
        public String toString()
        {
            String coordinates = ", " + pointY + ", x" + pointX;
            return coordinates;
        }
    }

    /**
     * The count comes from primaryValues, which has seven entries, so both input arrays must hold
     * at least seven.
     */
    private void copyValues()
    {
        for (int i = 0; i < primaryValues.length; i++)
        {
            secondaryValues[i] = secondaryInput[i];
            primaryValues[i] = primaryInput[i];
        }
    }

    /**
     * Sets both value series and the x-axis labels; values below 20 are raised to 20.
     */
    public void setData(float[] aValuesIn, float[] bValuesIn, String[] labels)
    {
        primaryInput = new Float[aValuesIn.length];
        secondaryInput = new Float[bValuesIn.length];
        this.labels = new String[labels.length];
        // The loop runs over the primary length, so bValuesIn and labels must be at least that
        // long. The copies keep later changes to the caller's arrays out of the chart.
        for (int i = 0; i < primaryInput.length; i++)
        {
            primaryInput[i] = aValuesIn[i];
            secondaryInput[i] = bValuesIn[i];
            this.labels[i] = labels[i];
            if (primaryInput[i] < 20)
            {
                primaryInput[i] = 20f;
            }
            if (secondaryInput[i] < 20)
            {
                secondaryInput[i] = 20f;
            }
        }
        // The title uses the raw last value, taken before the floor above, rounded to a whole
        // number: 62.4 gives ":62" after the resource string.
        titleText = context.getResources().getString(R.string.chart_bpm_time) + ":" + Math.round(aValuesIn[aValuesIn.length - 1]);

        copyValues();
        computeRange();
        computeCurves();
        invalidate();
    }

}
