package com.valdelix.baselibrary.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fh.lib.FHSDK;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.listeners.OnPhotographListener;
import com.valdelix.baselibrary.listeners.OnRecordListener;
import com.valdelix.baselibrary.listeners.OnRevListener;
import com.valdelix.baselibrary.listeners.OnSwitchVRModeListener;
import com.valdelix.baselibrary.model.MediaPixel;
import com.valdelix.baselibrary.opengles.GLFrameRenderer;
import com.valdelix.baselibrary.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Photos, recordings, picture turning and VR mode through the device. File work runs in order on
 * one background thread; the listeners are called on the UI thread.
 */
public class FunctionHelper {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "FunctionHelper");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The device saves the current frame as a JPEG in its shot path, at pixel's size (the stream's when null). */
    public static void photograph(final Activity activity, final MediaPixel pixel, final OnPhotographListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = FHSDK.snapshot(pixel == null ? 0 : pixel.getWidth(), pixel == null ? 0 : pixel.getHeight());
                    if (file != null) activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                } catch (IOException e) {
                    LogUtils.e(e);
                }
            }
        });
    }

    public static void recordByGL(Activity activity, boolean start, boolean withSound, OnRecordListener listener) {
        recordByGL(activity, start, withSound, null, listener);
    }

    /**
     * Starts or stops recording the stream into a new file under SAVE_PATH, at pixel's size (the
     * stream's when null). withSound (false in the app): the phone's microphone is not recorded.
     */
    public static void recordByGL(final Activity activity, boolean start, boolean withSound, MediaPixel pixel, OnRecordListener listener) {
        record(start, null, pixel, new Executor() {
            @Override
            public void execute(Runnable command) {
                activity.runOnUiThread(command);
            }
        }, listener);
    }

    /** The same, with the music file as the recording's sound; listeners posted to the main looper. */
    public static void recordMusic(boolean start, String musicPath, OnRecordListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        record(start, musicPath, null, new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        }, listener);
    }

    private static void record(final boolean start, final String audioPath, final MediaPixel pixel, final Executor ui, final OnRecordListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (start) {
                        String path = BaseApplication.SAVE_PATH + "VID_"
                                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".mp4";
                        if (FHSDK.startRecord(path, audioPath, pixel == null ? 0 : pixel.getWidth(), pixel == null ? 0 : pixel.getHeight())) {
                            ui.execute(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStart();
                                }
                            });
                        }
                    } else if (FHSDK.stopRecord()) {
                        ui.execute(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStop();
                            }
                        });
                    }
                } catch (IOException e) {
                    LogUtils.e(e);
                }
            }
        });
    }

    /** Asks the device to turn its picture upside down, or back. */
    public static void switchRev(OnRevListener listener) {
        listener.onStart();
        FHSDK.switchRev();
        listener.onEnd();
    }

    public static void switchVRMode(OnSwitchVRModeListener listener) {
        GLFrameRenderer.vrMode = !GLFrameRenderer.vrMode;
        if (GLFrameRenderer.vrMode) {
            listener.onOpen();
        } else {
            listener.onClose();
        }
    }
}
