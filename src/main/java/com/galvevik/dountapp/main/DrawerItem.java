/*
 * Holds one navigation drawer row: its kind, title, icon and the class it leads to, and only the
 * icon can change after construction.
 */
package com.galvevik.dountapp.main;

import android.graphics.Bitmap;

public class DrawerItem {

    // type 0: main entry, any other value: detail entry
    private int type;
    private String title;
    private Bitmap icon;
    private Class targetClass;

    public DrawerItem(int type, String title, Bitmap icon, Class targetClass) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.targetClass = targetClass;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    /**
     * The adapter draws the new icon the next time getView runs for this row.
     */
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Class getTargetClass() {
        return targetClass;
    }
}
