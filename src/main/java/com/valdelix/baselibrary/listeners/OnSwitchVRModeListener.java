/*
 * Tells whether VR mode was just switched on or off.
 */
package com.valdelix.baselibrary.listeners;

public interface OnSwitchVRModeListener {
    void onOpen();
    void onClose();
}
