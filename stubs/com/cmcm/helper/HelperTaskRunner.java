/*
 * Stand-in for the maker's weekly helper tasks (com.cmcm.helper), unknown here: it logs that it ran.
 */
package com.cmcm.helper;

import android.util.Log;

public class HelperTaskRunner {

    public static void start() {
        Log.d("HelperTaskRunner", "weekly helper tasks started");
    }
}
