package com.valdelix.baselibrary.model;

/**
 * Photo and video sizes a capture can be asked for.
 */
public enum MediaPixel {
    P_720(1280, 720), P_1080(1920, 1080), P_4K(3840, 2160);

    private final int width;
    private final int height;

    MediaPixel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
