package com.valdelix.macrochip.sdk;

/**
 * Stand-in for the native hand detector and object tracker of the app (a JNI library).
 * Hand detection returns the gesture a run shows it through setShownHand(int); it needs no model.
 * Tracking keeps a subsampled copy of the luma (Y plane) inside the start box and finds it in each
 * new frame by a plain sum-of-differences search near its last place and at a few box sizes around
 * its last size (the copy sampled at that size); getCurrentScaleFactor is the box's size over its
 * start size. Frames are I420, Y plane first.
 */
public class JNIManage {
    public static final int NONE = -1;
    public static final int PALM = 1;
    public static final int RECORD = 2;

    private static final int RANGE = 24;   // search radius in px
    private static final int STEP = 2;     // search step in px
    private static final int MAX_MAD = 30; // mean absolute difference above this: lost
    private static final float[] SIZES = {1f, 0.96f, 1.04f}; // box sizes tried, over the last size

    private static volatile int shownHand = NONE;

    private static byte[] template;
    private static int sub, cols, rows;
    private static int left, top, boxW, boxH, startW, startH;
    private static volatile float scale = 1f; // the box's size over its start size

    public static void loadDetectorHand(String folder) {
    }

    public static void unLoadDetectorHand() {
    }

    /** The gesture detectorHand reports from now on (NONE, PALM or RECORD). */
    public static void setShownHand(int hand) {
        shownHand = hand;
    }

    public static int detectorHand(byte[] yuv, int w, int h) {
        return shownHand;
    }

    /** Keeps the luma inside the box (clamped to the frame) as the template. */
    public static synchronized boolean startTrack(byte[] yuv, int w, int h, int l, int t, int width, int height) {
        l = Math.max(0, l);
        t = Math.max(0, t);
        width = Math.min(width, w - l);
        height = Math.min(height, h - t);
        if (width < 8 || height < 8) {
            template = null;
            return false;
        }
        // at most about 32x32 samples, whatever the box size
        sub = Math.max(2, Math.max(width, height) / 32);
        cols = width / sub;
        rows = height / sub;
        template = new byte[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                template[r * cols + c] = yuv[(t + r * sub) * w + l + c * sub];
            }
        }
        left = l;
        top = t;
        boxW = startW = width;
        boxH = startH = height;
        scale = 1f;
        return true;
    }

    /** The box {left, top, width, height} in this frame, or null when lost. */
    public static synchronized int[] track(byte[] yuv, int w, int h) {
        if (template == null) return null;
        long best = Long.MAX_VALUE;
        int bestX = left, bestY = top;
        float bestScale = scale;
        // the last place and size first, so that a tie keeps the box as it is
        if (left + boxW <= w && top + boxH <= h) {
            best = sad(yuv, w, left, top, scale, best);
        }
        int cx = left + boxW / 2, cy = top + boxH / 2;
        for (float size : SIZES) {
            float k = scale * size;
            int bw = (int) Math.ceil(startW * k), bh = (int) Math.ceil(startH * k);
            for (int dy = -RANGE; dy <= RANGE; dy += STEP) {
                for (int dx = -RANGE; dx <= RANGE; dx += STEP) {
                    int x = cx - bw / 2 + dx, y = cy - bh / 2 + dy;
                    if (x < 0 || y < 0 || x + bw > w || y + bh > h) continue;
                    long s = sad(yuv, w, x, y, k, best);
                    if (s < best) {
                        best = s;
                        bestX = x;
                        bestY = y;
                        bestScale = k;
                    }
                }
            }
        }
        if (best == Long.MAX_VALUE || best / template.length > MAX_MAD) {
            template = null;
            return null;
        }
        left = bestX;
        top = bestY;
        scale = bestScale;
        boxW = (int) Math.ceil(startW * scale);
        boxH = (int) Math.ceil(startH * scale);
        return new int[]{left, top, boxW, boxH};
    }

    /** The tracked box's size over its size at startTrack. */
    public static float getCurrentScaleFactor() {
        return scale;
    }

    // sum of absolute luma differences at (x, y), the template sampled at k times its size; stops
    // once it reaches limit
    private static long sad(byte[] yuv, int w, int x, int y, float k, long limit) {
        long s = 0;
        for (int r = 0; r < rows && s < limit; r++) {
            int row = (y + (int) (r * sub * k)) * w + x;
            for (int c = 0; c < cols; c++) {
                s += Math.abs((yuv[row + (int) (c * sub * k)] & 0xFF) - (template[r * cols + c] & 0xFF));
            }
        }
        return s;
    }
}
