/*
 * Runs native hand-gesture detection on a background daemon thread that another thread feeds with
 * frames, and posts a message to the owner's Handler when a gesture is confirmed. setYuvInfo
 * copies each frame into a shared buffer under this object's lock. run() swaps that buffer with
 * its own work buffer, so detection reads a stable frame while the next one is written. The
 * volatile flags let the owner pause detection, mark recording and reset the last two results
 * without taking the lock.
 */
package com.valdelix.macrochip.thread;

import android.os.Handler;

import com.valdelix.macrochip.sdk.JNIManage;
import com.valdelix.macrochip.utils.HandRecUtils;

/**
 * While action is on, asks JNIManage for the hand in each new frame. The same gesture twice in a
 * row turns action off and sends 180501 (palm: photo countdown, not while recording) or 180502
 * (record toggle). The owner re-arms it with setAction(true), setNowHand(-1), setLastHand(-1).
 */
public class DetectorHandThread extends Thread {
    private static final int NOTIFY_COUNT_DOWN = 180501;
    private static final int NOTIFY_RECORD = 180502;

    private final Handler handler;
    private volatile boolean run = true;
    private volatile boolean action = true;
    private volatile boolean recording;
    private volatile int nowHand = JNIManage.NONE;
    private volatile int lastHand = JNIManage.NONE;

    private byte[] frame, work;
    private int width, height;
    private boolean newFrame;

    public DetectorHandThread(Handler handler) {
        this.handler = handler;
        setDaemon(true);
    }

    @Override
    public void run() {
        // The detector model is loaded once, on this thread, before the loop starts.
        JNIManage.loadDetectorHand(HandRecUtils.getHandFolder());
        while (run) {
            int w = 0, h = 0;
            // While action is off, frames still arrive but are neither swapped nor examined, so w
            // stays 0 and the loop idles at the short sleep.
            if (action) {
                synchronized (this) {
                    if (newFrame) {
                        newFrame = false;
                        // Swapping instead of copying: the filled buffer becomes work, and the old
                        // work buffer is reused by the next setYuvInfo when its length matches.
                        byte[] f = frame;
                        frame = work;
                        work = f;
                        w = width;
                        h = height;
                    }
                }
            }
            if (w != 0) {
                int hand = JNIManage.detectorHand(work, w, h);
                lastHand = nowHand;
                nowHand = hand;
                if (hand != JNIManage.NONE && hand == lastHand) {
                    if (hand == JNIManage.PALM && !recording) {
                        action = false;
                        handler.sendEmptyMessage(NOTIFY_COUNT_DOWN);
                    } else if (hand == JNIManage.RECORD) {
                        action = false;
                        handler.sendEmptyMessage(NOTIFY_RECORD);
                    }
                }
            }
            try {
                // Sleeping 50 ms after a detection limits its rate; 10 ms is used while waiting
                // for a frame.
                Thread.sleep(w != 0 ? 50 : 10);
            } catch (InterruptedException e) {
                // cancel() interrupts this sleep, so the thread ends at once instead of after its
                // next wake-up.
                break;
            }
        }
    }

    public void cancel() {
        run = false;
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

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setAction(boolean action) {
        this.action = action;
    }

    public void setNowHand(int nowHand) {
        this.nowHand = nowHand;
    }

    public void setLastHand(int lastHand) {
        this.lastHand = lastHand;
    }
}
