/*
 * Each call joins its arguments into one space-separated line and stores it with a time stamp in a
 * shared list capped at MAX_LINES. While showLog is on, it also prints the line to logcat with the
 * stack trace of any Throwable argument. getLines copies the list under the same lock.
 */
package com.valdelix.baselibrary.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Logs to logcat while shown, and always keeps the recent lines for LogListActivity.
 */
public class LogUtils {
    private static final String TAG = "LogUtils";
    private static final int MAX_LINES = 200;
    /**
     * Guarded by itself: log writes to it from any thread, and getLines reads it.
     */
    private static final LinkedList<String> lines = new LinkedList<>();
    private static boolean showLog = true;

    public static void setShowLog(boolean show) {
        showLog = show;
    }

    public static void i(Object... msg) {
        log(Log.INFO, msg);
    }

    public static void d(Object... msg) {
        log(Log.DEBUG, msg);
    }

    /**
     * A Throwable among the arguments is written with its stack trace to logcat.
     */
    public static void e(Object... msg) {
        log(Log.ERROR, msg);
    }

    /**
     * The kept lines, oldest first.
     */
    public static List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    private static void log(int priority, Object... msg) {
        StringBuilder text = new StringBuilder();
        StringBuilder trace = new StringBuilder();
        for (Object o : msg) {
            text.append(o).append(' ');
            // Stack traces go only to logcat; the kept line holds just the Throwable's toString.
            if (o instanceof Throwable) trace.append('\n').append(Log.getStackTraceString((Throwable) o));
        }
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (lines) {
            lines.add(time + " " + text.toString().trim());
            // One add and at most one removal keep the size at 200 or below; the 201st line drops
            // the oldest.
            if (lines.size() > MAX_LINES) lines.removeFirst();
        }
        if (showLog) Log.println(priority, TAG, text.toString().trim() + trace);
    }
}
