/*
 * Static helpers built on the application context. They cache the current process's name, query
 * the package manager for launchers, intents and the CHANNEL manifest value, check the usage-stats
 * app op, and show the usage-access toast. isMainApp builds on getProcessName, and isChineseMarket
 * builds on getChannelId.
 */
package com.cmcm.multiaccount.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.widget.Toast;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.application.CMApplication;

public class AppUtils {

    /**
     * Cached by getProcessName. It stays null until the first call and is not changed after that.
     */
    private static String processName;

    public static Context getContext() {
        return CMApplication.getInstance();
    }

    /** Reads the name of the process this code runs in, once. */
    public static void initialize() {
        getProcessName();
    }

    /**
     * Synchronized so that concurrent first calls do only one lookup. On API 28 and up it asks
     * Application directly. Below that, it scans the running processes for the entry whose pid is
     * this one. If neither finds a name, the package name is used, so the result is not null.
     */
    public static synchronized String getProcessName() {
        if (processName == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                    }
                }
            }
            if (processName == null) {
                processName = getContext().getPackageName();
            }
        }
        return processName;
    }

    public static boolean isMainApp() {
        // True only in the process named exactly after the package; a process named like
        // "<package>:remote" gives false.
        return getContext().getPackageName().equals(getProcessName());
    }

    public static String getAppLabel(String packageName) {
        return AccountSwitcher.getAppName(getContext(), packageName);
    }

    public static Drawable getAppIcon(String packageName) {
        return AccountSwitcher.getAppIcon(packageName);
    }

    /** True for a package that answers the HOME intent, that is, a launcher. */
    public static boolean isLauncher(String packageName) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : getContext().getPackageManager().queryIntentActivities(home, 0)) {
            if (info.activityInfo != null && info.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /** The channel the build was published on: the manifest's CHANNEL meta-data. */
    public static String getChannelId() {
        try {
            ApplicationInfo info = getContext().getPackageManager()
                    .getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key falls through to the empty string, as does a
            // failed name lookup. String.valueOf turns a numeric CHANNEL value into its text.
            if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                return String.valueOf(info.metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isIntentAvailable(Intent intent) {
        return !getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** Builds for the Chinese stores carry a channel that starts with "cn". */
    public static boolean isChineseMarket() {
        // An empty channel gives false, so a build without CHANNEL does not count as one for the
        // Chinese stores.
        return getChannelId().startsWith("cn");
    }

    public static boolean isUsageAccessGranted() {
        Context context = getContext();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.getApplicationInfo().uid, context.getPackageName());
        // MODE_DEFAULT leaves the decision to the permission itself, so the PACKAGE_USAGE_STATS
        // grant is checked. Any other mode counts only when it is MODE_ALLOWED.
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Shown over the usage-access settings: which entry to switch on. The grant then brings the
     * user back to the switch settings.
     */
    public static void showUsageAccessGuide() {
        // A later grant looks for this flag to send the user back to the switch settings; the
        // background tests set it directly to get the same effect.
        PrefUtils.putBoolean("key_guide_to_usage_stat", true);
        Context context = getContext();
        Toast.makeText(context, context.getString(R.string.usage_access_guide, context.getString(R.string.app_name)),
                Toast.LENGTH_LONG).show();
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** MIUI does not show TYPE_TOAST windows from the background, so Xiaomi devices take TYPE_PHONE. */
    public static boolean needPhoneWindowType() {
        // The comparison ignores case, and a null MANUFACTURER gives false instead of throwing.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
