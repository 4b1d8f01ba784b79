/*
 * Draws a calorie bar inset 25dp on each side, picking a nine-patch from the eaten and goal values
 * stored by setValues, then writes goal minus eaten with a "Kcal" caption near the right edge.
 * setValues only stores the numbers and does not request a redraw, so callers must trigger one
 * before the bar changes.
 */
package com.galvevik.dountapp.record.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.galvevik.dountapp.R;

public class CalorieBarView extends View {
	Paint paint;

	Context context;
	float density;

	private int eaten=0;
	private int goal=0;
	public CalorieBarView(Context context) {
		super(context);
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint = new Paint();
		drawBar(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is fixed at 50dp (100px at density 2), whatever the parent asks for.
		setMeasuredDimension(widthMeasureSpec, (int) (50 * density));
	}

	public void setValues(int e, int g) {
		eaten = e;
		goal = g;
	}

	private void drawBar(Canvas canvas) {
		
		NinePatchDrawable d=(NinePatchDrawable) getResources().getDrawable(
				R.drawable.fitness_kcal_caculate_eat);
		NinePatchDrawable over=(NinePatchDrawable) getResources().getDrawable(
				R.drawable.kcal_caculate_eat_above);
		NinePatchDrawable burn=(NinePatchDrawable) getResources().getDrawable(
				R.drawable.fitness_kcal_caculate_burn);
		/* Draw the bar according to the eaten, burned values */
		Rect r = new Rect();
		r.set((int) (25 * density), (int) (15 * density),
				(int) (getWidth() - 25 * density), (int) (100 * density));

		if (goal == 0&&eaten==0) {
			NinePatchDrawable whole = (NinePatchDrawable) getResources()
					.getDrawable(R.drawable.fitness_kcal_caculate_bg);
			whole.setBounds(r);
			whole.draw(canvas);
		} else if(goal==0){
			over.setBounds(r);
			over.draw(canvas);
		}
		else {
			if(eaten>goal){
				over.setBounds(r);
				over.draw(canvas);
			}else{
				burn.setBounds(r);
				burn.draw(canvas);
            // compute the width of the eaten nine-patch, within the 25dp margins of the bar
				int x=(int)((getWidth()-50*density)/goal*eaten);
			r.set((int) (25 * density), (int) (15 * density),
					(int) (x+ 25 * density), (int) (50 * density));
			d.setBounds(r);
					d.draw(canvas);
			}
		}
		/* Put text */
		paint.setColor(Color.WHITE);
		paint.setTextSize(8 * density);
		paint.setAntiAlias(true);
		// Goes negative once eaten exceeds goal.
		canvas.drawText(goal-eaten+"", getWidth() - 60 * density,
				30 * density, paint);
		canvas.drawText("Kcal", getWidth() - 50 * density,
				44 * density, paint);
	}
}
