/*
 * Stand-in for the maker's analytics service (com.cmcm.common.statistics), which is not rebuilt:
 * it logs each event with its fields and sends nothing.
 */
package com.cmcm.common.statistics;

import android.util.Log;

import java.util.HashMap;

public class StatisticsReporter {

    private static final String TAG = "StatisticsReporter";

    public static void report(String event, HashMap<String, String> fields) {
        Log.d(TAG, event + " " + fields);
    }

    public static void onEvent(String event) {
        Log.d(TAG, event);
    }
}
