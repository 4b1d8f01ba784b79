package com.galvevik.dountapp.record;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.record.chart.ChartUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeeklyRecordExerciseSleepDetailTest {

    private WeeklyRecordExerciseSleepDetail open(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        WatchDay.store(app, WatchDay.dayStart(2));
        Intent intent = new Intent(app, WeeklyRecordExerciseSleepDetail.class)
                .putExtra("TYPE_MODE", mode).putExtra("START_DATE", WatchDay.dayStart(6));
        return Robolectric.buildActivity(WeeklyRecordExerciseSleepDetail.class, intent).setup().get();
    }

    private int charts(WeeklyRecordExerciseSleepDetail a, int id) {
        return ((LinearLayout) a.findViewById(id)).getChildCount();
    }

    @Test
    public void threeModes() {
        WeeklyRecordExerciseSleepDetail a = open(ChartUtils.PERIOD_WEEK);
        assertEquals("Weekly exercise", a.getSupportActionBar().getTitle());
        assertEquals(1, charts(a, R.id.activity_exercise_detail_linearLayout_chart_2));
        assertEquals(1, charts(a, R.id.activity_exercise_detail_linearLayout_chart_3));
        try { java.lang.reflect.Method m = android.graphics.Canvas.class.getDeclaredMethod("setCompatibilityVersion", int.class); m.setAccessible(true); m.invoke(null, 34); } catch (Exception e) { throw new RuntimeException(e); }
        View screen = a.getWindow().getDecorView();
        screen.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        a = open(ChartUtils.PERIOD_YEAR);
        a = open(ChartUtils.PERIOD_MONTH);
        assertEquals(View.GONE, a.findViewById(R.id.activity_exercise_detail_linearLayout_chart_2).getVisibility());
    }
}
