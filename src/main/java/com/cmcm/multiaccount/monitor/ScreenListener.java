/*
 * Callbacks a ScreenMonitor makes when the screen turns on, turns off or is unlocked.
 */
package com.cmcm.multiaccount.monitor;

public interface ScreenListener extends MonitorListener {

    void onScreenOn();

    void onScreenOff();

    void onScreenUnlocked();
}
