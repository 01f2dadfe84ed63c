package com.cmcm.multiaccount.monitor;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.multiaccount.utils.AppUtils;

/**
 * Follows the foreground app through UsageStatsManager's events, read once a second. When it
 * changes from A to B, B's listeners hear onAppSwitch(B, A) and onForegroundChanged(B, A), and A's
 * hear onAppStopped(A). The first app seen only sets where the next change comes from. Stopping
 * drops the listeners: whoever starts it again registers them anew.
 */
class AppMonitor extends Monitor {

    private static final long POLL_INTERVAL_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String foregroundApp;
    private long lastEventTime;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            readEvents();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    @Override
    protected void onStart() {
        lastEventTime = System.currentTimeMillis() - POLL_INTERVAL_MS;
        handler.post(poll);
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(poll);
        clearListeners();
    }

    private void readEvents() {
        UsageStatsManager usm = (UsageStatsManager) AppUtils.getContext()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        // from just after the last event seen, so an event recorded late is not skipped
        UsageEvents events = usm.queryEvents(lastEventTime + 1, System.currentTimeMillis() + 1);
        if (events == null) {
            return;
        }
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            lastEventTime = Math.max(lastEventTime, event.getTimeStamp());
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
                    && !event.getPackageName().equals(foregroundApp)) {
                String fromApp = foregroundApp;
                foregroundApp = event.getPackageName();
                if (fromApp != null) {
                    onSwitch(foregroundApp, fromApp);
                }
            }
        }
    }

    private void onSwitch(String toApp, String fromApp) {
        for (MonitorListener listener : getListeners(toApp)) {
            ((AppSwitchListener) listener).onAppSwitch(toApp, fromApp);
            ((AppSwitchListener) listener).onForegroundChanged(toApp, fromApp);
        }
        for (MonitorListener listener : getListeners(fromApp)) {
            ((AppSwitchListener) listener).onAppStopped(fromApp);
        }
    }
}
