/*
 * Called on the UI thread once the photo has been taken.
 */
package com.valdelix.baselibrary.listeners;

public interface OnPhotographListener {
    void onSuccess();
}
