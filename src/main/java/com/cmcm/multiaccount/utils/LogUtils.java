/*
 * Builds tags as "MultiAccount." plus the class's simple name, and logs debug messages only while
 * DEBUG is true.
 */
package com.cmcm.multiaccount.utils;

import android.util.Log;

public class LogUtils {

    public static final boolean DEBUG = true;

    public static String getTag(Class<?> type) {
        return "MultiAccount." + type.getSimpleName();
    }

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }
}
