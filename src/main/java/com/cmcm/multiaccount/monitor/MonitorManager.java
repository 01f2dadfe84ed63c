/*
 * Creates each kind of monitor lazily on first request and returns that same instance afterwards,
 * under a class-wide lock.
 */
package com.cmcm.multiaccount.monitor;

/** One monitor of each kind for the process: 1 foreground app, 2 accounts, 3 screen. */
public class MonitorManager {

    public static final int APP_MONITOR = 1;
    public static final int ACCOUNT_MONITOR = 2;
    public static final int SCREEN_MONITOR = 3;

    /**
     * Indexed directly by the type constant, so slot 0 is never filled; asking for type 0 reaches
     * the default case and throws.
     */
    private static final Monitor[] monitors = new Monitor[4];

    public static synchronized Monitor getMonitor(int type) {
        if (monitors[type] == null) {
            switch (type) {
                case APP_MONITOR:
                    monitors[type] = new AppMonitor();
                    break;
                case ACCOUNT_MONITOR:
                    monitors[type] = new AccountMonitor();
                    break;
                case SCREEN_MONITOR:
                    monitors[type] = new ScreenMonitor();
                    break;
                default:
                    throw new IllegalArgumentException("no monitor of type " + type);
            }
        }
        return monitors[type];
    }
}
