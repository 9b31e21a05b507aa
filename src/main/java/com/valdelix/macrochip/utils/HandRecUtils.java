package com.valdelix.macrochip.utils;

import android.content.Context;

import com.valdelix.baselibrary.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the hand-model asset folder "hand" (flat) to files/hand, where the hand detector loads it.
 */
public class HandRecUtils {
    private static String handFolder;

    public static void initHandFile(Context context) {
        File dir = new File(context.getFilesDir(), "hand");
        handFolder = dir.getAbsolutePath();
        try {
            String[] names = context.getAssets().list("hand");
            if (names == null || names.length == 0) return;
            dir.mkdirs();
            byte[] buf = new byte[8192];
            for (String name : names) {
                InputStream in = context.getAssets().open("hand/" + name);
                OutputStream out = new FileOutputStream(new File(dir, name));
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                out.close();
            }
        } catch (IOException e) {
            LogUtils.e(e);
        }
    }

    /** The folder initHandFile copied to (null before it ran). */
    public static String getHandFolder() {
        return handFolder;
    }
}
