/*
 * Wraps PluginManager and the PackageManager for the rest of the app. The support checks decide
 * which installed packages may be cloned. launch() builds either the package's own launch intent
 * or that intent wrapped for PluginLoadActivity, and reports each launch to StatisticsReporter.
 * The name and icon helpers fall back to the package name and the default activity icon when a
 * package is missing.
 */
package com.cmcm.multiaccount.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;

import com.cmcm.common.statistics.StatisticsReporter;
import com.cmcm.helper.IntentHelper;
import com.cmcm.multiaccount.ui.activity.PluginLoadActivity;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.HashMap;

/**
 * The bridge to the sandbox: installs and queries clones, and opens an app as the original or as
 * its clone.
 */
public class AccountSwitcher {

    private static final String TAG = LogUtils.getTag(AccountSwitcher.class);

    public static boolean isPluginInstalled(String packageName) {
        // A RemoteException from the sandbox prints its trace and the method reports false, as for
        // a package not found.
        try {
            for (PackageInfo info : PluginManager.getInstance().getInstalledPackages(0)) {
                if (info.packageName.equals(packageName)) {
                    return true;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void installPlugin(String packageName) {
        LogUtils.d(TAG, "install plugin " + packageName);
        PluginManager.getInstance().installPackage(packageName);
    }

    public static boolean isCloneSupported(String packageName) {
        try {
            PackageInfo info = AppUtils.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return isSupportedApp(info) || isSupportedSystemApp(info);
        } catch (PackageManager.NameNotFoundException e) {
            // A package missing from the device is not supported.
            return false;
        }
    }

    /** A user app with a launcher activity, other than this one. */
    public static boolean isSupportedApp(PackageInfo info) {
        // A null applicationInfo is refused before its flags are read.
        return info.applicationInfo != null
                && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                && hasLauncherActivity(info);
    }

    /** A system app only where the user updated it, and only with a launcher activity. */
    public static boolean isSupportedSystemApp(PackageInfo info) {
        // A preinstalled app that was never updated has FLAG_UPDATED_SYSTEM_APP clear and is
        // refused.
        return info.applicationInfo != null
                && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                && (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                && hasLauncherActivity(info);
    }

    private static boolean hasLauncherActivity(PackageInfo info) {
        Context context = AppUtils.getContext();
        // Without a launch intent there would be nothing for launch() to open or wrap.
        return !context.getPackageName().equals(info.packageName)
                && context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null;
    }

    /**
     * Opens the app: its clone through PluginLoadActivity, which waits for the sandbox, or the
     * original through its own launch intent. "from" tells where the user chose it.
     */
    public static void launch(String packageName, String account, boolean clone, int from) {
        Context context = AppUtils.getContext();
        Intent target = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (target == null) {
            LogUtils.d(TAG, "no launch intent for " + packageName);
            // Returning here also skips the statistics report.
            return;
        }
        Intent intent = target;
        if (clone) {
            intent = IntentHelper.wrapTargetIntent(new Intent(context, PluginLoadActivity.class), target);
            intent.putExtra("key_appclone_package_name", packageName);
            context.sendBroadcast(new Intent("action_launching_plugin_app", Uri.parse("package://" + packageName)));
        }
        // Needed because the context comes from AppUtils rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        HashMap<String, String> map = new HashMap<>();
        map.put("app_name", packageName);
        // A null account is reported as an empty string, and clone as 1 or 0.
        map.put("account", account == null ? "" : account);
        map.put("clone", clone ? "1" : "0");
        map.put("from", String.valueOf(from));
        StatisticsReporter.report("multiapplock_launch", map);
    }

    /** Switching to the second account opens the clone; to the original, the app itself. */
    public static void switchAccount(String packageName, String account, boolean toSecond, int from) {
        // The account name only reaches the statistics; the launch target is the same for any
        // account.
        launch(packageName, account, toSecond, from);
    }

    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is shown by its package name.
            return packageName;
        }
    }

    /** The app's icon from the PackageManager, always as a BitmapDrawable. */
    public static Drawable getAppIcon(String packageName) {
        Context context = AppUtils.getContext();
        PackageManager pm = context.getPackageManager();
        Drawable icon;
        try {
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            icon = pm.getDefaultActivityIcon();
        }
        if (icon instanceof BitmapDrawable) {
            return icon;
        }
        // Any other drawable, such as an adaptive icon, is drawn onto a square bitmap of the
        // system launcher icon size.
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        return new BitmapDrawable(context.getResources(), draw(icon, size));
    }

    public static Bitmap getIconBitmap(String packageName, int size) {
        // The icon is drawn again at the requested size, so 48 gives a 48 by 48 bitmap even when
        // the source is larger.
        return draw(getAppIcon(packageName), size);
    }

    private static Bitmap draw(Drawable drawable, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // setBounds changes the drawable's own bounds, so it keeps these bounds afterwards.
        drawable.setBounds(0, 0, size, size);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
