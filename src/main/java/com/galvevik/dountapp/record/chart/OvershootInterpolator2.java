/*
 * Overshoot interpolator with a fixed tension of 2: it maps 0 to 0 and 1 to 1, passing above 1 in
 * between.
 */
package com.galvevik.dountapp.record.chart;

import android.view.animation.Interpolator;

public class OvershootInterpolator2 implements Interpolator {
	private final float tension;

	public OvershootInterpolator2() {
		tension = 2.0f;
	}
	
	@Override
	public float getInterpolation(float t) {
		t -= 1.0f;
		return t * t * ((tension + 1) * t + tension) + 1.0f;
	}
}
