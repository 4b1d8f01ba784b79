/*
 * Draws a fixed-size bar chart on a canvas whose origin is moved to the bottom-left of the plot
 * area, so bar heights go up as negative y. The constructor takes the pixel size and derives the
 * margins and plot size. setData stores the values; setChart stores the mode, colour, title and
 * labels, computes the y scale and marks the view ready. Until then onDraw draws nothing; after
 * that it draws the grid, then the bars, values, axis labels, unit and title. The mode and colour
 * choose the bar width, side margins and nine-patch bar image.
 */
package com.galvevik.dountapp.healthDevice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.galvevik.dountapp.R;

public class ChartView extends View {
    /**
     * These constants are only compared with ==; ChartPagerAdapter passes one of them to setChart.
     */
    static int MODE_YEAR = 8705;
    static int MODE_MONTH = 8706;
    static int MODE_WEEK = 8707;

    /**
     * drawBars has bar images only for these four colours, and DeviceItem.isClickable checks
     * against the same values.
     */
    static int COLOR_BLUE = 0xff78d0d8;
    static int COLOR_GREEN = 0xffa5d986;
    static int COLOR_ORANGE = 0xffefc269;
    static int COLOR_SKYBLUE = 0xff7bb3e5;

    String label;
    private float[] values;

    /**
     * setChart resets minValue to 0, so bars are scaled from zero, and never leaves maxValue at 0,
     * which keeps the divisions in drawBars finite.
     */
    private float maxValue, minValue;

    private int height, width;
    private int leftMargin = 0, topMargin = 0, rightMargin = 0, bottomMargin = 0;

    /**
     * The drawing area in pixels: the constructor size minus the top and bottom margins, and minus
     * the left margin for the width, since rightMargin stays 0.
     */
    private int plotHeight, plotWidth;

    boolean dataReady = false;

    private String yLabels[] = null;
    private String xLabels[] = null;
    /**
     * gridStep is the number of y labels and gridSize the number of grid lines; each has its own
     * spacing.
     */
    private final int gridStep=5;
    private final int gridSize=8;
    private final int gridColor = Color.parseColor("#C8C8C8");
    private final int backgroundColor = Color.parseColor("#EEEEEE");
    private final int highlightColor = Color.parseColor("#89f8fd");
    private final int textColor = Color.parseColor("#7D7D7D");

    private int currentMode;
    private int currentColor;
    private String chartTitle;

    /**
     * Read once from the display metrics; dpToPx uses it for every size in this view.
     */
    private final float density;

    public ChartView(Context context, int width, int height) {

        super(context);
        chartTitle = "";
        currentMode = MODE_YEAR;
        currentColor = COLOR_BLUE;
        density = context.getResources().getDisplayMetrics().density;
        // Margins are fractions of the chart dimension resources in pixels, not of the width and
        // height passed in.
        leftMargin = (int)(getResources().getDimensionPixelSize(R.dimen.omron_chart_width) * 0.05f);
        bottomMargin = (int)(getResources().getDimensionPixelSize(R.dimen.omron_chart_height) * 0.14f);
        topMargin = (int)(getResources().getDimensionPixelSize(R.dimen.omron_chart_height) * 0.10f);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        this.height = height;
        this.width = width;
        // plotHeight sets the vertical scale in drawBars and the spacing of grid lines and y
        // labels; plotWidth sets the horizontal spacing of the bars.
        plotHeight = this.height - dpToPx(topMargin) - dpToPx(bottomMargin);
        plotWidth = this.width - dpToPx(leftMargin) - dpToPx(rightMargin);
    }

    private void drawGrid(Canvas canvas)
    {
        int i;
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(0.5f));

        paint.setColor(gridColor);

        // Eight lines span from the baseline at y 0 up to -plotHeight, so each gap is plotHeight /
        // 7; with a plotHeight of 700 px they sit 100 px apart.
        final float lineStep = (plotHeight / (gridSize - 1f));

        // lines
        for (i = 0; i < gridSize; i++) {
            canvas.drawLine(leftMargin, -(i * lineStep), width, -(i * lineStep), paint);
        }

    }

    public void setData(float[] values)
    {
        this.values = values;
    }

    /**
     * Call after setData. Bars are scaled from 0 up to the largest value, with gridStep y labels.
     */
    public void setChart(int mode, int color, String title, String label, String[] xLabels)
    {
        currentMode = mode;
        currentColor = color;
        chartTitle = title;
        this.label = label;
        this.xLabels = xLabels;
        minValue = 0;
        maxValue = 0;
        // Since the scan starts at 0, only values above zero can raise the maximum.
        for (float value : values) {
            maxValue = Math.max(maxValue, value);
        }
        // All-zero data would make the scale in drawBars divide by zero; a maximum of 1 gives
        // labels 0.2 to 1.0 instead.
        if (maxValue == 0) {
            maxValue = 1;
        }
        yLabels = new String[gridStep];
        for (int i = 0; i < gridStep; i++) {
            // Each label is maxValue × (i+1) / gridStep rounded to one decimal; with a maximum of
            // 72.5 this gives 14.5, 29.0, 43.5, 58.0 and 72.5.
            yLabels[i] = String.valueOf(Math.round(maxValue * (i + 1) * 10f / gridStep) / 10f);
        }
        dataReady = true;
        // Requests a redraw so a page already on screen picks up the new data.
        invalidate();
    }

    private void drawBars(Canvas canvas)
    {
        if (values == null) {
            return;
        }

        int i;
        int barWidth = 0;
        // These defaults stay only when currentMode is none of the three modes; each branch below
        // overrides them.
        int startMargin = dpToPx(5) + leftMargin;
        int endMargin = dpToPx(5);
        NinePatchDrawable chartImage = null;

        if (MODE_YEAR == currentMode) {
            barWidth = dpToPx(10);
            startMargin = dpToPx(5) + leftMargin;
            endMargin = dpToPx(5);
            if (COLOR_BLUE == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_blue_y);
            } else if (COLOR_GREEN == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_green_y);
            } else if (COLOR_ORANGE == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_orange_y);
            } else if (COLOR_SKYBLUE == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_skyblue_y);
            }
        } else if (MODE_MONTH == currentMode) {
            barWidth = dpToPx(20);
            startMargin = dpToPx(15) + leftMargin;
            endMargin = dpToPx(15);
            if (COLOR_BLUE == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_blue_m);
            } else if (COLOR_GREEN == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_green_m);
            } else if (COLOR_ORANGE == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_orange_m);
            } else if (COLOR_SKYBLUE == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_skyblue_m);
            }
        } else if (MODE_WEEK == currentMode) {
            barWidth = dpToPx(15);
            startMargin = dpToPx(10) + leftMargin;
            endMargin = dpToPx(10);
            if (COLOR_BLUE == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_blue_w);
            } else if (COLOR_GREEN == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_green_w);
            } else if (COLOR_ORANGE == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_orange_w);
            } else if (COLOR_SKYBLUE == currentColor) {
                chartImage = (NinePatchDrawable) getResources().getDrawable(R.drawable.chart_skyblue_w);
            }

        }

        // The distance between the left edges of neighbouring bars, spreading them over the plot
        // width minus both side margins. With density 1, leftMargin 18, MONTH margins of 33 and
        // 15, a plotWidth of 600 and five bars, step is (600 - 48) / 4 = 138.
        final float step = (plotWidth - (startMargin + endMargin)) / (values.length - 1f);
        final float diff = maxValue - minValue;

        // Pixels per unit of value, so the largest value reaches exactly -plotHeight, the top grid
        // line.
        final float pixel = plotHeight / diff;

        Rect rect = new Rect();
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(dpToPx(12));

        // rects
        for (i = 0; i < values.length; i++) {

            // Negative because y grows downward from the baseline at 0; a value of half the
            // maximum gives a bar half the plot height.
            float top = (values[i] * pixel) * (-1);
            // Bounds run from the bar top down to the baseline, so the nine-patch stretches to the
            // bar's height.
            chartImage.setBounds(new Rect((int) (i * step) + startMargin, (int) top, (int) (barWidth + i * step) + startMargin, 0));

            chartImage.draw(canvas);

            // draw values
            canvas.drawText(String.valueOf(values[i]), (int) (i * step + startMargin - (barWidth / 2f)), top - 10, paint);
        }

        // draw xLabels

        paint.setColor(textColor);
        paint.setTextSize(dpToPx(12));
        for (i = 0; i < xLabels.length; i++) {
            // The x labels sit below the baseline, at 40 % of bottomMargin, at the same horizontal
            // positions as the value texts.
            canvas.drawText(xLabels[i], (int) (i * step + startMargin - (barWidth / 2f)), bottomMargin * 0.4f, paint);
        }

        // Splits the plot height into one part per y label, so label i is drawn i parts up and the
        // last one sits at the top.
        final float lineStep = (plotHeight / (float) (yLabels.length));
        for (i = 1; i <= yLabels.length; i++) {
            // A negative x places the labels left of the plot origin, inside the left translation.
            canvas.drawText(yLabels[i-1], (-leftMargin) * 0.9f, -(i * lineStep), paint);
        }

        // label at the origin
        canvas.drawText(label, (-leftMargin) * 0.2f, 0, paint);
        paint.setTextSize(dpToPx(20));
        // The title is drawn 20 dp above the top of the plot, in a larger 20 dp font.
        canvas.drawText(chartTitle, 0, -plotHeight - dpToPx(20), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setChart has run, so drawBars never sees unset labels or scale.
        if (!dataReady) {
            return;
        }

        // custom drawing
        canvas.translate(leftMargin, (plotHeight + dpToPx(topMargin))); // 0 is at the bottom

        // The grid is drawn first so the bars and text are painted over it.
        drawGrid(canvas);
        drawBars(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's measure specs are ignored, and the view always takes the size passed to its
        // constructor.
        setMeasuredDimension(width, height);
    }

    public int dpToPx(float dp) {
        // Rounds to the nearest pixel: at density 2.75, 5 dp is 13.75 + 0.5 = 14.25, giving 14.
        return (int) (density * dp + 0.5f);
    }
}
