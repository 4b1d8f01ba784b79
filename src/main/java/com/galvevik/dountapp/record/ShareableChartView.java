/*
 * Base layout for charts that can be shared. It stores a share index, which is -1 until set, and
 * returns null or empty strings for share names, share text and bitmaps. Subclasses override the
 * share methods they support and must implement animation, per-date data checks and bitmap
 * recycling.
 */
package com.galvevik.dountapp.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

public  abstract  class ShareableChartView extends RelativeLayout {
    private int shareIndex=-1;

    public ShareableChartView(Context context) {
        super(context);
    }

    public String[] getShareNames() { return null; }
    public void setShareIndex(int index) { shareIndex=index; }
    public int getShareIndex() { return shareIndex; }
    public String getShareData1(){ return ""; }
    public String getShareData2(){ return ""; }
    public String getShareData3(){ return ""; }
    public String getShareData4(){ return ""; }


    public Bitmap getShareChartBitmap() { return null; }
    public Bitmap getShareViewBitmap() { return null; }

    abstract public boolean startAnimation();
    abstract public boolean hasChartDataFor(Object date_unit);
    abstract  public boolean recycleBitmap();
}
