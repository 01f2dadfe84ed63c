/*
 * Keeps a self-reposting runnable on a main-thread Handler that starts UpgradeService every
 * DAY_MS. start() posts it once, and the started flag keeps repeated calls from adding a second
 * chain.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.multiaccount.upgrade.download.UpgradeService;
import com.cmcm.multiaccount.utils.AppUtils;

/** Runs the upgrade check once a day while the process lives. */
public class ScheduleTask {

    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private static ScheduleTask instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            AppUtils.getContext().startService(new Intent(AppUtils.getContext(), UpgradeService.class));
            // Reposting itself keeps the cycle going; the first check runs a full day after
            // start(), not at once.
            handler.postDelayed(this, DAY_MS);
        }
    };

    public static synchronized ScheduleTask getInstance() {
        if (instance == null) {
            instance = new ScheduleTask();
        }
        return instance;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            handler.postDelayed(check, DAY_MS);
        }
    }
}
