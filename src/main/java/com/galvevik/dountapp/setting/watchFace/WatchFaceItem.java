package com.galvevik.dountapp.setting.watchFace;

/**
 * One watch face: its title, picture and the face type sent to the watch.
 */
public class WatchFaceItem {

    private String title;
    private int imageRes;
    private int faceType;

    public WatchFaceItem(String title, int imageRes, int faceType) {
        this.title = title;
        this.imageRes = imageRes;
        this.faceType = faceType;
    }

    public String getTitle() {
        return title;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getFaceType() {
        return faceType;
    }
}
