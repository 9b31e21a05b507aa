/*
 * Static holder for the Application and for the screen size in pixels, read once by init. init
 * must run before isDebug, which reads the stored application.
 */
package com.valdelix.baselibrary.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;

public class AppUtils {
    public static int WIDTH_PIXELS;
    public static int HEIGHT_PIXELS;
    private static Application application;

    /**
     * Keeps the application and reads the display size.
     */
    public static void init(Application app) {
        application = app;
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        WIDTH_PIXELS = metrics.widthPixels;
        HEIGHT_PIXELS = metrics.heightPixels;
    }

    public static boolean isDebug() {
        // True when the app's FLAG_DEBUGGABLE is set, as in debuggable builds.
        return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
