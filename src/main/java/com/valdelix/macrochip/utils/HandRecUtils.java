package com.valdelix.macrochip.utils;

import android.content.Context;

import java.io.File;

/**
 * Copies the hand-model asset folder "hand" (flat) to files/hand, where the hand detector loads it.
 */
public class HandRecUtils {
    private static String handFolder;

    public static void initHandFile(Context context) {
        File dir = new File(context.getFilesDir(), "hand");
        handFolder = dir.getAbsolutePath();
        AssetsUtils.copyFolder(context, "hand", dir);
    }

    /** The folder initHandFile copied to (null before it ran). */
    public static String getHandFolder() {
        return handFolder;
    }
}
