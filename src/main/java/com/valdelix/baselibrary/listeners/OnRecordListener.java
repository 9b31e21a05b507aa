/*
 * Called when a recording has started and when it has stopped.
 */
package com.valdelix.baselibrary.listeners;

public interface OnRecordListener {
    void onStart();
    void onStop();
}
