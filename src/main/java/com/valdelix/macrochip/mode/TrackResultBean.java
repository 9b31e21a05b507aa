package com.valdelix.macrochip.mode;

/**
 * One tracker result: the scale factor and the box {left, top, width, height} in 1280x720.
 */
public class TrackResultBean {
    private float scaleFactor;
    private int[] rect;

    public TrackResultBean(float scaleFactor, int[] rect) {
        this.scaleFactor = scaleFactor;
        this.rect = rect;
    }

    public int[] getRect() {
        return rect;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }
}
