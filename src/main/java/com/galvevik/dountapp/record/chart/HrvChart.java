/*
 * Draws a heart-rate-variability chart into a mutable copy of the chart_hrv drawable and hands
 * back that bitmap. The result has gridlines, labels, dots, a gradient fill under the line, a
 * title and a plain number. The constructor scales every size from the decoded bitmap against a
 * 720x640 reference. A data setter then fills values, fixes the range at 100 and rebuilds the
 * point list and path. getBitmapArray_ paints onto the shared canvas, and release recycles the
 * bitmap. Called before any setter, getBitmapArray_ draws no dots or fill and labels the axis from
 * the initial 1500.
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

public class HrvChart extends View {

    /**
     * Copy of rawValues read by computeRange and buildPath; reallocated alongside rawValues by
     * each setter.
     */
    private Float[] values;//数据值
    private Paint strokePaint;
    private Paint	fillPaint = new Paint();

    private Paint	avgTextPaint = new Paint(); //文本画笔
    private Paint	valueTextPaint = new Paint();//值画笔
    private Paint	gridPaint = new Paint();
    private Paint	blackTextPaint = new Paint();
    private Paint	axisTextPaint = new Paint();
    private Paint dotPaint;
    private android.graphics.Path 	path = new android.graphics.Path();


    /**
     * Pixel rise of a value of 100 above the zero-value line: 370/640 of the bitmap height.
     */
    private int chartHeight;

    private float   maxValue = 1500;
    private float   minValue = 0;

    /**
     * Offset between the fill baseline at y=0 and a zero value's y; drawPoints compares y with
     * -bottomPadding to omit zero values.
     */
    private int	bottomPadding = 20;


    private boolean	animate = false;

    private int 	offsetX = 0, offsetY = 0;
    private int 	leftMargin = 100, rightMargin = 20, topMargin = 30, bottomMargin = 50;//边界值
    private int	labelMargin = 50;
    private float	xStep = 0;
    private Float[]	rawValues;
    private int		chartWidth;
    private int     labelOffset = 110;

    private int textX = 100;

    /**
     * Rebuilt by buildPath with one entry per value, relative to (offsetX, offsetY) with y growing
     * negative upward.
     */
    private ArrayList<ChartPoint>	points = new ArrayList<ChartPoint>();
    private int 					totalWidth;
    private int 					totalHeight;

    public	Bitmap	bitmap;
    private boolean	unused = false;
    private	Canvas	canvas;
    private DisplayMetrics metrics;

    private int textSize = 25;  //文本大小

    private String title = getResources().getString(R.string.records_title_max_heartrate);  //标题
    private String valueText="0 bpm";  //值

    /**
     * Last index the line reaches; clamped by buildPath to the final point only.
     */
    private int highlightIndex=0;
    private LinearGradient gradient;

    class ChartPoint{
        float x;
        float y;
        float controlX;
        float controlY;

        /**
         * 构造器
         *
         * @param x x坐标
         * @param y y坐标
         */
        private ChartPoint(float x, float y){
            this.x = x;
            this.y = y;
        }

        /**
         * 重写了toString方法
         *
         * @return 返回字符串
         */
        @Override
        public String toString(){
            return ", " + y;
        }
    }

    private ArrayList<ChartPoint> nodes = new ArrayList<ChartPoint>();

    /**
     * The value is shown as a bare number with no unit, under the HRV title string.
     */
    public HrvChart(Context context,int value) {
        super(context);

        title=context.getString(R.string.heart_rate_variability);
        valueText=""+value;

        // Mutable for the Canvas, unscaled so the resource's own pixel size drives every derived
        // size.
        BitmapFactory.Options	opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inScaled = false;
        opt.inMutable = true;

        // 读取图片资源
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.chart_hrv, opt);
        canvas = new Canvas(bitmap);
        metrics = context.getResources().getDisplayMetrics();

        // Scaled against height 640: 26 px text on a 640 px bitmap, 13 on a 320 px one.
        textSize= (int) ((float)bitmap.getHeight()*26.0f/640.0f+0.5f); //字体大小
        labelMargin = (int)((float)bitmap.getHeight()*40.0f/640.0f); //X轴文本空间
        leftMargin = (int)(metrics.density * 40);//y轴的位置

        rightMargin = (int)(metrics.density * 0); //  看不见
        bottomMargin = (int)(metrics.density * 0);   //看不见

        //初始化paint
        blackTextPaint.setColor(Color.argb(0xFF, 0, 0, 0));
        blackTextPaint.setTextSize(textSize);
        blackTextPaint.setAntiAlias(true);

        axisTextPaint.setColor(Color.argb(0xFF, 0, 0, 0));
        axisTextPaint.setTextSize(textSize);
        axisTextPaint.setAntiAlias(true);


        avgTextPaint.setColor(Color.argb(0xFF, 255, 255, 255));
        avgTextPaint.setTextSize((float)bitmap.getWidth()*30.5f/720.0f);
        avgTextPaint.setAntiAlias(true);

        valueTextPaint.setColor(Color.argb(0xFF, 255, 255, 255));
        valueTextPaint.setTextSize((float)bitmap.getWidth()*50.5f/720.0f);
        valueTextPaint.setAntiAlias(true);

        chartHeight = bitmap.getHeight()*370/640;//绘制区域高动态

        chartWidth = bitmap.getWidth();
        // After the offsetX translation this lands at w*100/720 bitmap pixels, i.e. 100 on a 720
        // px bitmap.
        textX = bitmap.getWidth()*100/720-leftMargin;
        labelOffset = bitmap.getHeight()*30/640;

        // 96 gaps, so value 96 reaches chartWidth - leftMargin and any beyond run off the right.
        xStep = (chartWidth - leftMargin) / 96f;

        totalHeight = chartHeight + topMargin + bottomMargin + labelMargin;
        totalWidth = chartWidth + leftMargin + rightMargin;

        //设置fillPaint的属性
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(0xFF);//alpha

        // Alpha 0x32 at y=0 and 0x96 at y=chartHeight; MIRROR reflects it onto the negative y of
        // the path, so opacity rises toward the top of the value range.
        gradient= new LinearGradient( 0,chartHeight, 0, 0, Color.argb(0x96, 255, 255, 255),
                Color.argb(0x32, 255, 255, 255), Shader.TileMode.MIRROR);//上升渐变色
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth((float)bitmap.getWidth()*6.0f/720.0f);
        fillPaint.setShader(gradient);


        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStrokeWidth((float)bitmap.getWidth()*2.5f/720.0f);
        strokePaint.setAntiAlias(true);

        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFFFFFFFF);

        offsetX = leftMargin;
        // Equals 550/640 of the bitmap height and is the origin for dots, fill and texts.
        offsetY=chartHeight +labelOffset*6;//Y轴偏移量

    }

    /**
     * Dots are drawn under save/restore; the following translation stays on the canvas so the fill
     * and texts share it. On a 640 px bitmap the title sits at 550-482.5 = 67.5 px from the top
     * and the number at 142.5.
     */
    public Bitmap getBitmapArray_()
    {
        drawGrid(canvas);
        drawAxisLabels(canvas);
        drawPoints(canvas);

        canvas.translate(offsetX, offsetY);

        canvas.drawPath(path, fillPaint);
        canvas.drawText(title, textX, -chartHeight -labelOffset*3.75f, avgTextPaint);
        canvas.drawText(valueText,textX, -chartHeight -labelOffset*3.75f+bitmap.getHeight()*75.0f/640.0f, valueTextPaint);
        return this.bitmap;
    }
    /**
     * One pass recycles and nulls bitmap and canvas; call it only after getBitmapArray_ is
     * finished.
     */
    public void release()
    {
        if(bitmap!=null)
        {
            while (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                canvas=null;
                bitmap=null;
            }
        }
    }
    /*
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measured size is the constructor's totals, ignoring the specs.
        setMeasuredDimension(totalWidth, totalHeight);
    }
    /*
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.translate(offsetX, chartHeight+topMargin);
        //path是曲线的路径，fillPaint是它的画笔。这里绘制上边的阴影
        canvas.drawPath(path, fillPaint);

        if (animate) {
            copyValues();
            invalidate();
        }

    }



    /**
     * maxValue is 100 after computeRange, so lowLimit = 25 and the labels read 25, 50, 75 on
     * gridlines 1 to 3; the 0 label is skipped and the top line stays bare.
     */
    private void drawAxisLabels(Canvas canvas) {
        axisTextPaint.setColor(0xFFFFFFFF);
        axisTextPaint.setTextSize(((float)chartWidth*20.0f/720.0f));
        String[] labels =new String[]{"250","500","750","1000"};

        int lowLimit = Math.round(maxValue/labels.length);
        for (int i=0; i<labels.length; i++){
            labels[i] = String.format("%d",lowLimit*i);
        }


        int hStep = chartHeight/labels.length;

        float	padding = 5*metrics.density;
        for (int i = 1; i < labels.length; i++) {
            canvas.drawText(labels[i], padding, offsetY - hStep*i - bottomPadding - padding  , axisTextPaint);
        }


    }

    /**
     * Radius is truncated to an int, 2 px at 720 px width; a value of 0 gives y exactly
     * -bottomPadding and is not drawn.
     */
    private void drawPoints(Canvas canvas) {
        canvas.save();
        canvas.translate(offsetX, offsetY);

        float radius = (int)((float)bitmap.getWidth()*2.0f/720.0f);

        for (int i=0; i<points.size(); i++) {
            ChartPoint p = points.get(i);
            if (p.y!=-bottomPadding){
                canvas.drawCircle(p.x, p.y, radius, dotPaint);
                canvas.drawCircle(p.x, p.y, radius, strokePaint);
            }
        }

        canvas.restore();

    }

    private void drawGrid(Canvas canvas) {
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(metrics.density * 0.5f);

        // Integer division first (370/4 = 92), so line i marks a value of 25*i.
        float hStep = chartHeight/4;

        gridPaint.setColor(Color.argb(180, 255, 255, 255));
        for (int i=1; i<=4; i++) {
            canvas.drawLine(0, offsetY - hStep*i - bottomPadding, chartWidth, offsetY - hStep*i - bottomPadding, gridPaint);

        }

    }

    private void buildPoints() {

        nodes.clear();

        int height = chartHeight;

        //【计算曲线上各点的坐标】

        float valueRange = maxValue - minValue;
        for (int i=0; i<values.length; i++){

            if (valueRange == 0)
                nodes.add(new ChartPoint(xStep * i, 0));
            else
                nodes.add(new ChartPoint(xStep * i, -bottomPadding+ -((values[i] - minValue) / valueRange)*height ));
        }

    }

    /**
     * y = -bottomPadding - value/100*chartHeight, e.g. 50 on a 370 px chart gives -20-185 = -205,
     * and values over 100 climb above the top gridline. The line covers points 0..highlightIndex,
     * drops to (x, 0), returns to (0, 0) and closes at the first point. With fewer than two values
     * the path stays empty.
     */
    private void buildPath() {

        points.clear();

        // clear the previous path
        path = new Path();

        if (points != null) {

            // build the basepoints
            int height = chartHeight;
            float valueRange = maxValue - minValue;
            for (int i=0; i<values.length; i++){

                if (valueRange == 0)
                    points.add(new ChartPoint(xStep * i, 0));
                else
                    points.add(new ChartPoint(xStep * i, -bottomPadding+ -((values[i] - minValue) / valueRange)*height ));
            }

            if (points.size() > 1){
                // compute the control points
                for (int i=0; i<points.size(); i++){

                    ChartPoint	p = points.get(i);

                    if (i == 0){
                        ChartPoint	np = points.get(i+1);
                        p.controlX = (np.x - p.x) / 6f;
                        p.controlY = (np.y - p.y) / 6f;
                    } else
                    if (i == points.size()-1){
                        ChartPoint	pp =points.get(i-1);
                        p.controlX = (p.x - pp.x) / 6f;
                        p.controlY = (p.y - pp.y) / 6f;
                    } else {
                        ChartPoint	np = points.get(i+1);
                        ChartPoint	pp = points.get(i-1);
                        p.controlX = (np.x - pp.x) / 6f;
                        p.controlY = (np.y - pp.y) / 6f;
                    }
                }

                for (int i=0; i<points.size(); i++){

                    ChartPoint p = points.get(i);

                    if (i == 0){
                        path.moveTo(p.x, p.y);
                    } else {

                        ChartPoint	pp = points.get(i-1);
                        if(i<highlightIndex+1){
                            path.lineTo( p.x, p.y);
                        }

                    }
                }

                // The loop has already ended at the last point; this only keeps get in range, and
                // a negative index still throws.
                if(highlightIndex>=points.size()){
                    highlightIndex=points.size()-1;
                }

                ChartPoint curP=points.get(highlightIndex);
                path.lineTo(curP.x,0);

                path.lineTo(0,0);
            }
        }
    }

    /**
     * Plots cumulative sums, e.g. [10, 20, 30] becomes 10, 30, 60; highlightIndex is untouched,
     * and at 0 the fill has no area.
     */
    public void setDataValue(double[] vlaues) {

        this.rawValues = new Float[vlaues.length];
        this.values = new Float[vlaues.length];

        float v = 0f;
        for (int i=0; i<vlaues.length; i++){
            v += vlaues[i];
            this.rawValues[i] = v;
        }
        copyValues();

        computeRange();
        buildPoints();
        buildPath();

    }

    /**
     * Uses the values unchanged and sets how far the line and fill extend.
     */
    public void setHighlightedData(double[] vlaues,int currentIndex) {
        // first set the raw values


        this.rawValues = new Float[vlaues.length];
        this.values = new Float[vlaues.length];
        this.highlightIndex=currentIndex;
        for (int i=0; i<vlaues.length; i++){
            this.rawValues[i] = (float) vlaues[i];
        }
        copyValues();

        // construct the segments and axes
        computeRange();
        buildPoints();
        buildPath();

    }

    /**
     * The 1.2 headroom and floor of 50 are computed, then overridden: the axis always ends at 100,
     * and minValue at 0.
     */
    private void computeRange() {
        //compute axes range

        minValue = Float.MAX_VALUE;
        maxValue = 0.0f;

        for (int i=0; i<values.length; i++){
            if (values[i] < minValue)
                minValue = values[i];
            if (values[i] > maxValue)
                maxValue = values[i];
        }

        maxValue *=1.2;

        if (maxValue < 50)
            maxValue = 50;


        minValue = 0;
        maxValue=100;
    }

    /**
     * Copies index by index; values was allocated to rawValues' length by the setter.
     */
    private void copyValues(){
        for (int i=0; i<rawValues.length; i++){

            values[i] = rawValues[i];
        }


    }
}
