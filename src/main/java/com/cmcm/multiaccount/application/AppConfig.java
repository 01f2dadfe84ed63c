/*
 * Loads the app list configuration once per application context and lets a background refresh
 * replace it. getInstance builds the object, and load parses the file kept from the last refresh
 * or falls back to the bundled raw resource. refreshConfig later fetches config.json from the
 * cloud and saves it for the next load, but only if it parses. Both paths go through parse, which
 * rebuilds the two lists and refills the shared association map.
 */
package com.cmcm.multiaccount.application;

import android.content.Context;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.upgrade.util.CloudClient;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recommended apps, the associated apps (an origin app and the partner app cloned with it)
 * and the apps whose account window always shows. Read from the config the cloud last sent (kept
 * in the files folder) or else from the one that ships in res/raw.
 */
public class AppConfig {

    private static final String TAG = LogUtils.getTag(AppConfig.class);
    private static final String CONFIG_FILE = "app_config.json";

    /** origin package -> associated package */
    public static final Map<String, String> sMultiAccountAppPkgNameMap = new ConcurrentHashMap<>();

    private static AppConfig instance;

    private final Context context = AppUtils.getContext();

    private volatile List<AppConfigInfo> appConfigInfos = new ArrayList<>();
    private volatile List<String> forceShowApps = new ArrayList<>();

    public static synchronized AppConfig getInstance() {
        // The instance is rebuilt and reloaded whenever AppUtils returns a different context
        // object than the one it was made with; the two are compared by reference.
        if (instance == null || instance.context != AppUtils.getContext()) {
            instance = new AppConfig();
            instance.load();
        }
        return instance;
    }

    public List<AppConfigInfo> getAppConfigInfos() {
        return appConfigInfos;
    }

    public List<String> getForceShowApps() {
        return forceShowApps;
    }

    /** Fetches the cloud's config in the background; a good one is kept and used from then on. */
    public void refreshConfig() {
        // With no network the refresh is skipped without trying, and the current lists stay as
        // they are.
        if (!NetWorkConnectUtil.isNetworkAvailable(context)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    String json = new String(CloudClient.fetch("config.json"), StandardCharsets.UTF_8);
                    // Parsing comes before writing, so a reply that is not valid JSON or lacks the
                    // recommend array throws here and is never saved to the file that load reads
                    // next time.
                    parse(json);
                    Files.write(new File(context.getFilesDir(), CONFIG_FILE).toPath(),
                            json.getBytes(StandardCharsets.UTF_8));
                    LogUtils.d(TAG, "config refreshed");
                } catch (IOException | JSONException e) {
                    LogUtils.d(TAG, "config not refreshed: " + e);
                }
            }
        }.start();
    }

    private void load() {
        File kept = new File(context.getFilesDir(), CONFIG_FILE);
        try {
            // A kept file that exists but fails to read or parse is logged and falls through to
            // the shipped config below.
            if (kept.exists()) {
                parse(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
                return;
            }
        } catch (IOException | JSONException e) {
            LogUtils.d(TAG, "kept config unreadable: " + e);
        }
        try (InputStream in = context.getResources().openRawResource(R.raw.app_config)) {
            parse(new String(CloudClient.readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // The shipped resource is the last source, so a failure here ends in an unchecked
            // exception out of getInstance.
            throw new IllegalStateException("shipped config unreadable", e);
        }
    }

    /**
     * Synchronized so that the refresh thread and a load do not parse at once. New lists are built
     * completely and then assigned to the volatile fields, so readers get either the old list or
     * the new one whole. The association map, by contrast, is cleared and refilled in place.
     */
    private synchronized void parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        List<AppConfigInfo> infos = new ArrayList<>();
        JSONArray recommend = root.getJSONArray("recommend");
        for (int i = 0; i < recommend.length(); i++) {
            JSONObject app = recommend.getJSONObject(i);
            // A recommended app with no avatar field gets state 1; pkg is required, and a missing
            // one throws.
            infos.add(new AppConfigInfo(app.getString("pkg"), app.optInt("avatar", 1)));
        }
        List<String> forceShow = new ArrayList<>();
        JSONArray force = root.optJSONArray("force_show");
        for (int i = 0; force != null && i < force.length(); i++) {
            forceShow.add(force.getString(i));
        }
        JSONObject associated = root.optJSONObject("associated");
        sMultiAccountAppPkgNameMap.clear();
        if (associated != null) {
            for (Iterator<String> keys = associated.keys(); keys.hasNext(); ) {
                String origin = keys.next();
                sMultiAccountAppPkgNameMap.put(origin, associated.getString(origin));
            }
        }
        appConfigInfos = infos;
        forceShowApps = forceShow;
    }
}
