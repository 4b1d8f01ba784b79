/*
 * Draws a seven-point calorie chart: a smooth filled area with a caption, date labels along the
 * bottom, value labels on the left and a grey grid. setData copies the inputs and builds the
 * caption from the average per day. It then runs syncValues, computeRange and computeCurve in that
 * order and calls invalidate. onDraw moves the origin to the bottom-left corner of the plot, so
 * heights are negative y values. It paints the clipped fill first, then the caption, the labels
 * and the grid. Sizes come from display density and two dimension resources, and onMeasure always
 * reports that fixed size.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class CalorieChartView extends View
{
    private Paint                 fillPaint         = new Paint();
    private Paint                 topLabelPaint     = new Paint();
    private Paint                 gridPaint         = new Paint();
    private Paint                 xLabelPaint       = new Paint();
    private Paint                 yLabelPaint       = new Paint();
    private Path                  curvePath         = new Path();
    /**
     * Top of the vertical scale. computeRange replaces it with 1.2 times the largest value, and
     * the y-axis labels are quarters of it.
     */
    private float                 maxValue          = 8800;
    private float                 minValue          = 0;
    /**
     * Lifts every data point this many pixels above its scaled height, so a value equal to
     * minValue sits 20 px above the baseline.
     */
    private int                   gridMargin        = 20;
    private boolean                    dirty = false;

    private Float[]               values;
    private String[]              labels;
    /**
     * The range and the curve are computed from these values, not from values. Its length of
     * seven, fixed in the constructor, is the count syncValues copies.
     */
    private Float[]               normalizedValues;

    private DisplayMetrics        metrics;
    /**
     * Horizontal translation applied in onDraw so that x = 0 of every point and label lands after
     * the left label column.
     */
    private int                   offsetX           = 0;

    private int                   leftPadding       = 100;

    private int                   halfBarWidth      = 20;

    private int                   topPadding        = 50;
    private int                   xLabelGap         = 40;
    private int                   xLabelHeight      = 40;
    private int                   backgroundHeight;
    private int                   backgroundWidth;
    private int                   barSpacing        = 0;

    private int topTextGap = 10;

    private int                   viewHeight;
    private int                   viewWidth;
    /**
     * Rebuilt by computeCurve; x and y are in the translated canvas space, where 0 is the baseline
     * and up is negative.
     */
    private ArrayList<ChartPoint> dataPoints        = new ArrayList<ChartPoint>();
    private LinearGradient        gradient;
    private boolean                    animated          = false;
    private int                   textSize          = 25;
    private String                topText           = "Total Calorie Burned 5500";
    private Region                clipRegion        = new Region();

    public CalorieChartView(Context context)
    {
        super(context);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Sample data shown until setData is called; curvePath stays empty until then, so only the
        // text, labels and grid appear.
        values = new Float[] { 6000f, 4500f, 2200f, 2580f, 3200f, 4000f, 0f };
        normalizedValues = new Float[] { 6000f, 4500f, 2200f, 2580f, 3200f, 4000f, 0f };
        labels = new String[] { "10/17", "18", "19", "20", "21", "22", "23" };

        metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. density 2.0 gives 28.5
        // and then 28.
        textSize = (int) (14f * metrics.density + 0.5f);

        topText = context.getResources().getString(R.string.exercise_calorie_chart_view_top_text);
        topPadding = (int) (20f * metrics.density);
        topTextGap = (int) (8f * metrics.density);
        xLabelHeight = (int) (20f * metrics.density);
        leftPadding = (int) (50f * metrics.density);
        halfBarWidth = (int) (7f * metrics.density);
        xLabelGap = (int) (20f * metrics.density);

        xLabelPaint.setColor(Color.argb(255, 80, 80, 80));
        xLabelPaint.setTextSize(textSize);
        xLabelPaint.setAntiAlias(true);

        yLabelPaint.setColor(Color.argb(255, 80, 80, 80));
        yLabelPaint.setTextSize(textSize);
        yLabelPaint.setAntiAlias(true);

        topLabelPaint.setColor(Color.argb(200, 254, 165, 66));
        topLabelPaint.setTextSize(15f * metrics.density + 0.5f);
        topLabelPaint.setAntiAlias(true);

        backgroundHeight = context.getResources().getDimensionPixelSize(R.dimen.m_chart_detail_background_height);
        backgroundWidth = context.getResources().getDimensionPixelSize(R.dimen.m_chart_detail_background_width);
        backgroundWidth += (25f * metrics.density);

        //间距
        barSpacing = backgroundWidth / 6;
        // barSpacing is backgroundWidth / 6, so seven points run from x 0 to backgroundWidth. Half
        // a spacing is added to viewWidth so that a label centred on the last point still fits.
        halfBarWidth = (int) (0.5f * barSpacing);

        // Height adds the padding above the plot and the label band below it to the plot height.
        viewHeight = backgroundHeight + topPadding + xLabelGap + xLabelHeight;
        viewWidth = backgroundWidth + leftPadding + halfBarWidth;

        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(255);

        // The shader spans y 0 to backgroundHeight, while the path lies at negative y. MIRROR
        // tiling reflects the gradient into that range, so the fill is darker near the baseline.
        gradient = new LinearGradient(0, backgroundHeight, 0, 0, Color.argb(200, 254, 165, 66), Color.argb(100, 254, 165, 66),
            Shader.TileMode.MIRROR);
        fillPaint.setShader(gradient);

        offsetX = leftPadding;

        // In translated coordinates this is the plot area plus the top padding, from x 0 to
        // backgroundWidth. It keeps the curve's fill from spilling left or right of the grid.
        clipRegion.set(0, -(backgroundHeight + topPadding), backgroundWidth, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // After this translate, (0,0) is the bottom-left of the plot and every draw call below
        // uses negative y for height.
        canvas.translate(offsetX, backgroundHeight + topPadding);

        canvas.save();
        // The save/restore pair limits the clip to the fill, so the text and labels can draw
        // outside the plot.
        canvas.clipPath(clipRegion.getBoundaryPath(), Region.Op.INTERSECT);
        canvas.drawPath(curvePath, fillPaint);
        canvas.restore();

        final float topTextWidth = topLabelPaint.measureText(topText);
        // Right-aligns the caption with the plot's right edge, topTextGap pixels above the plot
        // top.
        canvas.drawText(topText, backgroundWidth - topTextWidth, -backgroundHeight - topTextGap, topLabelPaint);

        drawXLabels(canvas);
        drawYAxisLabels(canvas);
        drawGrid(canvas);

        // While dirty is set, each frame recopies values into normalizedValues and schedules
        // another draw.
        if(dirty){
            syncValues();
            invalidate();
        }
    }

    /**
     * Writes five right-aligned labels at quarter heights of the plot, from 0 at the baseline up
     * to maxValue at the top.
     */
    private void drawYAxisLabels(Canvas canvas)
    {
        yLabelPaint.setColor(Color.BLACK);
        yLabelPaint.setTextSize(textSize);

        String[] unit = new String[]{"0","250", "500", "750", "1000"};
        // Example: maxValue 7200 gives interval 1800, so the labels are 0, 1800, 3600, 5400 and
        // 7200.
        int interval = (int) (maxValue / 4f);
        for(int i = 0; i < unit.length;i++){
            unit[i] = ""+interval * i;
        }

        final float unitWidth = yLabelPaint.measureText("00");
        yLabelPaint.setTextAlign(Paint.Align.RIGHT);
        // Four steps between five labels, so the last label sits at the plot top,
        // -backgroundHeight.
        int unitHeight = backgroundHeight / (unit.length - 1);

        for (int i = 0; i < unit.length; i++)
        {
            // The baseline label is raised 10 px so it does not drop below the bottom grid line.
            if (i == 0) {
                canvas.drawText(unit[i],(int)(-unitWidth), -unitHeight * i - 10, yLabelPaint);
            } else if (i == unit.length - 1)
            {
                canvas.drawText(unit[i],(int)(-unitWidth), -unitHeight * i, yLabelPaint);
            } else
            {
                canvas.drawText(unit[i],(int)(-unitWidth), -unitHeight * i, yLabelPaint);
            }
        }
    }

    /**
     * Centres each label under the point with the same index, xLabelHeight pixels below the
     * baseline.
     */
    private void drawXLabels(Canvas canvas)
    {
        if (labels != null)
        {
            for (int i = 0; i < labels.length; i++)
            {
                xLabelPaint.setTextSize(textSize);
                final float textWidth = xLabelPaint.measureText(labels[i]);
                canvas.drawText(labels[i], barSpacing * i - textWidth / 2, 0 + xLabelHeight, xLabelPaint);
            }
        }
    }

    private void drawGrid(Canvas canvas)
    {
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(metrics.density * 1f);
        // The grid splits the height into fifths with six horizontal lines, while the y labels use
        // quarters.
        int lineGap = backgroundHeight / 5;
        gridPaint.setColor(Color.argb(255, 204, 204, 204));
        for (int i = 0; i < 6; i++)
        {
            canvas.drawLine(0, -lineGap * i, backgroundWidth, -lineGap * i, gridPaint);
        }
        canvas.drawLine(0, 0, 0, -lineGap * 5, gridPaint);
        canvas.drawLine(backgroundWidth, 0, backgroundWidth, -lineGap * 5, gridPaint);

        gridPaint.setColor(Color.BLACK);
        // Marks each point's x position with a dot on the baseline, not on the curve.
        for (int k = 0; k < dataPoints.size(); k++)
        {
            ChartPoint point = dataPoints.get(k);
            canvas.drawCircle(point.x, 0, 4f * metrics.density,gridPaint);
        }
    }

    /**
     * One curve vertex. controlX/controlY hold the tangent offset used to place the Bezier handles
     * on either side of it.
     */
    class ChartPoint
    {
        float x;
        float y;
        float controlX;
        float controlY;

        private ChartPoint(float x, float y)
        {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString()
        {
            return ", " + this.y;
        }
    }

    /**
     * Rebuilds dataPoints and curvePath from normalizedValues. Each point is scaled against
     * maxValue - minValue, and consecutive points are joined with cubic Beziers. The shape is then
     * closed down to the baseline, so fillPaint fills the area under the curve.
     */
    private void computeCurve()
    {
        dataPoints.clear();
        curvePath = new Path();

        if (dataPoints == null)
        {
            return;
        }
        final int height = backgroundHeight;
        float gap = (maxValue - minValue);
        for (int i = 0; i < normalizedValues.length; i++)
        {

            if (gap == 0)
            {
                dataPoints.add(new ChartPoint(i * barSpacing, 0));
            } else
            {
                // Example: value 6000, range 0..7200 and a 200 px plot give y = -20 -
                // (6000/7200)*200, about -186.7.
                dataPoints.add(new ChartPoint(i * barSpacing, -gridMargin + -((normalizedValues[i] - minValue) / gap) * height));
            }
        }
        if (dataPoints.size() > 1)
        {
            for (int i = 0; i < dataPoints.size(); i++)
            {
                ChartPoint point = dataPoints.get(i);
                if (i == 0)
                {
                    // End points use the one-sided difference to their neighbour. Interior points
                    // use (next - prev) / 6, which makes the curve pass smoothly through each
                    // vertex.
                    ChartPoint next = dataPoints.get(i + 1);
                    point.controlX = ((next.x - point.x) / 6);
                    point.controlY = ((next.y - point.y) / 6);
                } else if (i == dataPoints.size() - 1)
                {
                    ChartPoint prev = dataPoints.get(i - 1);
                    point.controlX = ((point.x - prev.x) / 6);
                    point.controlY = ((point.y - prev.y) / 6);
                } else
                {
                    ChartPoint next = dataPoints.get(i + 1);
                    ChartPoint prev = dataPoints.get(i - 1);
                    point.controlX = ((next.x - prev.x) / 6);
                    point.controlY = ((next.y - prev.y) / 6);
                }
            }
            for (int i = 0; i < dataPoints.size(); i++)
            {

                ChartPoint point = dataPoints.get(i);
                if (i == 0)
                {
                    curvePath.moveTo(point.x, point.y);
                } else
                {
                    ChartPoint prev = dataPoints.get(i - 1);
                    // The first handle leaves prev along its tangent and the second approaches
                    // point against its tangent, so adjacent segments share a direction at every
                    // vertex.
                    curvePath.cubicTo(prev.x + prev.controlX, prev.y + prev.controlY, point.x - point.controlX, point.y - point.controlY, point.x, point.y);
                }
            }

            // 封闭到基线，形成填充区域
            final ChartPoint last = dataPoints.get(6);
            // The fill closes from the last of the seven points down to the baseline and back to x
            // 0.
            curvePath.lineTo(last.x, 0);
            curvePath.lineTo(0, 0);
            curvePath.close();
        }
    }

    /**
     * The scale is always anchored at 0, and 20% headroom is added above the largest value, e.g. a
     * peak of 6000 gives maxValue 7200.
     */
    private void computeRange()
    {

        minValue = Float.MAX_VALUE;
        maxValue = 0;

        for (int i = 0; i < normalizedValues.length; i++)
        {
            if (normalizedValues[i] < minValue)
            {
                minValue = normalizedValues[i];
            }
            if (normalizedValues[i] > maxValue)
                maxValue = normalizedValues[i];
        }

        maxValue = (float) (maxValue * 1.2);

        minValue = 0;
    }

    /**
     * labels must be at least as long as values, and values needs at least seven entries because
     * syncValues copies indexes 0 to 6. Entries beyond the seventh are stored but not plotted.
     */
    public void setData(float[] values, String[] labels, int length, int days)
    {
        this.values = new Float[values.length];
        this.labels = new String[labels.length];

        int totalValue = 0;
        int remainValues = 0;

        for (int i = 0; i < values.length; i++)
        {
            if (values[i] > 0)
            {
                remainValues++;
            }

            // The running total is truncated to int at each step, so fractional values are dropped
            // as they are added.
            totalValue = (int) (totalValue + values[i]);
            this.values[i] = values[i];
            this.labels[i] = labels[i];
        }

        if (totalValue != 0 && days != 0)
        {
            // Integer average per day, e.g. 21480 over 7 days gives 3068; if the total or days is
            // 0 the caption shows 0.
            totalValue = totalValue / days;
        }else{
            totalValue = 0;
        }
        // Each call rebuilds topText from the base caption and the current average.
        topText = getContext().getResources().getString(R.string.exercise_calorie_chart_view_top_text) + " " + totalValue + " kcal";

        // Order matters: the range needs the synced values, and the curve needs the range.
        syncValues();
        computeRange();
        computeCurve();

        invalidate();
    }

    /**
     * Copies exactly seven entries from values into normalizedValues.
     */
    private void syncValues(){
        for(int i=0;i<7;i++){
            normalizedValues[i] = values[i];
        }
    }
}
