package com.galvevik.dountapp.utils.viewpagerindicator;

public interface IconProvider {
  int getIconCount();
  int getIcon(int index);
}
