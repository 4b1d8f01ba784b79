/*
 * Renders a steps chart into a mutable copy of a background drawable, and also draws its filled
 * path in onDraw. Data arrives through setDataValue, which stores running totals, or
 * setHighlightedData, which stores raw values. Both then run copyData, computeRange, computePoints
 * and computeCurve in that order. Most sizes scale from the bitmap against a 720×640 reference and
 * the rest from display density. getBitmapArray_ paints grid lines, y labels and point markers,
 * then translates the bitmap canvas to draw the fill path, title and value text. recycle frees the
 * bitmap, after which getBitmapArray_ cannot run.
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

public class StepsChartView extends View {
    private Paint fillPaint = new Paint();
    private Paint topTextPaint = new Paint();
    private Paint valueTextPaint = new Paint();
    private Paint gridPaint = new Paint();
    private Paint axisTextPaint = new Paint();
    private Paint yLabelPaint = new Paint();
    private Path curvePath = new Path();
    private float maxValue = 1500;
    private float minValue = 0;
    /**
     * Lifts every point and grid line by this many pixels above its scaled height.
     */
    private int gridOffset = 20;

    /**
     * rawData holds the values as given or accumulated; copyData mirrors them into maxData, which
     * the range and points are computed from.
     */
    private Float[] maxData;
    private Float[] rawData;
    private boolean animating = false;

    private DisplayMetrics metrics;
    private int offsetX = 0;
    private int offsetY = 0;
    private int leftMargin = 100;

    private int labelGap = 20;
    private int bottomGap = 30;
    private int xGap = 50;
    private int footerHeight = 50;


    private float stepWidth = 0;

    /**
     * Vertical unit of the header area above the chart, recomputed from the bitmap height.
     */
    private int unitHeight = 110;
    /**
     * X of the title and value text after the canvas is shifted by offsetX.
     */
    private int labelX = 100;
    private int viewHeight;
    private int viewWidth;
    private int chartWidth;
    private int chartHeight;
    private ArrayList<ChartPoint> dataPoints = new ArrayList<ChartPoint>();
    private LinearGradient gradient;
    private boolean dirty = false;
    private int textSize = 25;
    private String title = getResources().getString(R.string.records_title_steps);
    private String valueText = "0";
    /**
     * Last index included in the outlined polyline; setHighlightedData sets it and computeCurve
     * clamps it to the point count.
     */
    private int highlightIndex = 0;
    private ArrayList<ChartPoint> rawPoints = new ArrayList<ChartPoint>();
    private Paint strokePaint;
    private Paint pointFillPaint;
    /**
     * Background image decoded from a drawable; getBitmapArray_ draws into it and returns it.
     */
    public Bitmap bitmap;

    private Canvas canvas;

    public StepsChartView(Context context, int todaySteps) {
        super(context);
        title = context.getString(R.string.records_title_steps);
        valueText = "" + todaySteps;
        // Mutable and unscaled, so a Canvas can draw into it and its pixel size matches the
        // resource file.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        options.inMutable = true;
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.chart_steps,options);
        canvas = new Canvas(bitmap);
        metrics = context.getResources().getDisplayMetrics();
        // Example: a 720 px wide bitmap gives 26.5, which truncates to 26; a 1080 px bitmap gives
        // 39.
        textSize = (int)(26f * bitmap.getWidth() / 720 + 0.5f);
        footerHeight = 40 * bitmap.getHeight() / 640;
        leftMargin = (int)(43f * metrics.density);
        labelGap = (int)(0f * metrics.density);
        xGap = (int)(0f * metrics.density);
        axisTextPaint.setColor(Color.argb(255, 0, 0, 0));
        axisTextPaint.setTextSize(textSize);
        axisTextPaint.setAntiAlias(true);

        yLabelPaint.setColor(Color.argb(255, 0, 0, 0));
        yLabelPaint.setTextSize(textSize);
        yLabelPaint.setAntiAlias(true);

        topTextPaint.setColor(Color.argb(255, 255, 255, 255));
        topTextPaint.setTextSize(30.5f * bitmap.getWidth() / 720);
        topTextPaint.setAntiAlias(true);

        valueTextPaint.setColor(Color.argb(255, 255, 255, 255));
        valueTextPaint.setTextSize(50.5f * bitmap.getWidth() / 720);
        valueTextPaint.setAntiAlias(true);


        // A 640 px tall bitmap gives a 370 px chart area.
        chartHeight = 370 * bitmap.getHeight() / 640;


        chartWidth = bitmap.getWidth();
        // Divides the chart width into 24 equal steps, so point k is at k * stepWidth.
        stepWidth = (chartWidth - leftMargin ) / 24f;
        viewHeight = chartHeight + bottomGap + xGap + footerHeight;
        viewWidth = chartWidth;


        // Subtracting leftMargin cancels the later translate by offsetX, so the text starts 100 px
        // in on a 720 px bitmap.
        labelX = (int)(100f * bitmap.getWidth() / 720f)- leftMargin;
        unitHeight = (int) (30f * bitmap.getHeight() / 640);

        // 绘制阴影和曲线
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(255);
        gradient = new LinearGradient(0,chartHeight, 0, 0, Color.argb(150, 255, 255, 255),
                Color.argb(50, 255, 255, 255), Shader.TileMode.MIRROR);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(6f * bitmap.getWidth() / 720);
        fillPaint.setShader(gradient);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(2.5f * bitmap.getWidth() / 720);
        strokePaint.setAntiAlias(true);

        pointFillPaint = new Paint();
        pointFillPaint.setStyle(Paint.Style.FILL);
        pointFillPaint.setColor(Color.WHITE);
        offsetX = leftMargin;
        // Baseline of the drawn chart: chart height plus six header units, e.g. 370 + 6*30 = 550
        // on a 640 px bitmap.
        offsetY = chartHeight + unitHeight*6;
    }



    /**
     * Grid lines, labels and points are drawn before the translate because they add offsetY and
     * offsetX themselves. The path and text after it rely on the translated origin. The translate
     * is not restored.
     */
    public Bitmap getBitmapArray_() {
        drawGridLines(canvas);
        drawYLabels(canvas);
        drawPoints(canvas);
        canvas.translate(offsetX, offsetY);
        canvas.drawPath(curvePath, fillPaint);
        // Example at 640 px height: -370 - 30*3.75 = -482.5, i.e. 67.5 px from the top with
        // offsetY 550; the value text sits 75 px lower.
        canvas.drawText(title, labelX, -chartHeight - unitHeight*3.75f, topTextPaint);
        //值的起始位置偏移量
        float valueOffset = 75f * bitmap.getHeight() / 640;
        canvas.drawText(valueText, labelX, -chartHeight - unitHeight*3.75f + valueOffset, valueTextPaint);
        return  bitmap;
    }

    /**
     * Sets bitmap and canvas to null after recycling, so the loop body runs once and a second call
     * does nothing.
     */
    public void recycle(){
        if(bitmap != null){
            while(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
                canvas = null;
                bitmap = null;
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
        // Here the baseline is chartHeight + bottomGap below the view top, not offsetY as in the
        // bitmap drawing.
        canvas.translate(offsetX, chartHeight + bottomGap);
        canvas.drawPath(curvePath, fillPaint);
        // While animating is set, each frame recopies rawData and requests another draw.
        if (animating) {
            copyData();
            invalidate();
        }


    }

    /**
     * Labels three grid lines, skipping index 0 because the baseline has no label.
     */
    private void drawYLabels(Canvas canvas) {
        yLabelPaint.setColor(Color.WHITE);
        yLabelPaint.setTextSize(chartWidth * 20f / 720);
        String[] unit = new String[]{"250", "500", "750", "1000"};
        // Example: maxValue 420 gives interval round(105) = 105, so the drawn labels are 105, 210
        // and 315.
        int interval = Math.round(maxValue / (float)unit.length);
        for(int i = 0; i < unit.length;i++){
            unit[i] = String.format("%d",interval * i);
        }

        int unitHeight = chartHeight / unit.length;
        float unitTextOffWidth =5f * metrics.density;
        for (int i = 1; i < unit.length; i++) {
            canvas.drawText(unit[i], unitTextOffWidth, offsetY - unitHeight * i - gridOffset, yLabelPaint);
        }
    }
    private void drawPoints(Canvas canvas){
        canvas.save();
        canvas.translate(offsetX, offsetY);
        // Integer arithmetic: a 720 px bitmap gives 2, and a 1079 px bitmap still gives 2.
        float pointWidth =2 * bitmap.getWidth() / 720;
        for(int i=0;i < dataPoints.size();i++){
            ChartPoint point = dataPoints.get(i);
            canvas.drawCircle(point.x,point.y, pointWidth,pointFillPaint);
            canvas.drawCircle(point.x,point.y ,pointWidth,strokePaint);
        }
        canvas.restore();
    }


    private void drawGridLines(Canvas canvas) {
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(metrics.density * 0.5f);
        // chartHeight / 4 is integer division, so four lines at quarter heights end at the top of
        // the scale.
        float lineGap = chartHeight / 4;
        gridPaint.setColor(Color.argb(180,255,255,255));
        for(int i = 1; i <= 4; i++){
            canvas.drawLine(0, offsetY - lineGap * i - gridOffset, chartWidth, offsetY - lineGap * i - gridOffset, gridPaint);
        }
    }

    /**
     * 计算数据点
     */
    private void computePoints() {
        rawPoints.clear();
        final int height = chartHeight;
        float gap = (maxValue - minValue);
        for (int i = 0; i < maxData.length; i++) {
            if (gap == 0) {
                rawPoints.add(new ChartPoint(i * stepWidth, 0));
            } else {
                rawPoints.add(new ChartPoint(i * stepWidth, -gridOffset + -((maxData[i] - minValue)
                        / gap) * height));
            }
        }
    }
    /**
     * 计算曲线控制点
     */
    private void computeCurve() {
        // 第一步，计算数据点
        dataPoints.clear();
        // Each point's y is -gridOffset - (value / range) * chartHeight, measured upward from the
        // baseline at y 0.
        curvePath = new Path();
        if (dataPoints == null) {
            return;
        }
        final int height = chartHeight;
        float gap = (maxValue - minValue);
        for (int i = 0; i < maxData.length; i++) {

            if (gap == 0) {
                dataPoints.add(new ChartPoint(i * stepWidth, 0));
            } else {
                dataPoints.add(new ChartPoint(i * stepWidth, -gridOffset + -((maxData[i] - minValue)
                        / gap) * height));
            }
        }

        // 第二部，计算控制点
        if (dataPoints.size() > 1) {
            for (int i = 0; i < dataPoints.size(); i++) {
                ChartPoint point = dataPoints.get(i);
                if (i == 0) {
                    ChartPoint next = dataPoints.get(i + 1);
                    point.controlX = ((next.x - point.x) / 6);
                    point.controlY = ((next.y - point.y) / 6);
                } else if (i == dataPoints.size() - 1) {
                    ChartPoint prev = dataPoints.get(i - 1);
                    point.controlX = ((point.x - prev.x) / 6);
                    point.controlY = ((point.y - prev.y) / 6);
                } else {
                    ChartPoint next = dataPoints.get(i + 1);
                    ChartPoint prev = dataPoints.get(i - 1);
                    point.controlX = ((next.x - prev.x) / 6);
                    point.controlY = ((next.y - prev.y) / 6);
                }
            }
            // 开始计算
            for (int i = 0; i < dataPoints.size(); i++) {
                ChartPoint point = dataPoints.get(i);
                if (i == 0) {
                    curvePath.moveTo(point.x, point.y);
                } else {
                    ChartPoint prev = dataPoints.get(i - 1);
                    // Only points 0 through highlightIndex are joined with straight lines; later
                    // points are left out of the path.
                    if (i < highlightIndex +1) {
                        curvePath.lineTo(point.x, point.y);
                    }
                }
            }

            // Keeps highlightIndex a valid index so the closing step can read that point.
            if (highlightIndex>= dataPoints.size()){
                highlightIndex = dataPoints.size() - 1;
            }

            // 封闭到基线，形成填充区域
            ChartPoint point = dataPoints.get(highlightIndex);
            // Drops from the last outlined point to the baseline and back to x 0; the FILL style
            // closes the shape. Example: highlightIndex 3 outlines points 0 to 3 and fills below
            // them.
            curvePath.lineTo(point.x,0);
            curvePath.lineTo(0,0);

        }
    }



    /**
     * Stores running totals, e.g. [100, 50, 0, 200] becomes [100, 150, 150, 350]. highlightIndex
     * keeps its previous value (0 at first).
     */
    public void setDataValue(double[] values) {
        rawData = new Float[values.length];
        maxData = new Float[values.length];

        float currentValue = 0;

        for(int k =0; k<values.length;k++) {
            currentValue += values[k];
            rawData[k] = currentValue ;
        }
        copyData();
        computeRange();
        computePoints();
        computeCurve();
    }

    public void setHighlightedData(double[] values,int highlightIndex,int index) {
        rawData = new Float[values.length];
        maxData = new Float[values.length];
        this.highlightIndex = highlightIndex;
        for(int k =0; k<values.length;k++) {
            rawData[k] = (float)values[k];
            // With index > 0, every entry after index is set to 0, e.g. index 5 zeroes entries 6
            // and beyond; index 0 keeps all values.
            if (index > 0 && index < k){
                rawData[k] = 0f;
            }
        }
        copyData();
        computeRange();
        computePoints();
        computeCurve();
    }

    /**
     * maxData must already have the length of rawData; both setters allocate them together.
     */
    private void copyData() {
        for(int k=0; k<rawData.length;k++){
            maxData[k] = rawData[k];
        }
    }

    private void computeRange() {
        minValue = Float.MAX_VALUE;
        maxValue = 0;

        for (int i = 0; i < maxData.length; i++) {
            if (maxData[i] < minValue) {
                minValue = maxData[i];
            }
            if (maxData[i] > maxValue) {
                maxValue = maxData[i];
            }
        }
        // 增加20%的空间显示
        maxValue = (float) (maxValue * 1.2);
        // Ensures a range of at least 50 with minValue 0, so an all-zero series still scales
        // without dividing by zero.
        if (maxValue < 50) {
            maxValue = 50;
        }
        minValue = 0;
    }



    /**
     * One chart vertex in translated coordinates, with up as negative y; the control fields hold
     * tangent offsets set by computeCurve.
     */
    class ChartPoint {
        float x;
        float y;
        float controlX;
        float controlY;

        private ChartPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return ", " + this.y;
        }
    }
}
