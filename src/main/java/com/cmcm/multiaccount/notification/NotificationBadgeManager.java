/*
 * Posts and cancels one ongoing notification per cloned package and keeps them in step with the
 * preferences. The constructor registers a receiver, run on the given handler, for the refresh,
 * clear and badge actions, then posts for all installed clones. refresh rebuilds one entry, or
 * cancels it when any switch is off, and cancel removes it. The set of posted packages decides
 * what cancel and clearAll touch, so entries this object did not post are left alone.
 */
package com.cmcm.multiaccount.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.ui.activity.AccountSwitchActivity;
import com.cmcm.multiaccount.utils.AccountSwitcher;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.PrefUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The notification-bar entries: one per cloned app whose notification switch is on (master and
 * its own), with actions for the original account, the second account and the app's home
 * screen. It follows the screens' Refresh/Clear broadcasts and the badge broadcasts.
 */
public class NotificationBadgeManager {

    private static final String ACTION_REFRESH_APP = "com.secondaccount.intent.action.RefreshApp";
    private static final String ACTION_CLEAR_APP = "com.secondaccount.intent.action.ClearApp";
    private static final String ACTION_REFRESH_ALL = "com.secondaccount.intent.action.RefreshAll";
    private static final String ACTION_CLEAR_ALL = "com.secondaccount.intent.action.ClearAll";

    private final Context context = AppUtils.getContext();
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Set<String> posted = new HashSet<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_REFRESH_APP.equals(action)) {
                refresh(intent.getStringExtra("key_appclone_package_name"));
            } else if (ACTION_CLEAR_APP.equals(action)) {
                cancel(intent.getStringExtra("key_appclone_package_name"));
            } else if (ACTION_REFRESH_ALL.equals(action)) {
                refreshAll();
            } else if (ACTION_CLEAR_ALL.equals(action)) {
                clearAll();
            } else {
                // Both badge actions land here and simply rebuild the app's entry, which reads the
                // badge flag from the preferences rather than from the intent.
                refresh(intent.getStringExtra("extra_package_name"));
            }
        }
    };

    public NotificationBadgeManager(Handler handler) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_APP);
        filter.addAction(ACTION_CLEAR_APP);
        filter.addAction(ACTION_REFRESH_ALL);
        filter.addAction(ACTION_CLEAR_ALL);
        filter.addAction("action_show_notification_badge");
        filter.addAction("action_dismiss_notification_badge");
        // Broadcasts are delivered on the handler's thread instead of the main thread.
        context.registerReceiver(receiver, filter, null, handler);
        refreshAll();
    }

    public void destroy() {
        context.unregisterReceiver(receiver);
        clearAll();
    }

    private void refreshAll() {
        for (String pkg : PrefUtils.getInstalledApps()) {
            refresh(pkg);
        }
    }

    private void clearAll() {
        // Iterates over a copy because cancel removes from posted as it goes.
        for (String pkg : new HashSet<>(posted)) {
            cancel(pkg);
        }
    }

    private void refresh(String pkg) {
        if (pkg == null) {
            return;
        }
        // The master switch, the app's own enabled flag and its notification switch must all be
        // on; otherwise any earlier entry is cancelled.
        if (!PrefUtils.isNotifyEnabled() || !PrefUtils.isAppEnabled(pkg) || !PrefUtils.isNotifyEnabledFor(pkg)) {
            cancel(pkg);
            return;
        }
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.main_icon)
                .setContentTitle(context.getString(R.string.notify_title, AccountSwitcher.getAppName(context, pkg)))
                .setOngoing(true)
                .addAction(0, context.getString(R.string.account_original), switchIntent(pkg, 0))
                .addAction(0, context.getString(R.string.account_second), switchIntent(pkg, 1))
                .addAction(0, context.getString(R.string.notify_home), switchIntent(pkg, -1));
        if (PrefUtils.hasBadge(pkg)) {
            builder.setContentText(context.getString(R.string.notify_new_message));
        }
        // The package name's hash is the notification id, so posting again for the same package
        // replaces its entry instead of adding one.
        notificationManager.notify(pkg.hashCode(), builder.build());
        posted.add(pkg);
    }

    private void cancel(String pkg) {
        if (pkg != null && posted.remove(pkg)) {
            notificationManager.cancel(pkg.hashCode());
        }
    }

    private PendingIntent switchIntent(String pkg, int where) {
        Intent intent = new Intent(context, AccountSwitchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_name", pkg);
        intent.putExtra("ClickAccountIcon", where);
        // The request code gives each package three codes in a row, one per button. With a hash of
        // 10, home (-1) gets 30, original (0) gets 31 and second (1) gets 32. Distinct codes keep
        // FLAG_UPDATE_CURRENT from making the three buttons share one intent's extras.
        return PendingIntent.getActivity(context, pkg.hashCode() * 3 + where + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
