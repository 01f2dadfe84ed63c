/*
 * Registers one receiver for the screen broadcasts while running and forwards each broadcast to
 * every listener registered under any app.
 */
package com.cmcm.multiaccount.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cmcm.multiaccount.utils.AppUtils;

/** Turns the screen-on, screen-off and user-present broadcasts into ScreenListener calls. */
class ScreenMonitor extends Monitor {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every listener gets each screen event, whatever app it was added under. Each one is
            // cast to ScreenListener, so only ScreenListener objects may be added to this monitor.
            for (MonitorListener listener : getAllListeners()) {
                ScreenListener screenListener = (ScreenListener) listener;
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    screenListener.onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    screenListener.onScreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                    screenListener.onScreenUnlocked();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // The receiver is registered on the context AppUtils returns, and onStop unregisters it
        // there. Monitor's running flag keeps the two calls paired.
        AppUtils.getContext().registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        AppUtils.getContext().unregisterReceiver(receiver);
    }
}
