/*
 * Plain data for one settings row: its view type, icon resource and title text.
 */
package com.galvevik.dountapp.setting;

public class SettingItem {
    public int type;
    public String title;
    public int iconRes;

    public SettingItem(int type, int iconRes, String title) {
        this.type = type;
        this.iconRes = iconRes;
        this.title = title;
    }
}
