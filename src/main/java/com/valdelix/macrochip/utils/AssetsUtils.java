/*
 * Copies files shipped in the app's assets into its private files folder so other code can open
 * them by path. copyFolder lists an asset folder and passes each entry to copy(), which streams
 * the bytes in 8 KB chunks. IOExceptions from either public entry point are logged and not
 * rethrown.
 */
package com.valdelix.macrochip.utils;

import android.content.Context;

import com.valdelix.baselibrary.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled music and the voice command table from assets into app storage.
 */
public class AssetsUtils {
    private static final String MUSIC_DIR = "music";
    private static final String VOICE_DIR = "voice";
    private static final String VOICE_FILE = "voice_commands.txt";

    /**
     * Folder holding the copied music files (getFilesDir()/music).
     */
    public static File getMusicDir(Context context) {
        return new File(context.getFilesDir(), MUSIC_DIR);
    }

    /**
     * The copied voice command table (getFilesDir()/voice/voice_commands.txt).
     */
    public static File getVoiceFile(Context context) {
        return new File(new File(context.getFilesDir(), VOICE_DIR), VOICE_FILE);
    }

    public static void initMusicFile(Context context) {
        copyFolder(context, MUSIC_DIR, getMusicDir(context));
    }

    /**
     * Copies the files of an asset folder into dir.
     */
    static void copyFolder(Context context, String assetFolder, File dir) {
        try {
            String[] names = context.getAssets().list(assetFolder);
            // An absent or empty asset folder creates no target folder and copies nothing.
            if (names == null || names.length == 0) return;
            // The folder must exist before the copies, since FileOutputStream does not create
            // parent folders.
            dir.mkdirs();
            for (String name : names) {
                // Asset paths are joined with '/', and each entry keeps its own name inside dir.
                copy(context, assetFolder + "/" + name, new File(dir, name));
            }
        } catch (IOException e) {
            LogUtils.e(e);
        }
    }

    public static void initVoiceFile(Context context) {
        File file = getVoiceFile(context);
        file.getParentFile().mkdirs();
        try {
            copy(context, VOICE_DIR + "/" + VOICE_FILE, file);
        } catch (IOException e) {
            LogUtils.e(e);
        }
    }

    private static void copy(Context context, String asset, File target) throws IOException {
        InputStream in = context.getAssets().open(asset);
        // Opening the output truncates any existing target, so each call replaces the previous
        // copy.
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
