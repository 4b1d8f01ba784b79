/*
 * Draws a heart-rate line chart onto a mutable copy of the chart_heartrate drawable and returns
 * that bitmap. It draws four gridlines, y-axis labels, a white dot per value, a gradient-filled
 * area under the line, a title and the value text. The constructor derives every size from the
 * bitmap's pixel size against a 720x640 reference. setDataValue or setHighlightedData then fill
 * values, fix the range and rebuild the point list and path. getBitmapArray_ paints all of it onto
 * the shared canvas, and release frees the bitmap afterwards. Without a data setter first, the
 * dots and fill are empty and the labels use the initial 1500 maximum.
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

public class HeartRateChart extends View {

    /**
     * Working copy of rawValues that computeRange and buildPath read; each setter reallocates both
     * arrays to the input length.
     */
    private Float[] values;
    private Paint strokePaint;
    private Paint	fillPaint = new Paint();

    private Paint	avgTextPaint = new Paint(); //avg文本画笔
    private Paint	valueTextPaint = new Paint(); //值文本画笔
    private Paint	gridPaint = new Paint();
    private Paint	blackTextPaint = new Paint();
    private Paint	axisTextPaint = new Paint();
    private Paint dotPaint;
    private Path 	path = new Path();

    /**
     * Pixel height that a value equal to maxValue rises above the zero-value line: 370/640 of the
     * bitmap height, so 370 px on a 640 px image.
     */
    private int chartHeight;

    /**
     * Replaced by computeRange on every data set; 1500 only applies before any data arrives, and
     * minValue is reset to 0 there.
     */
    private float   maxValue = 1500;
    private float   minValue = 0;

    /**
     * Gap between the fill's closing baseline at y=0 and the y of a zero value; drawPoints also
     * tests y against -bottomPadding to skip zero values.
     */
    private int	bottomPadding = 20;

    private boolean	animate = false;

    private int 	offsetX = 0, offsetY = 0;
    private int 	leftMargin = 100, rightMargin = 20, topMargin = 30, bottomMargin = 50;
    private int	labelMargin = 50;
    private float	xStep = 0;
    private Float[]	rawValues;
    private int		chartWidth;
    private int     labelOffset = 110;

    private int textX = 100;  //标题绘制起始X

    /**
     * One point per value, in coordinates relative to (offsetX, offsetY), with y negative upward;
     * rebuilt by buildPath and read by drawPoints.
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
     * Index of the last point the line reaches before dropping to the baseline; buildPath clamps
     * it to the last point but not below 0.
     */
    private int highlightIndex=0;
    private LinearGradient gradient;  //渐变色


    class ChartPoint{
        float x;
        float y;

        float controlX;
        float controlY;

        private ChartPoint(float x, float y){
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString(){
            String text = "";

            text = text +", "+ y;
            return text;
        }
    }

    private ArrayList<ChartPoint> nodes = new ArrayList<ChartPoint>();

    /**
     * The int value is shown as text with a " bpm" suffix; the title resource set here replaces
     * the field initializer's title.
     */
    public HeartRateChart(Context context,int value) {
        super(context);

        title=context.getString(R.string.average_heart_rate);
        valueText=value+" bpm";

        // Mutable so the Canvas can draw into it, unscaled so its pixel size is the resource's
        // own, which all later sizes scale from.
        BitmapFactory.Options	opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inScaled = false;
        opt.inMutable = true;

        // 读取图片资源
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.chart_heartrate, opt);

        canvas = new Canvas(bitmap);
        metrics = context.getResources().getDisplayMetrics();

        // Reference height is 640: textSize = h*26/640 rounded half up, so 26 on a 640 px bitmap
        // and 13 on a 320 px one.
        textSize= (int) ((float)bitmap.getHeight()*26.0f/640.0f+0.5f); //字体大小
        labelMargin = (int)((float)bitmap.getHeight()*40.0f/640.0f); //X轴文本空间
        leftMargin = (int)(metrics.density * 40);

        rightMargin = (int)(metrics.density * 0);
        bottomMargin = (int)(metrics.density * 0);

        //初始化paint
        blackTextPaint.setColor(Color.argb(0xFF, 0, 0, 0));
        blackTextPaint.setTextSize(textSize);
        blackTextPaint.setAntiAlias(true);
        axisTextPaint.setColor(Color.argb(0xFF, 0, 0, 0));
        axisTextPaint.setTextSize(textSize);
        axisTextPaint.setAntiAlias(true);

        //初始化avg文本画笔
        avgTextPaint.setColor(Color.argb(0xFF, 255, 255, 255));
        avgTextPaint.setTextSize((float)bitmap.getWidth()*30.5f/720.0f);
        avgTextPaint.setAntiAlias(true);

        //初始化value文本画笔
        valueTextPaint.setColor(Color.argb(0xFF, 255, 255, 255));
        valueTextPaint.setTextSize((float)bitmap.getWidth()*50.5f/720.0f);
        valueTextPaint.setAntiAlias(true);

        chartHeight = bitmap.getHeight()*370/640; //绘制区域高度（动态）

        chartWidth = bitmap.getWidth();
        // Text is drawn after translating by offsetX (= leftMargin), so subtracting leftMargin
        // here puts it at w*100/720 in bitmap pixels, 100 px on a 720 px bitmap.
        textX = bitmap.getWidth()*100/720-leftMargin;
        labelOffset = bitmap.getHeight()*30/640;

        // 96 intervals, so 97 values fill the width from the origin to chartWidth - leftMargin;
        // later values fall past the right edge.
        xStep = (chartWidth - leftMargin) / 96f;

        totalHeight = chartHeight + topMargin + bottomMargin + labelMargin;
        totalWidth = chartWidth + leftMargin + rightMargin;

        //设置fillPaint参数
        fillPaint.setAntiAlias(true);
        fillPaint.setAlpha(0xFF);

        // Built in the path's coordinates: alpha 0x32 at y=0 and 0x96 at y=chartHeight. MIRROR
        // reflects it for the negative y the path uses, so the fill grows more opaque toward
        // chartHeight above the baseline.
        gradient= new LinearGradient( 0,chartHeight, 0, 0, Color.argb(0x96, 255, 255, 255),
                Color.argb(0x32, 255, 255, 255), Shader.TileMode.MIRROR);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth((float)bitmap.getWidth()*6.0f/720.0f);
        fillPaint.setShader(gradient);

        //设置圆点笔画样式
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStrokeWidth((float)bitmap.getWidth()*2.5f/720.0f);
        strokePaint.setAntiAlias(true);

        //设置圆点填充样式
        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0xFFFFFFFF);

        offsetX = leftMargin;
        // chartHeight + 6*labelOffset = 550/640 of the bitmap height; dots, fill and texts use
        // this as their vertical origin.
        offsetY=chartHeight +labelOffset*6;//Y轴偏移量

    }

    /**
     * Grid and labels are drawn in bitmap coordinates and the dots under save/restore. The later
     * translation is left on the canvas, so the fill and both texts share the chart origin. Title
     * y = -chartHeight - 3.75*labelOffset: on a 640 px bitmap -370-112.5 = -482.5 below 550, i.e.
     * 67.5 px from the top; the value text sits 75 px lower at 142.5.
     */
    public Bitmap getBitmapArray_()
    {
        drawGrid(canvas); //绘制网格
        drawAxisLabels(canvas); //绘制y轴刻度
        drawPoints(canvas); //绘制曲线顶点
        canvas.translate(offsetX, offsetY);  //设置原点位置
        canvas.drawPath(path, fillPaint); //绘制曲线
        //绘制avg文本
        canvas.drawText(title, textX, -chartHeight -labelOffset*3.75f, avgTextPaint);
        //绘制值文本
        canvas.drawText(valueText,textX, -chartHeight -labelOffset*3.75f+bitmap.getHeight()*75.0f/640.0f, valueTextPaint);
        return bitmap;
    }
    /**
     * Recycles once and nulls both bitmap and canvas, so the loop body runs at most once; this
     * must come after the last getBitmapArray_, which draws through canvas.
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

        // Size is fixed from the constructor's totals regardless of the measure specs.
        setMeasuredDimension(totalWidth, totalHeight);
    }
    /*
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Puts the fill's baseline chartHeight+topMargin down; as a View only the filled path is
        // drawn, with no grid, dots or text.
        canvas.translate(offsetX, chartHeight+topMargin);
        canvas.drawPath(path, fillPaint);

        if (animate) {
            copyValues();
            invalidate();
        }

    }

    /**
     * The initial strings are overwritten: lowLimit = round(maxValue/4), so maxValue 144 gives
     * labels 0, 36, 72, 108. Index 0 is skipped, and each label sits padding above gridline i, so
     * 144 at the top line is unlabeled.
     */
    private void drawAxisLabels(Canvas canvas) {
        axisTextPaint.setColor(Color.WHITE);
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
     * Radius truncates to whole pixels, 2 on a 720 px bitmap. A zero value's y is exactly
     * -bottomPadding, so zero values get no dot.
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

        // chartHeight/4 is integer division before widening, e.g. 370/4 = 92. Line i then sits
        // where a value of maxValue*i/4 is plotted.
        float hStep = chartHeight/4;

        gridPaint.setColor(Color.argb(180, 255, 255, 255));
        for (int i=1; i<=4; i++) {
            canvas.drawLine(0, offsetY - hStep*i - bottomPadding, chartWidth, offsetY - hStep*i - bottomPadding, gridPaint);

        }

    }

    private void buildPoints() {

        nodes.clear();

        int height = chartHeight;


        float valueRange = maxValue - minValue;
        for (int i=0; i<values.length; i++){

            if (valueRange == 0)
                nodes.add(new ChartPoint(xStep * i, 0));
            else
                nodes.add(new ChartPoint(xStep * i, -bottomPadding+ -((values[i] - minValue) / valueRange)*height ));
        }

    }

    /**
     * With minValue 0, y = -bottomPadding - value/maxValue*chartHeight, e.g. value 72, max 144,
     * height 370 gives -20-185 = -205. The path runs through points 0..highlightIndex, down to (x,
     * 0) and back to (0, 0); the fill closes it to the first point at x=0. Fewer than two values
     * leave the path empty.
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

                        ChartPoint pp = points.get(i-1);
                        if(i<highlightIndex+1){
                            path.lineTo(p.x, p.y);
                        }

                    }
                }

                // The line loop above already stops at the last point; this clamp only keeps get
                // in range, and a negative index still makes get throw.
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
     * Stores a running total, e.g. [2, 3, 5] becomes 2, 5, 10. highlightIndex is kept, and at its
     * default 0 the fill is a vertical line with no area.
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
     * Values are plotted as given, and currentIndex decides how far along the fill reaches.
     */
    public void setHighlightedData(double[] vlaues,int currentIndex) {
        this.rawValues = new Float[vlaues.length];
        this.values = new Float[vlaues.length];
        this.highlightIndex=currentIndex;
        for (int i=0; i<vlaues.length; i++){
            this.rawValues[i] = (float) vlaues[i];
        }
        copyValues();
        computeRange();
        buildPoints();
        buildPath();
    }

    /**
     * Headroom of 20% with a floor of 50: max 120 becomes 144, and max 30 becomes 36, then 50.
     * Empty input leaves max 0, so the axis tops at 50.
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
    }

    /**
     * Element-wise copy; both setters allocate values to the same length as rawValues first.
     */
    private void copyValues(){
        for (int i=0; i<rawValues.length; i++){

            values[i] = rawValues[i];
        }
    }
}
