/*
 * Lists apps from PrefUtils.getInstalledApps with an on/off switch each, editing either the
 * floating-window or the notification-bar setting depending on the "key_startup_type" extra. A tap
 * on a row reads the stored state, flips it through setAppEnabled and redraws that row's switch
 * icon. In notification-bar mode enabling or disabling also broadcasts a refresh or clear action
 * for that package. When the activity stops, one statistics event per listed app records its
 * current state.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.common.statistics.StatisticsReporter;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.PrefUtils;

import java.util.HashMap;
import java.util.List;

public class AppSwitchSettingActivity extends Activity {

    /**
     * Either "float_win" or "notify_bar"; any other value, including null, leaves the title unset,
     * makes isAppEnabled return false and turns setAppEnabled into a no-op.
     */
    private String startupType = null;
    private ListView listView = null;
    private List<String> appList = null;
    private AppListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_switch_setting);

        Intent intent = getIntent();
        startupType = intent.getStringExtra("key_startup_type");

        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.navi_bar);
        TextView pageTitle = (TextView) titleBar.findViewById(R.id.scrollView);

        listView = (ListView) findViewById(R.id.list_view);

        // getCount treats a null list as empty.
        appList = PrefUtils.getInstalledApps();

        adapter = new AppListAdapter();
        listView.setAdapter(adapter);

        if ("float_win".equals(startupType)) {
            pageTitle.setText(getString(R.string.floating_window_setting_page));

        } else if ("notify_bar".equals(startupType)) {
            pageTitle.setText(getString(R.string.notify_bar_setting_page));
        }

        titleBar.findViewById(R.id.contentPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The holder was attached by getView, which also keeps its packageName current for
                // the row being tapped.
                ViewHolder holder = (ViewHolder) view.getTag();

                ImageView cb = holder.stateIcon;
                String pkg = holder.packageName;

                // Toggles from the stored preference rather than the icon, so the row can't drift
                // from the saved state.
                boolean isEnable = isAppEnabled(pkg);

                if (isEnable) {
                    cb.setImageResource(R.drawable.switch_off);
                    setAppEnabled(pkg, false);
                } else {
                    cb.setImageResource(R.drawable.switch_on);
                    setAppEnabled(pkg, true);
                }

                // The "notbar" flag is set to true on every tap in this mode, whether the app was
                // enabled or disabled.
                if ("notify_bar".equals(startupType)) {
                    AppUtils.getContext().getSharedPreferences(pkg, Context.MODE_MULTI_PROCESS)
                            .edit().putBoolean("notbar", true).commit();
                }
            }
        });
    }

    private boolean isAppEnabled(String appName) {
        boolean isEnabled = false;

        if ("float_win".equals(startupType)) {
            isEnabled = PrefUtils.isWinEnabledFor(appName);

        } else if ("notify_bar".equals(startupType)) {
            isEnabled = PrefUtils.isNotifyEnabledFor(appName);
        }

        return isEnabled;
    }

    /**
     * Writes the setting chosen by startupType.
     */
    private void setAppEnabled(String appName, boolean enabled) {
        if ("float_win".equals(startupType)) {
            PrefUtils.setFloatWindowEnabled(appName, enabled);
            if (!enabled) {

                // Turning the floating window off also records that the user disabled it; turning
                // it on does not clear that mark.
                PrefUtils.setFloatWindowUserDisabled(appName, true);
            }

        } else if ("notify_bar".equals(startupType)) {
            PrefUtils.setNotifyBarEnabled(appName, enabled);
            if (enabled) {
                // The package travels in the "key_appclone_package_name" extra of both broadcasts.
                Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                intent.putExtra("key_appclone_package_name", appName);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent("com.secondaccount.intent.action.ClearApp");
                intent.putExtra("key_appclone_package_name", appName);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Reports once per stop, so a user who leaves and returns produces a new full set of events.
     */
    @Override
    protected void onStop() {
        super.onStop();

        String eventId = "";
        String fieldPackage = "";

        // With an unknown startupType both the event ID and the package field stay empty strings.
        if ("float_win".equals(startupType)) {
            eventId = "multiapplock_coverpage_set";
            fieldPackage = "coverpage_app_list";

        } else if ("notify_bar".equals(startupType)) {
            eventId = "multiapplock_notifitionbar_set";
            fieldPackage = "notificationbar_app_list";
        }

        for (String pack : appList) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(fieldPackage, pack);
            // "1" means enabled and "2" disabled, read from storage at stop time.
            map.put("status", isAppEnabled(pack) ? "1" : "2");
            StatisticsReporter.report(eventId, map);
        }
    }

    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (appList == null ? 0 : appList.size());
        }

        @Override
        public Object getItem(int i) {
            return appList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(AppUtils.getContext());
                view = inflater.inflate(R.layout.support_simple_spinner_dropdown_item, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.app_icon);
                holder.label = (TextView) view.findViewById(R.id.app_name);
                holder.stateIcon = (ImageView) view.findViewById(R.id.enabled_state);

            } else {
                holder = (ViewHolder) view.getTag();

            }

            ImageView imageView = holder.icon;
            TextView textView = holder.label;
            ImageView stateIcon = holder.stateIcon;

            String packageName = (String) getItem(i);

            Drawable icon = null;
            String appName = null;

            PackageManager packageManager = getPackageManager();

            // If the package lookup fails, name and icon stay null and the row shows no text and
            // no icon.
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // loadLabel returns a CharSequence; the cast expects it to be a String.
                appName = (String) applicationInfo.loadLabel(packageManager);

                icon = packageInfo.applicationInfo.loadIcon(packageManager);
            } catch (Exception e) {
                e.printStackTrace();
            }

            textView.setText(appName);
            imageView.setImageDrawable(icon);

            if (isAppEnabled(packageName)) {
                stateIcon.setImageResource(R.drawable.switch_on);

            } else {
                stateIcon.setImageResource(R.drawable.switch_off);
            }

            // Must be refreshed on every bind because a recycled row can now show a different app,
            // and the item click handler reads this field.
            holder.packageName = packageName;

            view.setTag(holder);

            return view;
        }

    }

    /**
     * Caches a row's views and the package it currently shows, stored as the row view's tag.
     */
    private class ViewHolder {
        public ImageView icon;
        public TextView label;
        public String packageName;
        public ImageView stateIcon;
    }

}
