/*
 * Downloads one account's avatar image from the cloud into the app's private files folder on a
 * background thread. It reports true when the download finished and false when it threw an
 * IOException, which is only logged.
 */
package com.cmcm.multiaccount;

import android.net.Uri;
import android.os.AsyncTask;

import com.cmcm.multiaccount.upgrade.util.CloudClient;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;

import java.io.File;
import java.io.IOException;

/** Saves an account's picture, avatar/<package>/<account>.png under the cloud's address, to files/avatar. */
public class AvatarDownloadTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = LogUtils.getTag(AvatarDownloadTask.class);

    private final String packageName;
    private final String accountName;

    public AvatarDownloadTask(String packageName, String accountName) {
        this.packageName = packageName;
        this.accountName = accountName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The local file name keeps the account name as given, while the remote path on the next
        // step passes it through Uri.encode, so a name such as "a b" is fetched as "a%20b.png" and
        // saved as "a b.png".
        File target = new File(AppUtils.getContext().getFilesDir(), "avatar/" + packageName + "/" + accountName + ".png");
        try {
            CloudClient.download("avatar/" + packageName + "/" + Uri.encode(accountName) + ".png", target);
            return true;
        } catch (IOException e) {
            LogUtils.d(TAG, "no avatar for " + accountName + ": " + e);
            return false;
        }
    }
}
