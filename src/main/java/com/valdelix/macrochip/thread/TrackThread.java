package com.valdelix.macrochip.thread;

import android.os.Handler;

import com.valdelix.macrochip.sdk.JNIManage;

/**
 * Tracks a box through the frames with JNIManage. setFollowData gives the box (left, top, width,
 * height in 1280x720); the tracker starts on the next frame, then every new frame gives 180601 with
 * the box in 1280x720, or 180600 once the target is lost (following then stops).
 */
public class TrackThread extends Thread {
    private static final int NOTIFY_CANCEL_TRACK_OBJECT = 180600;
    private static final int NOTIFY_TRACK_OBJECT = 180601;

    private final Handler handler;
    private volatile boolean run = true;
    private volatile boolean follow;
    private int[] followData;

    // latest frame (a copy) and the one being worked on
    private byte[] frame, work;
    private int width, height;
    private boolean newFrame;

    public TrackThread(Handler handler) {
        this.handler = handler;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (run) {
            int w, h;
            int[] box;
            synchronized (this) {
                if (!newFrame) {
                    box = null;
                    w = 0;
                    h = 0;
                } else {
                    newFrame = false;
                    byte[] f = frame;
                    frame = work;
                    work = f;
                    w = width;
                    h = height;
                    box = followData;
                    followData = null;
                }
            }
            if (w == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            float sx = w / 1280f, sy = h / 720f;
            if (box != null) {
                follow = JNIManage.startTrack(work, w, h, (int) (box[0] * sx), (int) (box[1] * sy),
                        (int) (box[2] * sx), (int) (box[3] * sy));
                if (!follow) handler.sendEmptyMessage(NOTIFY_CANCEL_TRACK_OBJECT);
                continue;
            }
            if (!follow) continue;
            int[] r = JNIManage.track(work, w, h);
            if (!follow) continue; // stopped meanwhile
            if (r == null) {
                follow = false;
                handler.sendEmptyMessage(NOTIFY_CANCEL_TRACK_OBJECT);
            } else {
                handler.obtainMessage(NOTIFY_TRACK_OBJECT, new int[]{(int) (r[0] / sx), (int) (r[1] / sy),
                        (int) (r[2] / sx), (int) (r[3] / sy)}).sendToTarget();
            }
        }
    }

    public void cancel() {
        run = false;
        follow = false;
        interrupt();
    }

    /** Keeps a copy of the latest frame (I420). */
    public synchronized void setYuvInfo(byte[] data, int w, int h) {
        if (frame == null || frame.length != data.length) frame = new byte[data.length];
        System.arraycopy(data, 0, frame, 0, data.length);
        width = w;
        height = h;
        newFrame = true;
    }

    /** The box to track: left, top, width, height in 1280x720. */
    public synchronized void setFollowData(int[] rect) {
        followData = rect;
    }

    /** false stops following (and drops a box not yet started). */
    public synchronized void setFollow(boolean follow) {
        this.follow = follow;
        if (!follow) followData = null;
    }
}
