/*
 * Keeps the state of a downloaded upgrade in preferences. UpgradeService records the JSON
 * description and the APK path through setDownloaded(). shouldShowUpgradeDialog() checks that the
 * file exists, that its version is above the installed one and that it was not declined.
 * showUpgradeDialog() then offers install or later. Declining stores only that one version code,
 * so a later, higher download is offered again.
 */
package com.cmcm.multiaccount.upgrade.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/** Offers a downloaded newer version until the user installs it or turns that version down. */
public class UpgradeDialogWrapper {

    private static final String KEY_UPGRADE = "key_upgrade_description";
    private static final String KEY_UPGRADE_FILE = "key_upgrade_file";
    private static final String KEY_DECLINED = "key_upgrade_declined_version";

    private static UpgradeDialogWrapper instance;

    public static synchronized UpgradeDialogWrapper getInstance() {
        if (instance == null) {
            instance = new UpgradeDialogWrapper();
        }
        return instance;
    }

    /**
     * Falls back to 0 if the package is not found, which makes any positive cloud version count as
     * newer.
     */
    public int getInstalledVersionCode() {
        try {
            return AppUtils.getContext().getPackageManager()
                    .getPackageInfo(AppUtils.getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public void setDownloaded(JSONObject description, File apk) {
        PrefUtils.putString(KEY_UPGRADE, description.toString());
        PrefUtils.putString(KEY_UPGRADE_FILE, apk.getPath());
    }

    /**
     * An empty preference means nothing was stored, and unreadable JSON is treated the same way,
     * so both give null.
     */
    private JSONObject getDownloaded() {
        try {
            String description = PrefUtils.getString(KEY_UPGRADE, "");
            return description.isEmpty() ? null : new JSONObject(description);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean shouldShowUpgradeDialog() {
        JSONObject upgrade = getDownloaded();
        if (upgrade == null || !new File(PrefUtils.getString(KEY_UPGRADE_FILE, "")).isFile()) {
            return false;
        }
        // optInt gives 0 when the key is missing, so a description without a version is not
        // offered.
        int versionCode = upgrade.optInt("versionCode");
        // The declined version is compared as text: with 56 installed, 57 downloaded and 57
        // declined this gives false; with 55 declined it gives true.
        return versionCode > getInstalledVersionCode()
                && !String.valueOf(versionCode).equals(PrefUtils.getString(KEY_DECLINED, ""));
    }

    public void showUpgradeDialog(final Activity activity) {
        final JSONObject upgrade = getDownloaded();
        // Only the description is checked here; file presence and declining are left to
        // shouldShowUpgradeDialog().
        if (upgrade == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.upgrade_title, upgrade.optString("versionName")))
                .setMessage(upgrade.optString("notes"))
                .setPositiveButton(R.string.upgrade_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        // The APK MIME type sends the view intent to the package installer;
                        // installing records nothing, so the offer returns until the installed
                        // version catches up.
                        install.setDataAndType(Uri.fromFile(new File(PrefUtils.getString(KEY_UPGRADE_FILE, ""))),
                                "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(install);
                    }
                })
                .setNegativeButton(R.string.upgrade_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefUtils.putString(KEY_DECLINED, String.valueOf(upgrade.optInt("versionCode")));
                    }
                })
                .show();
    }
}
