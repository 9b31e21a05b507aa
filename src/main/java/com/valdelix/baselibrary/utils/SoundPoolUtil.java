package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays short raw sounds through one SoundPool. A sound is loaded on its first play and played
 * once loaded; later plays reuse the loaded sample.
 */
public class SoundPoolUtil {
    private static SoundPool soundPool;
    private static final SparseIntArray samples = new SparseIntArray(); // raw id -> sample id

    public static void play(Context context, int rawId) {
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (status == 0) pool.play(sampleId, 1, 1, 1, 0, 1);
                }
            });
        }
        int sample = samples.get(rawId);
        if (sample != 0) {
            soundPool.play(sample, 1, 1, 1, 0, 1);
        } else {
            samples.put(rawId, soundPool.load(context.getApplicationContext(), rawId, 1));
        }
    }
}
