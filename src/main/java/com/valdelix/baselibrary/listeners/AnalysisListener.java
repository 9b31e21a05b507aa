/*
 * Called by BaseApplication with a remote-key code and the full frame.
 */
package com.valdelix.baselibrary.listeners;

public interface AnalysisListener {
    void data(int code, byte[] data);
}
