/*
 * Holds one group of watch faces: a title, a header image resource and the list of its faces. The
 * list is stored and returned as the same reference, not as a copy.
 */
package com.galvevik.dountapp.setting.watchFace;

import java.util.ArrayList;

public class WatchFaceSection {

    private String title;
    private int imageRes;
    private ArrayList<WatchFaceItem> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<WatchFaceItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<WatchFaceItem> items) {
        this.items = items;
    }

    public int getImageRes(){
        return imageRes;
    }

    public void setImageRes(int res){
        imageRes = res;
    }
}
