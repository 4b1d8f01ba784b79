package com.galvevik.dountapp.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.galvevik.dountapp.R;

/**
 * Full-screen chart of one day's values (steps, calories, heart rate or HRV slots), handed over by
 * the detail buttons of DailyMainDetailView under "k_DailyData".
 */
public class DailyDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.detailed_information);
        setContentView(new DetailChart(this, getIntent().getDoubleArrayExtra("k_DailyData")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The slots spread over the whole day (24 hourly or 96 quarter-hour values), filled from the
     * baseline; the scale is the day's maximum plus 20 %, with four grid lines.
     */
    static class DetailChart extends View {
        final double[] values;
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DetailChart(Context context, double[] values) {
            super(context);
            this.values = values;
            setBackgroundColor(Color.rgb(29, 135, 95));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float margin = textPaint.getTextSize() * 3;
            float width = getWidth() - 2 * margin;
            float height = getHeight() - 2 * margin;
            double max = 0;
            for (double v : values) max = Math.max(max, v);
            max = max <= 0 ? 50 : max * 1.2;

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(Color.argb(180, 255, 255, 255));
            for (int i = 0; i <= 4; i++) {
                float y = margin + height - height * i / 4;
                canvas.drawLine(margin, y, margin + width, y, linePaint);
                canvas.drawText(String.format("%d", Math.round(max * i / 4)), 4, y, textPaint);
            }
            for (int h = 0; h <= 24; h += 6) {
                canvas.drawText(h + ":00", margin + width * h / 24, margin + height + textPaint.getTextSize() * 1.5f, textPaint);
            }

            Path path = new Path();
            path.moveTo(margin, margin + height);
            for (int i = 0; i < values.length; i++) {
                float x = margin + width * (i + 0.5f) / values.length;
                path.lineTo(x, (float) (margin + height - height * values[i] / max));
            }
            path.lineTo(margin + width, margin + height);
            path.close();
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(Color.argb(160, 255, 255, 255));
            canvas.drawPath(path, linePaint);
        }
    }
}
