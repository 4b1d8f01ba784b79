/*
 * Holds what one row of the health device list shows: icon, name, value, unit, colour and a
 * registration flag. Only the value can change after construction. The type decides whether the
 * row shows a chart icon, and the colour decides whether it can open the history charts.
 */
package com.galvevik.dountapp.healthDevice;

public class DeviceItem {

    public static int DEFAULT_TYPE = 0;
    /**
     * hasChart is true only for this type; any other value, DEFAULT_TYPE included, hides the chart
     * icon.
     */
    public static int CHART_TYPE = 5;

    private int type;
    private int iconResId;
    private String unit;
    /**
     * An ARGB colour that DeviceListAdapter uses for the value text and that isClickable compares
     * with the ChartView colours.
     */
    private int color;
    private String name;
    private String registeredFlag;

    private String value;

    public DeviceItem(int type, int iconResId, String value, String unit, int color, String name, String registeredFlag) {
        this.type = type;
        this.iconResId = iconResId;
        this.value = value;
        this.unit = unit;
        this.color = color;
        this.name = name;
        this.registeredFlag = registeredFlag;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public boolean hasChart() {
        return type == CHART_TYPE;
    }

    /**
     * The history charts have bar art only for the four chart colours, so only those cards open it.
     */
    public boolean isClickable() {
        return color == ChartView.COLOR_BLUE || color == ChartView.COLOR_GREEN || color == ChartView.COLOR_ORANGE || color == ChartView.COLOR_SKYBLUE;
    }

    public int getIconResId() {
        return this.iconResId;
    }

    public String getUnit() {
        return this.unit;
    }

    public int getColor() {
        return this.color;
    }

    public String getName() {

        return this.name;
    }

    public  String getRegisteredFlag() {
        return this.registeredFlag;
    }
}
