package com.cmcm.multiaccount;

import android.os.Handler;

import com.cmcm.multiaccount.ui.dialog.RateAppDialog;
import com.cmcm.multiaccount.utils.PrefUtils;

/**
 * Holds the background service's handler for the screens, and the rating session: once the app
 * monitor has started a session, the user's next return home shows the rate prompt, at most once
 * a session and never after the user rated.
 */
public class AppHandlerHolder {

    private static Handler handler;
    private static boolean sessionStarted;

    public AppHandlerHolder(Handler serviceHandler) {
        handler = serviceHandler;
    }

    public static Handler getHandler() {
        return handler;
    }

    public void release() {
        handler = null;
        sessionStarted = false;
    }

    public void onAppMonitorStarted() {
        sessionStarted = true;
    }

    public static void onHomeKeyPressed() {
        if (sessionStarted && handler != null && !PrefUtils.isRateClicked()) {
            sessionStarted = false;
            RateAppDialog.getInstance().show(null);
        }
    }
}
