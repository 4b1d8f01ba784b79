/*
 * Draws a sleep chart as a custom Android view: a background image, a smooth curve through a
 * series of integer samples, coloured columns behind it, five value labels on a vertical axis and
 * seven caption strings. setData cleans the samples (smoothEndpoints and gap filling),
 * computeMaxAndMin picks the value range, and computeCurPosition turns the samples into the curve
 * and column paths that drawWb paints. All layout sizes are fractions of the pixel size of the
 * decoded background bitmap, expressed as parts of 720. drawWb serves both onDraw and
 * getViewBitmap, so the screen and the exported image come from one drawing routine. Captions come
 * from setTitle and are read back through the getters.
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

import java.util.ArrayList;

public class SleepChartView extends View {
    /**
     * Shared by all instances: decoded by the first constructor that finds it null and drawn on
     * top of the chart in drawWb. recycleBitmaps does not touch it, so it stays loaded after the
     * instance bitmaps are released.
     */
    private static Bitmap backgroundBitmap = null;
    private Paint linePath = new Paint();
    private Paint shadowPath = new Paint();
    private Paint shadowPath2 = new Paint();
    private Paint timeAxisPaint = new Paint();
    private Paint namePaint = new Paint();
    private Paint paraTilePaint = new Paint();

    private Paint paraValuePaint = new Paint();
    /**
     * The curve and shading paths are replaced on each computeCurPosition call. Their coordinates
     * are relative to the chart baseline: x in view pixels, y zero or negative and growing upward
     * as the value grows, because drawWb translates the canvas down by dataYDistance2 before
     * drawing them.
     */
    private Path fpath = new Path();
    private Path gpath = new Path();
    private Path spath = new Path();
    private Path s2path = new Path();

    private String leftTitle = "";
    private String midTitle = "";
    private String rightTitle = "";
    /**
     * Horizontal distance in pixels between neighbouring samples, integer-divided, so the last
     * sample is placed separately to absorb the remainder.
     */
    private int dataX;
    private SleepChartView.ControlPoint top = null;
    private SleepChartView.ControlPoint bottom = null;
    /**
     * After computeCurPosition, A1 holds the point with the smallest y (highest on screen) and A2
     * the one with the largest y, among the samples and their Bezier control points.
     */
    private SleepChartView.ControlPoint A1 = null;
    private SleepChartView.ControlPoint A2 = null;
    /**
     * Used first as the indexes of the top and bottom samples, then overwritten with 0 or 1 flags
     * in computeCurPosition.
     */
    private int top1 = 0;
    private int bottom1 = 0;
    /**
     * Lower and upper ends of the value range that maps to the chart height. The defaults apply
     * until setData runs, and the axis then reads 0, 2200, 4400, 6600 and 8800.
     */
    private float DrawLeft = 0.0F;
    private float DrawRight = 8800.0F;
    private boolean highlight = false;
    private boolean isAnimation = false;

    /**
     * A sample position (x, y) in baseline coordinates with an offset (m, n); the point plus the
     * offset is the control point of the curve segment leaving it, and the point minus the offset
     * that of the segment arriving at it.
     */
    static class ControlPoint {
        // offsets to the bezier control points
        float m;
        float n;
        float x;
        float y;

        private ControlPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            // Reports only the y coordinate, prefixed by a comma.
            return ", " + this.y;
        }
    }

    private ArrayList<ControlPoint> list = new ArrayList<>();
    private Region clipRegion = new Region();
    private String personList = "";
    private String groupList = "";
    private String leastMouse = "";
    private String recommendList = "";
    private Bitmap bgSleep;
    private Bitmap bgBig;
    private Bitmap bgMean;
    private Bitmap bgTitle;
    private DisplayMetrics metrics;
    /**
     * Margins and heights in pixels, each a fraction of bgSleep's height: top_bottomSpace is the x
     * of the first sample, rightSapce the gap after the last, and right_leftSapce lifts the lowest
     * value slightly above the baseline.
     */
    private int top_bottomSpace;
    private int right_leftSapce;
    private int rightSapce;
    private int unit_bottom;
    private int dHeight;
    private int dataYTransfer;
    private int dataYDistance2;
    private int dWidth;
    /**
     * values holds the cleaned samples as floats; pathTypes holds one column code per sample, read
     * by computeCurPosition.
     */
    private Float[] values;
    private int[] pathTypes;
    public SleepChartView(Context context) {
        super(context);
        // Layer type 1 is the software layer, so this view is drawn without hardware acceleration.
        setLayerType(1, (Paint)null);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Bitmaps are decoded without density scaling, so every size below comes from bgSleep's
        // pixel dimensions.
        options.inScaled = false;
        options.inMutable = true;
        this.bgSleep = BitmapFactory.decodeResource(context.getResources(), R.drawable.date_sleep_bg, options);
        if(backgroundBitmap == null) {
            backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.date_sleep_chart, options);
        }

        this.bgBig = BitmapFactory.decodeResource(context.getResources(), R.drawable.date_sleep_heartrate_round, options);
        this.bgMean = BitmapFactory.decodeResource(context.getResources(), R.drawable.date_sleep_comfortt, options);
        this.bgTitle = BitmapFactory.decodeResource(context.getResources(), R.drawable.date_sleep_interrupt, options);
        this.metrics = context.getResources().getDisplayMetrics();
        // With a 720-pixel-high bgSleep these give unit_bottom 83, right_leftSapce 2,
        // top_bottomSpace 70, rightSapce 50 and dataYTransfer 290; the int casts drop fractions
        // for other heights.
        this.unit_bottom = (int)((float)this.bgSleep.getHeight() * 83.0F / 720.0F);
        this.right_leftSapce = (int)((float)this.bgSleep.getHeight() * 2.0F / 720.0F);
        this.top_bottomSpace = (int)((float)this.bgSleep.getHeight() * 70.0F / 720.0F);
        this.rightSapce = (int)((float)this.bgSleep.getHeight() * 50.0F / 720.0F);
        this.dataYTransfer = (int)((float)this.bgSleep.getHeight() * 290.0F / 720.0F);
        // Distance from the view top to the baseline: 290 + 83 + 2 = 375 for a 720-pixel image, so
        // the curve spans from row 373 (lowest value) up to row 83 (highest value).
        this.dataYDistance2 = this.dataYTransfer + this.unit_bottom + this.right_leftSapce;
        this.dHeight = this.bgSleep.getHeight();
        this.dWidth = this.bgSleep.getWidth();
        // The chart band in baseline coordinates: x from 0 to dWidth, y from -dataYDistance2 up to
        // 0.
        this.clipRegion.set(0, -this.dataYDistance2, this.dWidth, 0);
        this.linePath.setStyle(Paint.Style.STROKE);
        // Stroke widths and text sizes scale with bgSleep's width, unlike the layout margins
        // above, which scale with its height.
        this.linePath.setStrokeWidth(1.5F * (float)this.dWidth / 720.0F);
        this.linePath.setARGB(255, 255, 255, 255);
        this.linePath.setAntiAlias(true);
        this.linePath.setAlpha(255);
        this.shadowPath.setStyle(Paint.Style.FILL_AND_STROKE);
        this.shadowPath.setStrokeWidth(2.0F * (float)this.dWidth / 720.0F);
        this.shadowPath.setARGB(255, 0, 229, 255);
        this.shadowPath.setAntiAlias(true);
        this.shadowPath.setAlpha(255);
        this.shadowPath2.setStyle(Paint.Style.FILL_AND_STROKE);
        this.shadowPath2.setStrokeWidth(2.0F * (float)this.dWidth / 720.0F);
        this.shadowPath2.setARGB(255, 3, 107, 164);
        this.shadowPath2.setAntiAlias(true);
        this.shadowPath2.setAlpha(255);
        this.timeAxisPaint.setColor(Color.argb(255, 255, 255, 255));
        this.timeAxisPaint.setTextSize(20.0F * (float)this.dWidth / 720.0F);
        this.timeAxisPaint.setAntiAlias(true);
        this.namePaint.setColor(Color.argb(255, 145, 215, 255));
        this.namePaint.setTextSize(24.5F * (float)this.dWidth / 720.0F);
        this.namePaint.setAntiAlias(true);
        this.paraTilePaint.setColor(Color.argb(255, 255, 255, 255));
        this.paraTilePaint.setTextSize(24.5F * (float)this.dWidth / 720.0F);
        this.paraTilePaint.setAntiAlias(true);
        this.paraValuePaint.setColor(Color.argb(255, 0, 0, 0));
        this.paraValuePaint.setTextSize(32.5F * (float)this.dWidth / 720.0F);
        this.paraValuePaint.setAntiAlias(true);
    }

    /**
     * Renders only the curve, with no background, shading or text, onto a new bitmap the size of
     * bgSleep. It needs setData to have built fpath, and it reads bgSleep, which recycleBitmaps
     * sets to null.
     */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(this.bgSleep.getWidth(), this.bgSleep.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The two translations put the baseline 20 × right_leftSapce above the bottom edge, for
        // example 720 - 40 = 680 with a 720-pixel image, so the curve occupies rows 678 up to 388.
        canvas.translate(0.0F, (float)this.dHeight);
        canvas.translate(0.0F, (float)(-(this.right_leftSapce * 20)));
        canvas.save();
        canvas.drawPath(this.fpath, this.linePath);
        canvas.restore();
        return bitmap;
    }

    /**
     * Uses drawWb just as onDraw does, so the image matches the on-screen view for the current
     * data and captions; bgSleep must still be present.
     */
    public Bitmap getViewBitmap() {
        // Drawn over the background into a new bitmap, so every call gives the same picture.
        Bitmap bitmap = Bitmap.createBitmap(this.bgSleep.getWidth(), this.bgSleep.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.drawWb(canvas, this.bgSleep);
        return bitmap;
    }

    public String getShareName() {
        return this.rightTitle;
    }

    /**
     * Each of these four getters returns one setTitle argument unchanged, in the left-to-right
     * order the values are drawn under the chart.
     */
    public String getSleepTime() {
        return this.personList;
    }

    public String getComfortRatio() {
        return this.groupList;
    }

    public String getTotalFlips() {
        return this.leastMouse;
    }

    public String getMaxHeartRate() {
        return this.recommendList;
    }

    /**
     * Releases the four bitmaps owned by this instance and clears their fields; the shared
     * backgroundBitmap is kept. getChartBitmap and getViewBitmap read bgSleep's size and drawWb
     * draws bgMean, so those calls belong before this one.
     */
    public void recycleBitmaps() {
        if(this.bgSleep != null) {
            // The loop body runs at most once, since it clears the field; a bitmap that is already
            // recycled stays in its field.
            while(this.bgSleep != null && !this.bgSleep.isRecycled()) {
                this.bgSleep.recycle();
                this.bgSleep = null;
            }
        }

        if(this.bgBig != null) {
            while(this.bgBig != null && !this.bgBig.isRecycled()) {
                this.bgBig.recycle();
                this.bgBig = null;
            }
        }

        if(this.bgMean != null) {
            while(this.bgMean != null && !this.bgMean.isRecycled()) {
                this.bgMean.recycle();
                this.bgMean = null;
            }
        }

        if(this.bgTitle != null) {
            while(this.bgTitle != null && !this.bgTitle.isRecycled()) {
                this.bgTitle.recycle();
                this.bgTitle = null;
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and always sizes the view to bgSleep's pixel
        // dimensions, which dWidth and dHeight copied in the constructor.
        this.setMeasuredDimension(this.dWidth, this.dHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.drawWb(canvas, this.bgSleep);
        // While isAnimation is true, each draw schedules the next one, so the view redraws
        // continuously.
        if(this.isAnimation) {
            this.invalidate();
        }
    }

    /**
     * Paints one full frame: background, shading columns, curve, overlay image, axis labels and
     * captions. When wb is null the background is skipped and the rest is still drawn.
     */
    private void drawWb(Canvas canvas, Bitmap wb) {
        if(wb != null) {
            canvas.drawBitmap(wb, 0.0F, 0.0F, new Paint(4));
        }

        // This translation happens before save, so restore does not undo it: everything after it,
        // the texts included, is placed relative to the baseline, with negative y above it and
        // positive y below.
        canvas.translate(0.0F, (float)this.dataYDistance2);
        canvas.save();
        // Order matters: the columns first, the curve over them, then backgroundBitmap over both.
        canvas.drawPath(this.spath, this.shadowPath);
        canvas.drawPath(this.s2path, this.shadowPath2);
        canvas.drawPath(this.fpath, this.linePath);
        if(backgroundBitmap != null) {
            // Moves back to the view's top-left corner so the overlay lines up with the
            // background, then returns to the baseline frame.
            canvas.translate(0.0F, (float)(-this.dataYDistance2));
            canvas.drawBitmap(backgroundBitmap, 0.0F, 0.0F, new Paint(4));
            canvas.translate(0.0F, (float)this.dataYDistance2);
        }

        canvas.restore();
        canvas.save();
        String str1 = this.getResources().getString(R.string.records_title_comfort_sleep);
        this.getResources().getString(R.string.records_title_interrupt);
        canvas.drawBitmap(this.bgMean, (float)this.dWidth * 16.0F / 720.0F, (float)this.dHeight * 135.0F / 720.0F, new Paint(4));
        canvas.drawText(str1, (float)this.dWidth * 52.0F / 720.0F, (float)this.dHeight * 155.0F / 720.0F, this.paraTilePaint);
        canvas.restore();
        // Axis labels at 0, ¼, ½, ¾ and the whole of the range, truncated to int. Example:
        // DrawLeft 60 and DrawRight 90 give 60, 67, 75, 82 and 90.
        float ts = this.DrawRight - this.DrawLeft;
        String tm = "" + (int)(this.DrawLeft + ts * 0.0F / 4.0F);
        String t1 = "" + (int)(this.DrawLeft + 1.0F * ts / 4.0F);
        String t2 = "" + (int)(this.DrawLeft + ts * 2.0F / 4.0F);
        String t3 = "" + (int)(this.DrawLeft + 3.0F * ts / 4.0F);
        String tx = "" + (int)(ts * 4.0F / 4.0F + this.DrawLeft);
        canvas.save();
        // Labels are right-aligned at 45/720 of the width; the lowest sits 7/720 of the height
        // below the baseline, and each next one 73/720 higher, the top one at 285/720, near the
        // top of the 290/720 curve band.
        canvas.drawText(tm, (float)this.dWidth * 45.0F / 720.0F - this.timeAxisPaint.measureText(tm), -((float)this.dHeight * -7.0F / 720.0F), this.timeAxisPaint);
        canvas.drawText(t1, (float)this.dWidth * 45.0F / 720.0F - this.timeAxisPaint.measureText(t1), -((float)this.dHeight * 66.0F / 720.0F), this.timeAxisPaint);
        canvas.drawText(t2, (float)this.dWidth * 45.0F / 720.0F - this.timeAxisPaint.measureText(t2), -((float)this.dHeight * 139.0F / 720.0F), this.timeAxisPaint);
        canvas.drawText(t3, (float)this.dWidth * 45.0F / 720.0F - this.timeAxisPaint.measureText(t3), -((float)this.dHeight * 212.0F / 720.0F), this.timeAxisPaint);
        canvas.drawText(tx, (float)this.dWidth * 45.0F / 720.0F - this.timeAxisPaint.measureText(tx), -((float)this.dHeight * 285.0F / 720.0F), this.timeAxisPaint);
        // Captions sit below the baseline in this frame: three names on a row at 60/720 of the
        // height (left-aligned, centred on 367/720, right-aligned to the edge) and four value
        // strings centred on the 1st, 3rd, 5th and 7th eighths on a row at 315/720.
        canvas.drawText(this.leftTitle, (float)this.dWidth * 17.0F / 720.0F, (float)this.dHeight * 60.0F / 720.0F, this.namePaint);
        canvas.drawText(this.midTitle, (float)(this.dWidth * 367 / 720) - this.namePaint.measureText(this.midTitle) / 2.0F, (float)this.dHeight * 60.0F / 720.0F, this.namePaint);
        canvas.drawText(this.rightTitle, (float)(this.dWidth - this.dWidth * 4 / 720) - this.namePaint.measureText(this.rightTitle), (float)this.dHeight * 60.0F / 720.0F, this.namePaint);
        canvas.drawText(this.personList, (float)(this.dWidth * 1 / 8) - this.paraValuePaint.measureText(this.personList) / 2.0F, (float)this.dHeight * 315.0F / 720.0F, this.paraValuePaint);
        canvas.drawText(this.groupList, (float)(this.dWidth * 3 / 8) - this.paraValuePaint.measureText(this.groupList) / 2.0F, (float)this.dHeight * 315.0F / 720.0F, this.paraValuePaint);
        canvas.drawText(this.leastMouse, (float)(this.dWidth * 5 / 8) - this.paraValuePaint.measureText(this.leastMouse) / 2.0F, (float)this.dHeight * 315.0F / 720.0F, this.paraValuePaint);
        canvas.drawText(this.recommendList, (float)(this.dWidth * 7 / 8) - this.paraValuePaint.measureText(this.recommendList) / 2.0F, (float)this.dHeight * 315.0F / 720.0F, this.paraValuePaint);
        canvas.restore();
    }

    /**
     * Turns values, DrawLeft and DrawRight into baseline coordinates and rebuilds the curve fpath,
     * the two grid lines in gpath and the columns in spath and s2path. It resets all derived state
     * first, so it can run on each setData. values must be set, and pathTypes too when there are
     * at least two samples.
     */
    private void computeCurPosition() {
        int fullWidth = this.dWidth - this.top_bottomSpace - this.rightSapce;
        if(1 < this.values.length) {
            // Example: width 720 leaves 720 - 70 - 50 = 600 pixels; 7 samples give dataX 100, and
            // 8 samples give 600 / 7 = 85.
            this.dataX = fullWidth / (this.values.length - 1);
        } else {
            this.dataX = fullWidth;
        }

        this.list.clear();
        this.top = null;
        this.bottom = null;
        this.A1 = null;
        this.A2 = null;
        this.top1 = -1;
        this.bottom1 = -1;
        this.fpath = new Path();
        this.gpath = new Path();
        this.spath = new Path();
        this.s2path = new Path();
        if(this.list != null) {
            int H = this.dataYTransfer;
            int W = this.dWidth - this.top_bottomSpace - this.rightSapce;
            float line = this.DrawRight - this.DrawLeft;

            int i;
            float x;
            for(i = 0; i < this.values.length; ++i) {
                // The last sample is pinned to the right end of the plotting width, so rounding in
                // dataX never leaves it short: with 8 samples at width 720, sample 6 sits at 70 +
                // 510 = 580 and sample 7 at 670 rather than 665.
                x = (float)(this.values.length - 1 == i?W:this.dataX * i) + (float)this.top_bottomSpace;
                if(line == 0.0F) {
                    this.list.add(new SleepChartView.ControlPoint(x, 0.0F));
                } else {
                    // Maps the value linearly into the band: DrawLeft goes to y -right_leftSapce
                    // and DrawRight to -(right_leftSapce + dataYTransfer). Example with range 60
                    // to 90 and a 720-pixel image: value 75 gives -2 - 0.5 × 290 = -147.
                    this.list.add(new SleepChartView.ControlPoint(x, (float)(-this.right_leftSapce) + -((this.values[i] - this.DrawLeft) / line) * (float)H));
                }

                if(this.DrawRight == this.DrawLeft) {
                }

                // top follows the last sample at or above DrawRight and bottom the last at or
                // below DrawLeft; both start at sample 0. When computeMaxAndMin widened the range,
                // no sample reaches DrawRight, so top stays at sample 0.
                if(this.top == null || this.DrawRight <= this.values[i]) {
                    this.top = new SleepChartView.ControlPoint(this.list.get(i).x, this.list.get(i).y);
                    this.top1 = i;
                }

                if(this.bottom == null || this.values[i] <= this.DrawLeft) {
                    this.bottom = new SleepChartView.ControlPoint(this.list.get(i).x, this.list.get(i).y);
                    this.bottom1 = i;
                }
            }

            int size;
            // With fewer than two samples no curve, grid line or column is built, and all paths
            // stay empty.
            if(this.list.size() > 1) {
                // control point offsets: a sixth of the distance between the neighbours
                for(i = 0; i < this.list.size(); ++i) {
                    SleepChartView.ControlPoint point = this.list.get(i);
                    // End samples have one neighbour and use that single gap; interior samples
                    // span both neighbours, which makes the tangent at each sample parallel to the
                    // line between its neighbours and keeps the curve free of corners.
                    if(i == 0) {
                        SleepChartView.ControlPoint next = this.list.get(i + 1);
                        point.m = (next.x - point.x) / 6.0F;
                        point.n = (next.y - point.y) / 6.0F;
                    } else if(i == this.list.size() - 1) {
                        SleepChartView.ControlPoint previous = this.list.get(i - 1);
                        point.m = (point.x - previous.x) / 6.0F;
                        point.n = (point.y - previous.y) / 6.0F;
                    } else {
                        SleepChartView.ControlPoint next = this.list.get(i + 1);
                        SleepChartView.ControlPoint previous = this.list.get(i - 1);
                        point.m = (next.x - previous.x) / 6.0F;
                        point.n = (next.y - previous.y) / 6.0F;
                    }
                }

                // prevPoint starts halfway between top and bottom so the extreme checks have a
                // point to compare at sample 0; from sample 1 on it is the preceding sample.
                SleepChartView.ControlPoint prevPoint = new SleepChartView.ControlPoint((this.top.x + this.bottom.x) / 2.0F, (this.top.y + this.bottom.y) / 2.0F);
                this.A1 = new SleepChartView.ControlPoint(this.top.x, this.top.y);
                this.A2 = new SleepChartView.ControlPoint(this.bottom.x, this.bottom.y);

                for(i = 0; i < this.list.size(); ++i) {
                    SleepChartView.ControlPoint curPoint = this.list.get(i);
                    if(i == 0) {
                        this.fpath.moveTo(curPoint.x, curPoint.y);
                    } else {
                        prevPoint = this.list.get(i - 1);
                        // Segment from the previous sample to this one, with control points prev +
                        // (m, n) and cur - (m, n); the curve passes through every sample.
                        this.fpath.cubicTo(prevPoint.x + prevPoint.m, prevPoint.y + prevPoint.n, curPoint.x - curPoint.m, curPoint.y - curPoint.n, curPoint.x, curPoint.y);
                    }

                    // A1 ends as the smallest y reached by any sample or control point and A2 as
                    // the largest, so A1 can lie above the highest sample when a control point
                    // overshoots it.
                    if(prevPoint.y + prevPoint.n < this.A1.y) {
                        this.A1.x = prevPoint.x + prevPoint.m;
                        this.A1.y = prevPoint.y + prevPoint.n;
                    }

                    if(curPoint.y - curPoint.n < this.A1.y) {
                        this.A1.x = curPoint.x - curPoint.m;
                        this.A1.y = curPoint.y - curPoint.n;
                    }

                    if(curPoint.y < this.A1.y) {
                        this.A1.x = curPoint.x;
                        this.A1.y = curPoint.y;
                    }

                    if(prevPoint.y + prevPoint.n > this.A2.y) {
                        this.A2.x = prevPoint.x + prevPoint.m;
                        this.A2.y = prevPoint.y + prevPoint.n;
                    }

                    if(curPoint.y - curPoint.n > this.A2.y) {
                        this.A2.x = curPoint.x - curPoint.m;
                        this.A2.y = curPoint.y - curPoint.n;
                    }

                    if(curPoint.y > this.A2.y) {
                        this.A2.x = curPoint.x;
                        this.A2.y = curPoint.y;
                    }
                }

                // Top and bottom of the curve band in baseline coordinates, -292 and -2 for a
                // 720-pixel image; the columns below span exactly this band.
                float topY = -(float)(this.right_leftSapce + this.dataYTransfer);
                float bottomY = -(float)this.right_leftSapce;
                if(this.DrawRight != this.DrawLeft) {
                    this.gpath.moveTo(0.0F, bottomY);
                    this.gpath.lineTo((float)this.dWidth, bottomY);
                    this.gpath.moveTo(0.0F, topY);
                    this.gpath.lineTo((float)this.dWidth, topY);
                    // dis is a tenth of the band height, 29 pixels at 720. Each flag becomes 1
                    // only when its sample is interior and exactly one of the two changes in n
                    // around it exceeds dis, otherwise 0. When DrawRight equals DrawLeft the
                    // fields keep their indexes.
                    float dis = (float)this.dataYTransfer / 10.0F;
                    if(this.top1 > 0 && this.list.size() - 1 > this.top1) {
                        float tm4 = this.list.get(this.top1).n - this.list.get(this.top1 - 1).n;
                        float t = this.list.get(this.top1 + 1).n - this.list.get(this.top1).n;
                        if(dis < Math.abs(tm4) && Math.abs(t) <= dis || Math.abs(tm4) <= dis && dis < Math.abs(t)) {
                            this.top1 = 1;
                        } else {
                            this.top1 = 0;
                        }
                    } else {
                        this.top1 = 0;
                    }

                    if(this.bottom1 > 0 && this.list.size() - 1 > this.bottom1) {
                        float tm41 = this.list.get(this.bottom1).n - this.list.get(this.bottom1 - 1).n;
                        float t1 = this.list.get(this.bottom1 + 1).n - this.list.get(this.bottom1).n;
                        if(dis < Math.abs(tm41) && Math.abs(t1) <= dis || Math.abs(tm41) <= dis && dis < Math.abs(t1)) {
                            this.bottom1 = 1;
                        } else {
                            this.bottom1 = 0;
                        }
                    } else {
                        this.bottom1 = 0;
                    }
                }


                // Columns are built only for indexes present in both list and pathTypes.
                if(this.list.size() < this.pathTypes.length) {
                    size = this.list.size();
                }else{
                    size = this.pathTypes.length;
                }

                for(i = 0; i < size; ++i) {
                    Path tpath;
                    // Code 3 shades the column through spath with the cyan shadowPath, code 2
                    // through s2path with the dark blue shadowPath2; code 1 and any other value
                    // leave it unshaded.
                    if(1 == this.pathTypes[i]) {
                        tpath = null;
                    }else if(2 == this.pathTypes[i]) {
                        tpath = s2path;
                    }else if(3 == this.pathTypes[i]) {
                        tpath = spath;
                    }else{
                        tpath = null;
                    }

                    if(tpath != null) {
                        // Each column is a closed rectangle over the full band, centred on its
                        // sample and dataX wide; the first starts at the left margin and so is
                        // half as wide. Example with dataX 100: column 0 spans x 70 to 120, column
                        // 2 spans 220 to 320.
                        if(i == 0) {
                            tpath.moveTo((float)this.top_bottomSpace, bottomY);
                            tpath.lineTo((float)(this.top_bottomSpace + this.dataX / 2), bottomY);
                            tpath.lineTo((float)(this.top_bottomSpace + this.dataX / 2), topY);
                            tpath.lineTo((float)this.top_bottomSpace, topY);
                            tpath.lineTo((float)this.top_bottomSpace, bottomY);
                        }else if(i == size - 1){
                            tpath.moveTo((float)(this.top_bottomSpace + this.dataX * i - this.dataX / 2), bottomY);
                            tpath.lineTo((float)(this.dWidth - this.rightSapce), bottomY);
                            tpath.lineTo((float)(this.dWidth - this.rightSapce), topY);
                            tpath.lineTo((float)(this.top_bottomSpace + this.dataX * i - this.dataX / 2), topY);
                            tpath.lineTo((float)(this.top_bottomSpace + this.dataX * i - this.dataX / 2), bottomY);
                        }else{
                            tpath.moveTo((float)(this.top_bottomSpace + this.dataX * i - this.dataX / 2), bottomY);
                            tpath.lineTo((float)(this.top_bottomSpace + this.dataX * i + this.dataX / 2), bottomY);
                            tpath.lineTo((float)(this.top_bottomSpace + this.dataX * i + this.dataX / 2), topY);
                            tpath.lineTo((float)(this.top_bottomSpace + this.dataX * i - this.dataX / 2), topY);
                            tpath.lineTo((float)(this.top_bottomSpace + this.dataX * i - this.dataX / 2), bottomY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the chart data and redraws. d holds one sample per point and is changed in place by
     * smoothEndpoints; p holds the column code for each sample and needs at least d.length
     * entries, since p[i] is read for every index of d, while entries beyond that are not copied.
     */
    public void setData(int[] d, int[] p) {
        this.values = new Float[d.length];
        this.pathTypes = new int[p.length];
        smoothEndpoints(d);

        for(int i = 0; i < d.length; ++i) {
            // Only indices 1 to length - 3 are interpolated, using the already smoothed
            // neighbours. Example: 60, 0, 70 gives 65; before another 0 the value is kept.
            if(d[i] <= 0 && i > 0 && i < d.length - 2) {
                // A negative neighbour still counts as present. With consecutive gaps the second
                // averages the raw 0 of the first: 60, 0, 0, 70, 80 becomes 60, 0, 35, 70, 80.
                if(d[i + 1] != 0) {
                    this.values[i] = (float)(d[i - 1] + d[i + 1]) / 2.0F;
                } else {
                    this.values[i] = (float)d[i];
                }
            } else {
                this.values[i] = (float)d[i];
            }

            this.pathTypes[i] = p[i];
        }

        // The range must be known before positions are computed, because each y is scaled by
        // DrawLeft and DrawRight.
        this.computeMaxAndMin();
        this.computeCurPosition();
        this.invalidate();
    }

    /**
     * Stores the captions without invalidating, so they show on the next draw; calling it before
     * setData lets setData's redraw show them.
     */
    public void setTitle(String titleL, String titleC, String titleR, String personList, String groupList, String leastMouse, String recommendList) {
        this.leftTitle = titleL;
        this.midTitle = titleC;
        this.rightTitle = titleR;
        this.personList = personList;
        this.groupList = groupList;
        this.leastMouse = leastMouse;
        this.recommendList = recommendList;
    }

    // replaces missing (non-positive) values at both ends with values next to their neighbours
    public static void smoothEndpoints(int[] data) {
        // Example head: {0, 0, 50, 60} gets data[1] = 51 (since 50 ≤ 60), then data[0] = 50 (since
        // 51 > 50). Arrays shorter than three are left as they are.
        if(3 <= data.length && data[0] <= 0) {
            if(data[1] <= 0) {
                data[1] = data.length < 4 || data[2] <= data[3]?data[2] + 1:data[2] - 1;
                data[1] = data[1] < 0?0:data[1];
            }

            data[0] = data[1] <= data[2]?data[1] + 1:data[1] - 1;
        }

        // For a three-element array both passes touch index 1, and the head runs first, so {0, 0,
        // 0} becomes {0, 1, 0}.
        int len = data.length;
        // Example tail: {40, 0, 0} becomes data[len-2] = 41, then data[len-1] = 40.
        if(3 <= data.length && data[len - 1] <= 0) {
            if(data[len - 2] <= 0) {
                data[len - 2] = data.length < 4 || data[len - 3] <= data[len - 4]?data[len - 3] + 1:data[len - 3] - 1;
                data[len - 2] = data[len - 2] >= 0?data[len - 2]:0;
            }

            data[len - 1] = data[len - 2] <= data[len - 3]?data[len - 2] + 1:data[len - 2] - 1;
        }

    }

    /**
     * Sets DrawLeft to the smallest value and DrawRight to the largest, then widens any span under
     * 30 by 15 on each side, clamping the lower end at 0.
     */
    private void computeMaxAndMin() {
        this.DrawLeft = Float.MAX_VALUE;
        // DrawRight starts at 0 rather than the lowest float, so if all values are negative it
        // stays 0.
        this.DrawRight = 0.0F;

        for(int i = 0; i < this.values.length; ++i) {
            if(this.values[i].floatValue() < this.DrawLeft) {
                this.DrawLeft = this.values[i].floatValue();
            }

            if(this.values[i].floatValue() > this.DrawRight) {
                this.DrawRight = this.values[i].floatValue();
            }
        }

        // Example: 60 to 75 becomes 45 to 90; 5 to 10 becomes 0 to 25, which stays under 30
        // because of the clamp.
        if(this.DrawRight - this.DrawLeft < 30.0F) {
            this.DrawRight += 15.0F;
            this.DrawLeft -= 15.0F;
            this.DrawLeft = this.DrawLeft < 0.0F?0.0F:this.DrawLeft;
        }

    }
}
