package com.valdelix.macrochip.mode;

import android.media.MediaMetadataRetriever;

import java.util.Locale;

/**
 * A music track for the edit mode. An empty path means "no music".
 */
public class MusicBean {
    private String name;
    private String path;

    public MusicBean(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Length of the track in ms, read from the file's metadata; 0 when unknown.
     */
    public long getDurationMs() {
        if (path == null || path.isEmpty()) return 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Length as "mm:ss".
     */
    public String getDuration() {
        long sec = getDurationMs() / 1000;
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }
}
