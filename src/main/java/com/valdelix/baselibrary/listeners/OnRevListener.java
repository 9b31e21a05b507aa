/*
 * Called before and after the device is asked to turn its picture.
 */
package com.valdelix.baselibrary.listeners;

public interface OnRevListener {
    void onStart();
    void onEnd();
}
