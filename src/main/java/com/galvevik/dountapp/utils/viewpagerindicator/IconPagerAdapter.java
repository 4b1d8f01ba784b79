package com.galvevik.dountapp.utils.viewpagerindicator;

public interface IconPagerAdapter {
  int getCount();
  int getIconResId(int index);
}
