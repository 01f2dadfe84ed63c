/*
 * Captures an installed package's name and the label the package manager gives its application,
 * falling back to the package name when the info carries no application.
 */
package com.cmcm.multiaccount.model;

import android.content.Context;
import android.content.pm.PackageInfo;

/** An installed app as the lists show it. */
public class PackageItem {

    public String mPkgName;
    public String mLabel;

    public PackageItem(Context context, PackageInfo info) {
        mPkgName = info.packageName;
        mLabel = info.applicationInfo == null ? info.packageName
                : info.applicationInfo.loadLabel(context.getPackageManager()).toString();
    }
}
