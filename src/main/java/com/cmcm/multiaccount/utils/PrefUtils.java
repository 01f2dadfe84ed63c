/*
 * Wraps one SharedPreferences file with typed getters and setters. Every write goes through
 * commit, so it is on disk when the call returns, and every read reopens the file through prefs().
 * Per-package accessors join a fixed key prefix to the package name. The enabled-clone list is a
 * single comma-joined string that getInstalledApps splits back into a list. shouldMonitor and
 * needsAccountCheck are derived from the list and the per-package flags.
 */
package com.cmcm.multiaccount.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's settings, in one file opened MODE_MULTI_PROCESS, since the background service reads
 * what the screens write. Per-package flags are keyed "<flag>_<package>". The list of enabled
 * clones is kept in step by setAppEnabled.
 */
public class PrefUtils {

    private static final String PREFS_NAME = "multiaccount_prefs";
    /**
     * Holds the enabled packages joined by commas, for example "a.b,c.d". Android package names
     * contain no commas, so the split gives back the same entries.
     */
    private static final String KEY_ENABLED_APPS = "key_enabled_apps";

    /**
     * The file is reopened on each call. With MODE_MULTI_PROCESS the platform rechecks the file in
     * getSharedPreferences, which is how values written by another process are picked up.
     */
    private static SharedPreferences prefs() {
        return AppUtils.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // commit writes synchronously and blocks the caller until the file is saved; its boolean
        // result is ignored.
        prefs().edit().putBoolean(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /**
     * A long that was never saved reads as 0, so a check time that was never stored looks like one
     * made at the epoch.
     */
    private static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    private static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    // ---- per package ----

    public static boolean isAppEnabled(String pkg) {
        // Scans the freshly parsed list for an exact match, so a package whose name is a prefix of
        // an enabled one does not count.
        return getInstalledApps().contains(pkg);
    }

    /**
     * Removing and then adding keeps each package at most once and moves a re-enabled package to
     * the end. With "a,b" stored, enabling a gives "b,a", and then disabling b gives "a". The lock
     * covers only callers in this process.
     */
    public static synchronized void setAppEnabled(String pkg, boolean enabled) {
        List<String> apps = getInstalledApps();
        apps.remove(pkg);
        if (enabled) {
            apps.add(pkg);
        }
        putString(KEY_ENABLED_APPS, TextUtils.join(",", apps));
    }

    public static boolean isAppNew(String pkg) {
        // Defaults to true, so a package that was never marked counts as new.
        return getBoolean("key_app_new_" + pkg, true);
    }

    public static void setAppNew(String pkg, boolean isNew) {
        putBoolean("key_app_new_" + pkg, isNew);
    }

    public static boolean isAppLaunched(String pkg) {
        return getBoolean("key_app_launched_" + pkg, false);
    }

    public static void setAppLaunched(String pkg, boolean launched) {
        putBoolean("key_app_launched_" + pkg, launched);
    }

    public static boolean isRemovedByUser(String pkg) {
        return getBoolean("key_removed_by_user_" + pkg, false);
    }

    public static void setRemovedByUser(String pkg, boolean removed) {
        putBoolean("key_removed_by_user_" + pkg, removed);
    }

    public static boolean isHandleAssociate(String pkg) {
        return getBoolean("key_handle_associate_" + pkg, false);
    }

    public static void setHandleAssociate(String pkg, boolean handle) {
        putBoolean("key_handle_associate_" + pkg, handle);
    }

    public static boolean isPendingShortcut(String pkg) {
        return getBoolean("key_pending_shortcut_" + pkg, false);
    }

    public static void setPendingShortcut(String pkg, boolean pending) {
        putBoolean("key_pending_shortcut_" + pkg, pending);
    }

    public static void setShortcutAdded(String pkg, boolean added) {
        putBoolean("key_shortcut_added_" + pkg, added);
    }

    /** Whether any clone shortcut was added automatically. */
    public static void setShortcutAdded(boolean added) {
        putBoolean("key_shortcut_added", added);
    }

    public static void setPluginAlreadyInstalled(String pkg, boolean installed) {
        putBoolean("key_plugin_already_installed_" + pkg, installed);
    }

    public static void setAppDisplayed(String pkg, boolean displayed) {
        putBoolean("key_app_displayed_" + pkg, displayed);
    }

    public static boolean hasBadge(String pkg) {
        return getBoolean("key_notification_badge_" + pkg, false);
    }

    public static void setNotificationBadge(String pkg, boolean badge) {
        putBoolean("key_notification_badge_" + pkg, badge);
    }

    public static boolean isWinEnabledFor(String pkg) {
        // The per-package window and notification flags default to true, while the global switches
        // below default to false.
        return getBoolean("key_float_window_" + pkg, true);
    }

    public static void setFloatWindowEnabled(String pkg, boolean enabled) {
        putBoolean("key_float_window_" + pkg, enabled);
    }

    public static void setFloatWindowUserDisabled(String pkg, boolean disabled) {
        putBoolean("key_float_window_user_disabled_" + pkg, disabled);
    }

    public static boolean isNotifyEnabledFor(String pkg) {
        return getBoolean("key_notify_bar_" + pkg, true);
    }

    public static void setNotifyBarEnabled(String pkg, boolean enabled) {
        putBoolean("key_notify_bar_" + pkg, enabled);
    }

    /** Until the user has opened the clone once, the window asks only for an app with accounts. */
    public static boolean needsAccountCheck(String pkg) {
        // The inverse of the launched flag, so it stays true until setAppLaunched(pkg, true) is
        // called.
        return !isAppLaunched(pkg);
    }

    /** An enabled clone is watched while its window or its notification entry is on. */
    public static boolean shouldMonitor(String pkg) {
        // Reads only the per-package flags and the enabled list; the global isWinEnabled and
        // isNotifyEnabled are not consulted here.
        return isAppEnabled(pkg) && (isWinEnabledFor(pkg) || isNotifyEnabledFor(pkg));
    }

    // ---- lists ----

    /** The packages whose clone is enabled, in the order they were enabled. */
    public static List<String> getInstalledApps() {
        String apps = getString(KEY_ENABLED_APPS, "");
        // An empty string gives an empty list, not the one-element list [""] that split would
        // give. Copying into an ArrayList makes the list modifiable, and setAppEnabled's remove
        // and add need that.
        return apps.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(apps.split(",")));
    }

    // ---- global ----

    public static boolean isWinEnabled() {
        return getBoolean("key_float_window", false);
    }

    public static void setWinEnabled(boolean enabled) {
        putBoolean("key_float_window", enabled);
    }

    public static boolean isNotifyEnabled() {
        return getBoolean("key_notify_bar", false);
    }

    public static void setNotifyEnabled(boolean enabled) {
        putBoolean("key_notify_bar", enabled);
    }

    /** How many recommended apps the home grid shows; a full first page of six at first. */
    public static int getHotAppCount() {
        return prefs().getInt("key_hot_app_count", 6);
    }

    public static void setHotAppCount(int count) {
        prefs().edit().putInt("key_hot_app_count", count).commit();
    }

    public static int getIconCount() {
        // Zero until a count is saved.
        return prefs().getInt("key_icon_count", 0);
    }

    public static void setIconCount(int count) {
        prefs().edit().putInt("key_icon_count", count).commit();
    }

    public static long getDailyCheckTime() {
        return getLong("key_daily_check_time");
    }

    public static void setDailyCheckTime(long time) {
        putLong("key_daily_check_time", time);
    }

    public static long getWeeklyCheckTime() {
        return getLong("key_weekly_check_time");
    }

    /** Starts a new week's check now; checked tells whether its tasks are done. */
    public static void setWeeklyChecked(boolean checked) {
        // These are two separate commits with the time saved first, so a reader in between sees
        // the new time together with the old checked flag.
        putLong("key_weekly_check_time", System.currentTimeMillis());
        putBoolean("key_weekly_checked", checked);
    }

    public static boolean isLauncherShortcutCreated() {
        return getBoolean("key_launcher_shortcut_created", false);
    }

    public static void setLauncherShortcutCreated(boolean created) {
        putBoolean("key_launcher_shortcut_created", created);
    }

    public static String getLastVersionName() {
        return getString("key_last_version_name", "");
    }

    public static void setLastVersionName(String versionName) {
        putString("key_last_version_name", versionName);
    }

    public static boolean shouldShowShortcutToast() {
        return getBoolean("key_show_shortcut_toast", false);
    }

    public static void setShowShortcutToast(boolean show) {
        putBoolean("key_show_shortcut_toast", show);
    }

    public static boolean isRateClicked() {
        return getBoolean("key_rate_clicked", false);
    }

    public static void setRateClicked(boolean clicked) {
        putBoolean("key_rate_clicked", clicked);
    }
}
