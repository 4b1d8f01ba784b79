/*
 * Adds nothing to ViewPager.OnPageChangeListener's callbacks.
 */
package com.galvevik.dountapp.utils.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
