package com.cmcm.multiaccount.utils;

import android.os.Build;

public class FeatureCheckUtils {

    /** The sandbox runs clones from Android 4.0.3 (API 15) on, the app's minimum. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /** The sandbox is started from this app's own processes, where the device supports it. */
    public static boolean shouldStartBootstrap() {
        return isSupported() && AppUtils.getProcessName().startsWith(AppUtils.getContext().getPackageName());
    }
}
