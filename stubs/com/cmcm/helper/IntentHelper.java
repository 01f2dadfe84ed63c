/*
 * Stand-in for the maker's launch-intent helper (com.cmcm.helper): the intent of the app to open
 * rides as an extra on the intent that starts the sandbox's loading screen.
 */
package com.cmcm.helper;

import android.content.Intent;

public class IntentHelper {

    private static final String EXTRA_TARGET_INTENT = "com.cmcm.helper.target_intent";

    public static Intent wrapTargetIntent(Intent launcher, Intent target) {
        return launcher.putExtra(EXTRA_TARGET_INTENT, target);
    }

    public static Intent getTargetIntent(Intent launcher) {
        return launcher == null ? null : (Intent) launcher.getParcelableExtra(EXTRA_TARGET_INTENT);
    }
}
