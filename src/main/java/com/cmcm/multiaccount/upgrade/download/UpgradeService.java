/*
 * Checks for a newer build on a background thread. When a network is up, it fetches upgrade.json
 * through CloudClient and compares its versionCode with the installed one from
 * UpgradeDialogWrapper. When the cloud version is newer, it downloads the APK and stores the
 * description there. An IO or JSON failure ends the check with a log line.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcm.multiaccount.upgrade.ui.UpgradeDialogWrapper;
import com.cmcm.multiaccount.upgrade.util.CloudClient;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;
import com.cmcm.multiaccount.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cloud's upgrade.json ({"versionCode", "versionName", "notes", "url"}); a newer
 * version is downloaded into the app's own storage and remembered for UpgradeDialogWrapper.
 */
public class UpgradeService extends Service {

    private static final String TAG = LogUtils.getTag(UpgradeService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The network work runs off the main thread, where onStartCommand is called.
        new Thread() {
            @Override
            public void run() {
                checkUpgrade();
                // Stops the service only when this is the latest start request, so a newer start
                // keeps it alive.
                stopSelf(startId);
            }
        }.start();
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    private void checkUpgrade() {
        if (!NetWorkConnectUtil.isNetworkAvailable(this)) {
            return;
        }
        try {
            JSONObject description = new JSONObject(
                    new String(CloudClient.fetch("upgrade.json"), StandardCharsets.UTF_8));
            int versionCode = description.getInt("versionCode");
            UpgradeDialogWrapper wrapper = UpgradeDialogWrapper.getInstance();
            if (versionCode > wrapper.getInstalledVersionCode()) {
                // Named after the version, for example 57.apk in the upgrade folder of the app's
                // external files.
                File apk = new File(getExternalFilesDir("upgrade"), versionCode + ".apk");
                CloudClient.download(description.getString("url"), apk);
                wrapper.setDownloaded(description, apk);
                LogUtils.d(TAG, "downloaded version " + versionCode);
            }
        } catch (IOException | JSONException e) {
            LogUtils.d(TAG, "no upgrade: " + e);
        }
    }
}
