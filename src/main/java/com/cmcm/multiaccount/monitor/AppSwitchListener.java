package com.cmcm.multiaccount.monitor;

public interface AppSwitchListener extends MonitorListener {

    /** The app came to the foreground from fromApp. */
    void onAppSwitch(String toApp, String fromApp);

    void onForegroundChanged(String app, String fromApp);

    /** The app left the foreground. */
    void onAppStopped(String app);
}
