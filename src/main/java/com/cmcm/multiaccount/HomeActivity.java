/*
 * Runs the home screen of the multi-account app. It shows a three-column grid of clonable apps
 * that can be launched, dragged onto a shortcut zone or a delete zone, plus an overflow menu and a
 * more-apps list. onCreate wires the grid, the drag layer and a package broadcast receiver, then
 * loadAppList fills packageItems and moreAppPackages from a worker thread, posting every change to
 * the main thread. Drag outcomes arrive as messages on messageHandler and lead to
 * createPluginShortcut or startRemoveFlow, whose confirmation returns through onActivityResult to
 * removePlugin. Preference flags (enabled, new, pending shortcut, removed by user) link these
 * paths with the receiver, which finishes pending shortcuts once a plugin install is broadcast.
 */
package com.cmcm.multiaccount;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.billowyapps.multiaccount.R;
import com.cmcm.common.statistics.StatisticsReporter;
import com.cmcm.helper.HelperTaskRunner;
import com.cmcm.multiaccount.application.AppConfig;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.ViewFinder;
import com.cmcm.multiaccount.ui.activity.AboutActivity;
import com.cmcm.multiaccount.ui.activity.AssociatedAppActivity;
import com.cmcm.multiaccount.ui.activity.FAQActivity;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.ui.activity.NewSwitchSettingActivity;
import com.cmcm.multiaccount.ui.activity.PackageListActivity;
import com.cmcm.multiaccount.ui.activity.PluginInstallActivity;
import com.cmcm.multiaccount.ui.activity.PluginRemoveActivity;
import com.cmcm.multiaccount.ui.activity.SuggestionFeedbackActivity;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;
import com.cmcm.multiaccount.ui.widget.PopupMenuHelper;
import com.cmcm.multiaccount.ui.widget.PopupMenuHelper.PopupMenuItem;
import com.cmcm.multiaccount.ui.widget.dragdrop.AppCell;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragCell;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragController;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragLayer;
import com.cmcm.multiaccount.upgrade.ui.UpgradeDialogWrapper;
import com.cmcm.multiaccount.utils.AccountInfoUtils;
import com.cmcm.multiaccount.utils.AccountSwitcher;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.FeatureCheckUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PrefUtils;
import com.cmcm.multiaccount.utils.ScreenUtils;
import com.cmcm.multiaccount.utils.ViewBitmapUtils;
import com.cmcm.sandbox.pm.PluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HomeActivity extends Activity {

    public static final String TAG = LogUtils.getTag(HomeActivity.class);

    private NonScrollableGridView appGrid;
    private ScrollView scrollLayout;
    private RelativeLayout moreAppsLayout;
    private RelativeLayout moreAppsButton;
    private LinearLayout shortcutDeleteLayout;
    private ImageView deleteIcon;
    private RelativeLayout settingLayout;

    /**
     * Created while the activity is constructed, so it posts to the main thread; the loadAppList
     * worker and checkUpgrade use it to hand every list change and UI call back to that thread.
     */
    private Handler uiHandler = new Handler();
    private AppGridAdapter adapter;
    /**
     * Apps shown in the grid, in display order; grid positions at or past its size are blank
     * padding cells. Every access shown in this class runs on the main thread, since worker adds
     * go through postAdd.
     */
    private ArrayList<PackageItem> packageItems;
    /**
     * Package names offered by the more-apps screen; removePlugin appends to it and the
     * plugin-installed broadcast takes entries out.
     */
    private ArrayList<String> moreAppPackages;

    private DragController dragController;
    private DragLayer dragLayer;
    /**
     * The grid cell being dragged, set on long click. It is made visible again and cleared when a
     * drop fails, when a shortcut drop or direct removal finishes, or when the removal dialog
     * returns. startRemoveFlow reads its icon, so it must still be set at that point.
     */
    private View dragSourceView;

    /**
     * Shakes the copied icon over the delete zone while the removal confirmation is open;
     * onActivityResult cancels it.
     */
    private ObjectAnimator deleteAnimator;

    /**
     * Sets up the screen in an order where the lists exist before the adapter reads them:
     * loadAppList creates packageItems and moreAppPackages synchronously before starting its
     * worker. The drag controller is built after the long-click listener is set, which works
     * because the listener only reads it when a long click happens. The method ends by adjusting
     * the language and starting the upgrade check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        LogUtils.d(TAG, "onCreate");

        // The first-launch flag is only cleared here; nothing later in this method depends on its
        // old value.
        if (PrefUtils.getBoolean("key_first_launch_app", true)) {
            PrefUtils.putBoolean("key_first_launch_app", false);
        }

        // Runs before any view setup and may broadcast a launcher shortcut request for this
        // screen.
        checkLauncherShortcut();

        // The config refresh runs only when the feature check passes; loadAppList reads whatever
        // AppConfig holds at that time.
        if (FeatureCheckUtils.isSupported()) {
            AppConfig.getInstance().refreshConfig();
        }

        settingLayout = (RelativeLayout) findViewById(R.id.layout_setting);
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverflowMenu();
            }
        });

        loadAppList();

        appGrid = (NonScrollableGridView) findViewById(R.id.grid_app);
        adapter = new AppGridAdapter();
        appGrid.setAdapter(adapter);
        appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {
                // Positions at or past packageItems.size() are the blank padding cells added by
                // getCount, so clicks on them do nothing. Example: 7 apps make 9 cells, and
                // positions 7 and 8 are ignored.
                if (position < packageItems.size()) {
                    PackageItem item = packageItems.get(position);
                    String pkgName = item.mPkgName;
                    // An enabled clone is launched directly, and its first launch also broadcasts
                    // RefreshApp with the package name. An app that is not yet enabled opens
                    // PluginInstallActivity instead.
                    if (PrefUtils.isAppEnabled(pkgName)) {
                        AccountSwitcher.launch(pkgName, null, true, 1);
                        if (!PrefUtils.isAppLaunched(pkgName)) {
                            PrefUtils.setAppLaunched(pkgName, true);
                            Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                            intent.putExtra("key_appclone_package_name", pkgName);
                            sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent(HomeActivity.this, PluginInstallActivity.class);
                        intent.putExtra("key_appclone_package_name", item.mPkgName);
                        startActivity(intent);
                    }

                    // Whichever branch ran, the click clears the new flag and asks
                    // SecondaryAccountService to monitor the package.
                    if (PrefUtils.isAppNew(item.mPkgName)) {
                        PrefUtils.setAppNew(item.mPkgName, false);
                    }

                    addAppMonitor(item.mPkgName);

                    // statistics
                    StatisticsReporter.onEvent("multiapplock_app_active");

                    // click_type 1 marks a grid click in the shared mainpage report; the other
                    // handlers here send 0 (resume), 3 (more apps), 4 (remove), 5 (shortcut) and 6
                    // (long click).
                    HashMap<String, String> map = new HashMap<>();
                    map.put("app_name", pkgName);
                    map.put("click_type", "1");
                    map.put("action", "2");
                    map.put("icon_num", "0");
                    StatisticsReporter.report("multiapplock_mainpage", map);
                }
            }
        });
        appGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Padding cells can't be dragged, yet the method returns true for every position,
                // so a long press never also fires the item click.
                if (position < packageItems.size()) {
                    PackageItem item = packageItems.get(position);
                    // The cast requires each grid cell to be a DragCell. dragSourceView is kept so
                    // later drop handling can restore the cell and copy its icon.
                    DragCell cell = (DragCell) view;
                    dragController.startDrag(view, cell, item, DragController.DRAG_ACTION_DEFAULT);
                    dragSourceView = view;
                    // statistics
                    HashMap<String, String> map = new HashMap<>();
                    map.put("app_name", item.mPkgName);
                    map.put("click_type", "6");
                    map.put("action", "2");
                    map.put("icon_num", "0");
                    StatisticsReporter.report("multiapplock_mainpage", map);
                }
                return true;
            }
        });

        dragController = new DragController(this);

        // Links the drag layer and controller to each other and gives the layer the grid before
        // any long click can reach dragController.
        dragLayer = (DragLayer) findViewById(R.id.drag_layer);
        dragLayer.setDragController(dragController);
        dragLayer.setGridView(appGrid);
        dragController.setDragLayer(dragLayer);

        moreAppsLayout = (RelativeLayout) findViewById(R.id.layout_more_apps);
        shortcutDeleteLayout = (LinearLayout) findViewById(R.id.layout_add_shortcut_and_delete);
        deleteIcon = (ImageView) findViewById(R.id.img_delete_appicon);

        moreAppsButton = (RelativeLayout) findViewById(R.id.btn_more_apps);
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the more-apps list as the loadAppList worker has posted it so far.
                Intent listIntent = new Intent(HomeActivity.this, PackageListActivity.class);
                listIntent.putExtra("key_more_app_list", moreAppPackages);
                startActivity(listIntent);

                HashMap<String, String> map = new HashMap<>();
                map.put("app_name", "0");
                map.put("click_type", "3");
                map.put("action", "2");
                map.put("icon_num", "0");
                StatisticsReporter.report("multiapplock_mainpage", map);
            }
        });

        scrollLayout = (ScrollView) findViewById(R.id.scroll_layout);

        // Every action is registered together with the package data scheme, so only broadcasts
        // carrying a package URI match, and onReceive reads the package name from that URI's host.
        IntentFilter filter = new IntentFilter();
        filter.addAction("CMX_ACTION_PACKAGE_ADDED");
        filter.addAction("com.cmcm.doirplugin.PACKAGE_ADDED");
        filter.addAction("com.cmcm.doirplugin.PACKAGE_REMOVED");
        filter.addAction("plugin_installed without_cancel");
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);

        // The resource and system countries are compared with HK folded into TW on both sides. The
        // language is updated in two cases: no language is saved and the countries differ (or the
        // system country is IN and the languages differ), or a saved value differs from the
        // resource country. Example: nothing saved, system TW and resource US triggers an update.
        String currentCountry = getResources().getConfiguration().locale.getCountry();
        if (currentCountry.equals("HK")) {
            currentCountry = "TW";
        }
        if (currentCountry != null && !currentCountry.equals("")) {
            SharedPreferences setting = getApplicationContext().getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS);
            String currentLanguage = setting.getString("current_language", "");
            String systemCountry = Locale.getDefault().getCountry();
            if (systemCountry.equals("HK")) {
                systemCountry = "TW";
            }
            String systemLanguage = Locale.getDefault().getLanguage();
            String currentLocaleLanguage = getResources().getConfiguration().locale.getLanguage();
            if (currentLanguage.equals("") && (!systemCountry.equals(currentCountry)
                    || (systemCountry.equals("IN") && !systemLanguage.equals(currentLocaleLanguage)))
                    || (!currentLanguage.equals("") && !currentLanguage.equals(currentCountry))) {
                LanguageActivity.updateLanguage(getApplicationContext(), true);
            }
        }
        checkUpgrade();
    }

    /**
     * Refreshes the grid, then runs several time-gated and preference-driven checks. The
     * associated-app key read first is written near the end of an earlier onResume, so
     * AssociatedAppActivity appears on a later resume after the partner plugin was auto-enabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d(TAG, "onResume");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        final String originApp = PrefUtils.getString("key_display_associate_app", "");
        if (!TextUtils.isEmpty(originApp)) {
            // The key is cleared before the checks, so each recorded origin is offered at most
            // once, even when the partner turns out not to be installed.
            PrefUtils.putString("key_display_associate_app", "");
            final String associateApp = AppConfig.sMultiAccountAppPkgNameMap.get(originApp);
            if (!TextUtils.isEmpty(associateApp)
                    && AccountSwitcher.isPluginInstalled(originApp)
                    && AccountSwitcher.isPluginInstalled(associateApp)) {
                Intent associateIntent = new Intent(this, AssociatedAppActivity.class);
                associateIntent.putExtra("key_origin_app", originApp);
                associateIntent.putExtra("key_associate_app", associateApp);
                startActivity(associateIntent);
                addShortcut(associateApp);
            }
        }

        long now = System.currentTimeMillis();
        // Seven days is 604,800,000 ms. Once that much time has passed since the stored weekly
        // check time, the weekly flag is reset and HelperTaskRunner is started.
        if (now - PrefUtils.getWeeklyCheckTime() > 7 * 24 * 60 * 60 * 1000L) {
            PrefUtils.setWeeklyChecked(false);
            HelperTaskRunner.start();
        }
        // The daily gate (86,400,000 ms) stores the new time first. It then starts one
        // AvatarDownloadTask per account name for each configured app whose avatarState is 2.
        if (now - PrefUtils.getDailyCheckTime() > 24 * 60 * 60 * 1000L) {
            PrefUtils.setDailyCheckTime(now);
            List<AppConfigInfo> infoList = AppConfig.getInstance().getAppConfigInfos();
            for (AppConfigInfo info : infoList) {
                if (info.avatarState == 2) {
                    List<String> accounts = AccountInfoUtils.getAccountNames(info.pkgName);
                    for (String accountName : accounts) {
                        new AvatarDownloadTask(info.pkgName, accountName).execute();
                    }
                }
            }
        }

        // getCount returns the padded cell count, so icon_num includes blank cells: 7 apps report
        // 9. A count of 0 falls back to the stored count, and any other count is stored.
        int iconCount = adapter.getCount();
        if (iconCount == 0) {
            iconCount = PrefUtils.getIconCount();
        } else {
            PrefUtils.setIconCount(iconCount);
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("app_name", "0");
        map.put("click_type", "0");
        map.put("action", "1");
        map.put("icon_num", iconCount + "");
        StatisticsReporter.report("multiapplock_mainpage", map);

        int screenWidth = ScreenUtils.getScreenWidth(this);
        int screenHeight = ScreenUtils.getScreenHeight(this);
        LogUtils.d(TAG, "screen width(px) = " + screenWidth);
        LogUtils.d(TAG, "screen height(px) = " + screenHeight);
        int screenWidthDp = ScreenUtils.px2dp(this, screenWidth);
        int screenHeightDp = ScreenUtils.px2dp(this, screenHeight);
        LogUtils.d(TAG, "screen width(dp) = " + screenWidthDp);
        LogUtils.d(TAG, "screen height(dp) = " + screenHeightDp);

        // install the associated plugin for enabled apps whose partner is not enabled yet
        for (Map.Entry<String, String> entry : AppConfig.sMultiAccountAppPkgNameMap.entrySet()) {
            String originPkgName = entry.getKey();
            String pluginPkgName = entry.getValue();
            boolean originInstalled = PrefUtils.isAppEnabled(originPkgName);
            boolean pluginInstalled = PrefUtils.isAppEnabled(pluginPkgName);
            // When both apps are disabled, the handle flag is armed. The partner is auto-enabled
            // only when the origin is enabled, the partner is not, the flag is armed and the
            // partner can be cloned. The flag is then cleared, so this fires once per arming, and
            // the origin is saved for the associated-app screen on a later resume.
            if (!originInstalled && !pluginInstalled) {
                LogUtils.d(TAG, originPkgName + " and " + pluginPkgName + "are not enabled, set handle associate to true");
                PrefUtils.setHandleAssociate(originPkgName, true);
            } else if (originInstalled && !pluginInstalled
                    && PrefUtils.isHandleAssociate(originPkgName)
                    && AccountSwitcher.isCloneSupported(pluginPkgName)) {
                LogUtils.d(TAG, "hit the install associate plugin condition, install " + pluginPkgName);
                if (!AccountSwitcher.isPluginInstalled(pluginPkgName)) {
                    AccountSwitcher.installPlugin(pluginPkgName);
                }
                PrefUtils.setAppEnabled(pluginPkgName, true);
                PrefUtils.setHandleAssociate(originPkgName, false);
                PrefUtils.putString("key_display_associate_app", originPkgName);
            }
        }
    }

    /**
     * Undoes the registerReceiver call made in onCreate.
     */
    @Override
    public void onDestroy() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }

        LogUtils.d(TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * Handles only request code 1, which is the PluginRemoveActivity started by startRemoveFlow.
     * Whatever the user chose, the shaking icon is stopped and hidden, and the drag zone,
     * more-apps button and source cell are restored. A confirmed removal then optionally clears
     * the plugin's data and calls removePlugin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            boolean isRemove = data.getBooleanExtra("key_remove_confirm", false);
            boolean isClear = data.getBooleanExtra("key_clear_data", false);
            final String targetPkg = data.getStringExtra("key_appclone_package_name");

            if (deleteAnimator != null) {
                deleteAnimator.cancel();
            }
            deleteIcon.setVisibility(View.GONE);
            shortcutDeleteLayout.setVisibility(View.GONE);
            moreAppsButton.setVisibility(View.VISIBLE);
            if (dragSourceView != null) {
                dragSourceView.setVisibility(View.VISIBLE);
                dragSourceView = null;
            }
            if (isRemove) {
                LogUtils.d(TAG, "clear data = " + isClear);
                LogUtils.d(TAG, "package = " + targetPkg);

                // Data is cleared for user id 0 before removePlugin deletes the package; a
                // RemoteException is only printed, and removal goes on.
                if (isClear) {
                    try {
                        PluginManager.getInstance().clearPackageData(targetPkg, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                removePlugin(targetPkg);
            } else {
                LogUtils.d(TAG, "remove plugin canceled");
            }
        }
    }

    /**
     * Handles a drop on the delete zone. An enabled app gets a confirmation: a copy of the dragged
     * cell's icon is placed over the delete target and shaken, and PluginRemoveActivity is started
     * with request code 1, answered in onActivityResult. A disabled app is removed at once and the
     * drag UI restored here. In the enabled branch dragSourceView must be non-null, because its
     * icon is read.
     */
    public void startRemoveFlow(final String packageName) {
        if (PrefUtils.isAppEnabled(packageName)) {
            // show confirm dialog
            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setImageBitmap(ViewBitmapUtils.getViewBitmap(dragSourceView
                    .findViewById(R.id.img_app_icon)));
            // The copy is 60dp square, anchored at the bottom. Its left margin is the delete
            // image's screen x minus 18dp and its bottom margin is 55dp. Example: at density 3 and
            // x = 600px, the left margin is 600 - 54 = 546px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ScreenUtils.dp2px(this, 60),
                    ScreenUtils.dp2px(this, 60),
                    Gravity.BOTTOM);
            final int[] deleteIconLocation = new int[2];
            findViewById(R.id.layout_delete).findViewById(R.id.img_delete).getLocationOnScreen(
                    deleteIconLocation);
            params.setMargins(deleteIconLocation[0] - ScreenUtils.dp2px(this, 18),
                    0, 0,
                    ScreenUtils.dp2px(this, 55));
            deleteIcon.setLayoutParams(params);

            // Rotates between -4 and 4 degrees, 100 ms each way, reversing until it is cancelled.
            deleteAnimator = new ObjectAnimator();
            deleteAnimator.setDuration(100);
            deleteAnimator.setRepeatMode(ValueAnimator.REVERSE);
            deleteAnimator.setRepeatCount(ValueAnimator.INFINITE);
            deleteAnimator.setPropertyName("rotation");
            deleteAnimator.setTarget(deleteIcon);
            deleteAnimator.setFloatValues(-4, 4);
            deleteAnimator.start();

            Intent intent = new Intent(HomeActivity.this, PluginRemoveActivity.class);
            intent.putExtra("key_appclone_package_name", packageName);
            startActivityForResult(intent, 1);
        } else {
            // not enabled: remove without confirmation
            removePlugin(packageName);
            shortcutDeleteLayout.setVisibility(View.GONE);
            moreAppsButton.setVisibility(View.VISIBLE);
            if (dragSourceView != null) {
                dragSourceView.setVisibility(View.VISIBLE);
                dragSourceView = null;
            }
        }
    }

    /**
     * Takes the app out of the grid and out of clone use, and puts it on the more-apps list. The
     * flags mark it disabled, new and removed by the user, so the recommendation pass of
     * loadAppList skips it on the next load. The service stops monitoring it, the plugin package
     * is deleted, ClearApp is broadcast and the launcher is asked to drop its shortcut.
     */
    public void removePlugin(String targetPackage) {
        LogUtils.d(TAG, "remove plugin " + targetPackage);
        removeItemByPackage(packageItems, targetPackage);
        adapter.notifyDataSetChanged();

        // Read the enabled flag before setAppEnabled below clears it. Once the flag is cleared this check
        // would always pass. The hot app count is lowered only for apps that were not enabled, and
        // it is clamped so it never goes below 0.
        if (!PrefUtils.isAppEnabled(targetPackage)) {
            PrefUtils.setHotAppCount(Math.max(0, PrefUtils.getHotAppCount() - 1));
        }
        PrefUtils.setAppEnabled(targetPackage, false);
        PrefUtils.setAppNew(targetPackage, true);
        PrefUtils.setRemovedByUser(targetPackage, true);
        // The name is appended without checking whether it is already listed.
        moreAppPackages.add(targetPackage);

        Intent serviceIntent = new Intent(this, SecondaryAccountService.class);
        serviceIntent.putExtra("remove_app_monitor_target", targetPackage);
        startService(serviceIntent);

        // A RemoteException from the plugin manager is only printed; the broadcasts below still go
        // out.
        try {
            PluginManager.getInstance().deletePackage(targetPackage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent("com.secondaccount.intent.action.ClearApp");
        intent.putExtra("key_appclone_package_name", targetPackage);
        sendBroadcast(intent);

        // The shortcut name is built as in addShortcut (prefix, app label, suffix), so the
        // uninstall request names the same shortcut created there.
        Intent launchIntent = new Intent();
        launchIntent.setClassName(getPackageName(), LaunchDelegateActivity.class.getName());
        launchIntent.setAction(Intent.ACTION_MAIN);
        Intent uninstallIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        uninstallIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_shortcut_prefix)
                + AppUtils.getAppLabel(targetPackage) + getString(R.string.app_shortcut_suffix));
        uninstallIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        uninstallIntent.putExtra("duplicate", true);
        getBaseContext().sendBroadcast(uninstallIntent);

        // statistics
        HashMap<String, String> map = new HashMap<>();
        map.put("app_name", targetPackage);
        map.put("click_type", "4");
        map.put("action", "2");
        map.put("icon_num", "0");
        StatisticsReporter.report("multiapplock_mainpage", map);
    }

    /**
     * Returns messageHandler; messages posted to it with what 0 or 1 drive the drag zones and drop
     * handling.
     */
    public Handler getHandler() {
        return messageHandler;
    }

    /**
     * Handles a drop on the shortcut zone. It first arms the toast flag, so the next addShortcut
     * shows one success toast. An app not yet enabled is enabled, installed as a plugin if needed,
     * marked pending and monitored; packageReceiver adds its shortcut once an install broadcast
     * names the package. An already enabled app gets its shortcut at once.
     */
    public void createPluginShortcut(String targetPkg) {
        LogUtils.d(TAG, "create plugin shortcut" + targetPkg);
        PrefUtils.setShowShortcutToast(true);
        if (!PrefUtils.isAppEnabled(targetPkg)) {
            PrefUtils.setAppEnabled(targetPkg, true);
            adapter.notifyDataSetChanged();
            if (PrefUtils.isAppNew(targetPkg)) {
                PrefUtils.setAppNew(targetPkg, false);
            }
            if (!AccountSwitcher.isPluginInstalled(targetPkg)) {
                AccountSwitcher.installPlugin(targetPkg);
            }
            PrefUtils.setPendingShortcut(targetPkg, true);
            addAppMonitor(targetPkg);
        } else {
            LogUtils.d(TAG, "add app shortcut for " + targetPkg + " immediately by user.");
            addShortcut(targetPkg);
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("app_name", targetPkg);
        map.put("click_type", "5");
        map.put("action", "2");
        map.put("icon_num", "0");
        StatisticsReporter.report("multiapplock_mainpage", map);
    }

    /**
     * Grid adapter over packageItems, padded with blank cells. Each getView builds a fresh cell
     * and reads the enabled and badge flags from preferences, so notifyDataSetChanged is enough to
     * show flag changes.
     */
    public class AppGridAdapter extends BaseAdapter {
        private AbsListView.LayoutParams cellLayoutParams;

        /**
         * Cells are a third of the screen wide and 4/3 as tall; a 1080px screen gives 360 x 480px
         * cells.
         */
        public AppGridAdapter() {
            int screenWidth = ScreenUtils.getScreenWidth(HomeActivity.this);
            int cellWidth = screenWidth / 3;
            int cellHeight = cellWidth * 4 / 3;
            cellLayoutParams = new AbsListView.LayoutParams(cellWidth, cellHeight);
        }

        @Override
        public int getCount() {
            // at least six cells, padded up to full rows of three
            int baseCount = packageItems == null ? 0 :packageItems.size();
            // Worked cases: 4 apps give 6 cells, 6 give 6, 7 give (3 - 1) + 7 = 9, and 9 give 9. A
            // null list counts as 0 and still shows 6 blank cells.
            return baseCount > 6 ? baseCount % 3 == 0 ? baseCount : (3 - baseCount % 3) + baseCount : 6;
        }

        @Override
        public Object getItem(int i) {
            Object object = null;
            // Padding positions return null.
            if (i < packageItems.size()) {
                object = packageItems.get(i);
            }
            return object;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The convertView is discarded and a new AppCell is made for every position, so no
            // view state carries over between positions.
            view = new AppCell(HomeActivity.this);
            ImageView clonedBg = (ImageView) ViewFinder.findView(view, R.id.img_cloned);
            ImageView appIcon = (ImageView) ViewFinder.findView(view, R.id.img_app_icon);
            TextView appName = (TextView) ViewFinder.findView(view, R.id.action_mode_bar_stub);
            ImageView highlight = (ImageView) ViewFinder.findView(view, R.id.img_app_icon_badge);
            // For a real app, the cloned background shows only when the app is enabled, and the
            // badge only when hasBadge is set. Padding cells hide all four views but still take
            // the full cell size.
            if (i < packageItems.size()) {
                PackageItem item = packageItems.get(i);
                if (PrefUtils.isAppEnabled(item.mPkgName)) {
                    clonedBg.setVisibility(View.VISIBLE);
                } else {
                    clonedBg.setVisibility(View.INVISIBLE);
                }
                appName.setText(item.mLabel);
                appIcon.setBackground(AccountSwitcher.getAppIcon(item.mPkgName));
                appIcon.setVisibility(View.VISIBLE);
                appName.setVisibility(View.VISIBLE);
                if (PrefUtils.hasBadge(item.mPkgName)) {
                    highlight.setVisibility(View.VISIBLE);
                } else {
                    highlight.setVisibility(View.INVISIBLE);
                }
            } else {
                clonedBg.setVisibility(View.INVISIBLE);
                appIcon.setVisibility(View.INVISIBLE);
                appName.setVisibility(View.INVISIBLE);
                highlight.setVisibility(View.INVISIBLE);
            }
            view.setLayoutParams(cellLayoutParams);
            return view;
        }
    }

    /**
     * Handles drag events on the main thread. what 0 shows the shortcut/delete zone and hides the
     * more-apps button. what 1 carries the package, a success flag and the drop action: action 1
     * restores the UI and calls createPluginShortcut, action 2 calls startRemoveFlow, and a failed
     * drop only restores the UI. Other values of what or action are ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (msg.what == 1) {
                String listenPackageName = bundle.getString("key_package_name");
                boolean result = bundle.getBoolean("key_drop_result");
                int action = bundle.getInt("key_drop_action");
                LogUtils.d(TAG, "action=" + action + " package=" + listenPackageName + " result=" + result);
                if (result) {
                    if (action == 1) {
                        shortcutDeleteLayout.setVisibility(View.GONE);
                        moreAppsButton.setVisibility(View.VISIBLE);
                        if (dragSourceView != null) {
                            dragSourceView.setVisibility(View.VISIBLE);
                            dragSourceView = null;
                        }
                        createPluginShortcut(listenPackageName);
                    } else if (action == 2) {
                        startRemoveFlow(listenPackageName);
                    }
                } else {
                    shortcutDeleteLayout.setVisibility(View.GONE);
                    moreAppsButton.setVisibility(View.VISIBLE);
                    if (dragSourceView != null) {
                        dragSourceView.setVisibility(View.VISIBLE);
                        dragSourceView = null;
                    }
                }
            } else if (msg.what == 0) {
                shortcutDeleteLayout.setVisibility(View.VISIBLE);
                moreAppsButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Receives the four actions registered in onCreate and takes the package name from the data
     * URI host. CMX_ACTION_PACKAGE_ADDED and PACKAGE_REMOVED are only logged, and PACKAGE_ADDED
     * completes a pending shortcut. plugin_installed without_cancel adds the app to the grid if it
     * is absent, takes it off the more-apps list, refreshes the grid and completes a pending
     * shortcut.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.d(TAG, "package action = " + action);
            String packageName = intent.getData().getHost();
            LogUtils.d(TAG, "package name = " + packageName);
            if (action.equals("CMX_ACTION_PACKAGE_ADDED")) {

            } else if (action.equals("com.cmcm.doirplugin.PACKAGE_ADDED")) {
                if (PrefUtils.isPendingShortcut(packageName)) {
                    LogUtils.d(TAG, "add app shortcut when receive " + action + " for " + packageName);
                    addShortcut(packageName);
                }
            } else if (action.equals("com.cmcm.doirplugin.PACKAGE_REMOVED")) {
            } else if (action.equals("plugin_installed without_cancel")) {
                // The loop scans the whole list without stopping at a match; only the flag matters
                // afterwards.
                boolean hasInHotAppList = false;
                for (PackageItem item : packageItems) {
                    if (item.mPkgName.equals(packageName)) {
                        LogUtils.d(TAG, packageName + " already in hot app list");
                        hasInHotAppList = true;
                    }
                }
                if (!hasInHotAppList) {
                    try {
                        // The item is built from the host's PackageInfo. If the host lacks the
                        // package, the exception is printed and the grid is left unchanged, but
                        // the list, refresh and shortcut steps below still run.
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                        if (packageInfo != null) {
                            PackageItem item = new PackageItem(HomeActivity.this, packageInfo);
                            packageItems.add(item);
                            LogUtils.d(TAG, "add new enabled app " + packageName);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Only the first matching name is removed, so a name listed twice stays in the
                // list once.
                String pkgName = null;
                for (String item : moreAppPackages) {
                    if (item.equals(packageName)) {
                        pkgName = item;
                        break;
                    }
                }
                if (pkgName != null) {
                    moreAppPackages.remove(pkgName);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                if (PrefUtils.isPendingShortcut(packageName)) {
                    LogUtils.d(TAG, "add app shortcut when receive " + action + " for " + packageName);
                    addShortcut(packageName);
                }
            }
        }
    };

    /**
     * Removes one item whose package name matches; with several matches, the last one found is
     * removed. A null list or no match leaves everything unchanged.
     */
    private void removeItemByPackage(List<PackageItem> appItems, String packageName) {
        PackageItem targetItem = null;
        if (appItems != null) {
            for (PackageItem item : appItems) {
                if (item.mPkgName.equals(packageName)) {
                    targetItem = item;
                }
            }
        }
        if (targetItem != null) {
            appItems.remove(targetItem);
        }
    }

    /**
     * Both lists are cleared on the calling thread and filled from a worker in three passes. The
     * first pass adds recommended config apps that are installed on the device, clone-supported
     * and not removed by the user. The second adds enabled plugin apps not added yet. The third
     * collects the remaining supported apps for the more-apps list. The worker posts each add to
     * the main thread, where the adapter and the receiver use the lists. refreshGrid runs between
     * passes so the grid fills in steps.
     */
    private void loadAppList() {
        // Both lists are reused rather than replaced, so the adapter keeps reading the same
        // objects.
        if (packageItems == null) {
            packageItems = new ArrayList<>();
        } else {
            packageItems.clear();
        }
        if (moreAppPackages == null) {
            moreAppPackages = new ArrayList<>();
        } else {
            moreAppPackages.clear();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // Every postAdd and refreshGrid goes through the same uiHandler queue, so each
                    // refresh runs after the adds posted before it. This first refresh only
                    // scrolls to the top and redraws the padded grid.
                    refreshGrid();

                    List<PackageInfo> installedPackages = getPackageManager()
                            .getInstalledPackages(0);
                    // Maps package name to PackageInfo for everything the host has installed. Both
                    // of the next passes look apps up here, and the third pass walks the same
                    // installed list, so only apps installed on the device get listed.
                    Map<String, PackageInfo> installedAppInfo = new HashMap<>();
                    if (installedPackages != null) {
                        LogUtils.d(TAG, "installed apps number : " + installedPackages.size());
                        for (PackageInfo info : installedPackages) {
                            installedAppInfo.put(info.packageName, info);
                        }
                    } else {
                        installedPackages = new ArrayList<>();
                    }
                    LogUtils.d(TAG, "process apps in config file...");
                    int count = 0;
                    Set<String> set = new HashSet<>();
                    Set<String> isTopPackageSet = new HashSet<>();
                    List<AppConfigInfo> configInfos =  AppConfig.getInstance().getAppConfigInfos();
                    for (AppConfigInfo info : configInfos) {
                        if (AccountSwitcher.isCloneSupported(info.pkgName)
                                && !PrefUtils.isRemovedByUser(info.pkgName)) {
                            PackageInfo packageInfo = installedAppInfo.get(info.pkgName);
                            if (packageInfo != null) {
                                PackageItem item = new PackageItem(HomeActivity.this, packageInfo);
                                LogUtils.d(TAG, "[recommend] add " + info.pkgName);
                                postAdd(packageItems, item);
                                set.add(info.pkgName);
                                isTopPackageSet.add(info.pkgName);
                                addAppMonitor(info.pkgName);
                                count++;
                                // The cap is checked after counting, so one recommended app is
                                // added whenever any qualifies, even with a hot app count of 0.
                                // Example: with a count of 3, the loop stops at the third
                                // installed match.
                                if (count >= PrefUtils.getHotAppCount()) {
                                    break;
                                }
                            }
                        }
                    }

                    refreshGrid();

                    LogUtils.d(TAG, "process apps whose plugin installed...");
                    int tryTime = 10;
                    // Waits at most 10 x 250 ms = 2.5 s for the plugin manager to connect, then
                    // queries it whether or not it connected.
                    while (!PluginManager.getInstance().isConnected() && tryTime > 0) {
                        Thread.sleep(250);
                        tryTime--;
                        LogUtils.d(TAG, "try time = " + tryTime);
                    }
                    List<PackageInfo> installedPluginPackages = PluginManager.getInstance().getInstalledPackages(0);
                    Map<String, PackageInfo> installedPluginPackageMap = new HashMap<>();
                    if (installedPluginPackages != null) {
                        LogUtils.d(TAG, "plugin apps number : " + installedPluginPackages.size());
                        for (PackageInfo info : installedPluginPackages) {
                            installedPluginPackageMap.put(info.packageName, info);
                        }
                    } else {
                        installedPluginPackages = new ArrayList<>();
                    }
                    // An enabled plugin is listed if the first pass didn't add it and the host
                    // still has the app; the item is built from the host's PackageInfo, not the
                    // plugin's.
                    for (PackageInfo info : installedPluginPackages) {
                        if (PrefUtils.isAppEnabled(info.packageName)
                                && !set.contains(info.packageName)
                                && installedAppInfo.get(info.packageName) != null) {
                            LogUtils.d(TAG, "[installed] add " + info.packageName);
                            PackageItem item = new PackageItem(HomeActivity.this,
                                    installedAppInfo.get(info.packageName));
                            postAdd(packageItems, item);
                            isTopPackageSet.add(item.mPkgName);
                            addAppMonitor(item.mPkgName);
                        }
                    }

                    refreshGrid();

                    LogUtils.d(TAG, "process apps which are installed...");
                    // This pass skips this app's own package and any package from the first two
                    // passes; the rest go only to moreAppPackages.
                    for (PackageInfo info : installedPackages) {
                        if (AccountSwitcher.isSupportedApp(info)
                                || AccountSwitcher.isSupportedSystemApp(info)) {
                            if (AppUtils.getContext().getPackageName().equals(info.packageName)) {
                                continue;
                            }
                            if (!isTopPackageSet.contains(info.packageName)) {
                                postAdd(moreAppPackages, info.packageName);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    // Either exception ends the load early; items already posted stay in the
                    // lists.
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Defers the add to the main thread, so the worker never changes the lists directly.
     */
    private <T> void postAdd(final List<T> list, final T item) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                list.add(item);
            }
        });
    }

    /**
     * Posted rather than run directly, so it can be called from the worker. It scrolls back to the
     * top each time, which pulls the view up between loading passes.
     */
    private void refreshGrid() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                scrollLayout.smoothScrollTo(0, 0);
            }
        });
    }

    /**
     * Builds the popup with items 0, 1, 2 and 4. The shared listener switches on the clicked
     * view's id, matched against these item ids, and dismisses the popup after any click.
     */
    private void showOverflowMenu() {
        List<PopupMenuItem> items = new ArrayList<>();
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                switch (view.getId()) {
                    case 0:
                        intent = new Intent(HomeActivity.this, SuggestionFeedbackActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(HomeActivity.this, NewSwitchSettingActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(HomeActivity.this, LanguageActivity.class);
                        startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(HomeActivity.this, FAQActivity.class);
                        startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(HomeActivity.this, AboutActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                PopupMenuHelper.dismiss();
            }
        } ;
        items.add(new PopupMenuItem(0,
                getString(R.string.menu_feedback),
                itemClickListener));
        items.add(new PopupMenuItem(1,
                getString(R.string.menu_settings),
                itemClickListener));
        items.add(new PopupMenuItem(2,
                getString(R.string.menu_language),
                itemClickListener));
        items.add(new PopupMenuItem(4,
                getString(R.string.menu_about),
                itemClickListener));
        PopupMenuHelper.show(settingLayout, items);
    }

    /**
     * Decides whether to broadcast a launcher shortcut for this screen. isShortcutRefreshNeeded
     * always runs first, records the version, and forces a new shortcut after a version change on
     * the launchers it matches. Otherwise a shortcut is created only when the authority doesn't
     * hold the second vendor marker with 'launcher', the created flag is unset and
     * hasFavoriteShortcut finds no existing entry.
     */
    private void checkLauncherShortcut() {
        final String launcherAuthority = findLauncherAuthority(getApplicationContext());
        if (isShortcutRefreshNeeded(launcherAuthority)) {
            createLauncherShortcut();
        } else if ((launcherAuthority == null || !launcherAuthority.contains("huawei") || !launcherAuthority.contains("launcher"))
                && !PrefUtils.isLauncherShortcutCreated() && !hasFavoriteShortcut(launcherAuthority)) {
            createLauncherShortcut();
        }
    }

    /**
     * Compares the stored version name with the installed one and then stores the installed one,
     * so each call becomes the baseline for the next. It returns true only when the authority
     * contains 'launcher' plus one of two vendor markers, the names differ and the stored name is
     * not empty. Example: stored 1.0 and installed 1.1 on a matching launcher give true; the next
     * call gives false.
     */
    private boolean isShortcutRefreshNeeded(String launcherAuthority) {
        String latestVersion = "";
        String prefVersion = PrefUtils.getLastVersionName();
        try {
            latestVersion = getApplicationContext().getPackageManager().getPackageInfo(AppUtils.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // A failed lookup leaves latestVersion empty, and that empty name is still stored and
            // compared below.
            ex.printStackTrace();
        }
        PrefUtils.setLastVersionName(latestVersion);
        return (launcherAuthority != null && (((launcherAuthority.contains("sec")) && launcherAuthority.contains("launcher")) || ((launcherAuthority.contains("huawei")) && launcherAuthority.contains("launcher")))
                && (!latestVersion.equals(prefVersion))
                && !prefVersion.equals(""));
    }

    /**
     * Asks the launcher through the INSTALL_SHORTCUT broadcast for a shortcut to this activity,
     * with duplicates disallowed. The shortcut is recorded as created as soon as the broadcast is
     * sent.
     */
    private void createLauncherShortcut() {
        Intent createShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setClass(this, HomeActivity.class);
        createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_name));
        createShortcutIntent.putExtra("duplicate", false);
        createShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.main_icon));
        sendBroadcast(createShortcutIntent);
        PrefUtils.setLauncherShortcutCreated(true);
    }

    /**
     * Queries the launcher's favorites table for a shortcut with either of two fixed titles. With
     * no known authority, the provider is picked by SDK level: launcher below 8, launcher2 below
     * 19 and launcher3 otherwise. If either query throws, the shortcut is treated as present and
     * the created flag is set, so checkLauncherShortcut does not create one.
     */
    private boolean hasFavoriteShortcut(String authority) {
        boolean hasShortcut = false;
        String URL_MATCH;
        if(authority == null){
            if(getSdkVersion()<8){
                URL_MATCH = "content://com.android.launcher.settings/favorites?notify=true";
            } else if(getSdkVersion()<19){
                URL_MATCH = "content://com.android.launcher2.settings/favorites?notify=true";
            } else {
                URL_MATCH = "content://com.android.launcher3.settings/favorites?notify=true";
            }
        } else {
            URL_MATCH = "content://" + authority + "/favorites?notify=true";
        }
        ContentResolver cr = getContentResolver();
        Cursor c = null, c2 = null;
        try{
            c = cr.query(Uri.parse(URL_MATCH), null, "title=?", new String[]{"2Face"}, null);
            c2 = cr.query(Uri.parse(URL_MATCH), null, "title=?", new String[]{"开小号"}, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            PrefUtils.setLauncherShortcutCreated(true);
            return true;
        }
        // A cursor with at least one row counts as a match; both cursors are closed whatever the
        // result.
        if ((c != null && c.moveToFirst()) || (c2 != null && c2.moveToFirst())) {
            hasShortcut = true;
        }
        if (c != null) {
            c.close();
        }
        if (c2 != null) {
            c2.close();
        }

        return hasShortcut;
    }

    /**
     * Scans every installed package's content providers and returns the authority of the first one
     * whose read permission contains both 'launcher' and 'READ_SETTINGS', or null if none does.
     * With several matching providers, the package order decides which one is returned.
     */
    public static String findLauncherAuthority(Context context) {
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packInfos != null) {
            for (PackageInfo pack : packInfos) {
                if (pack != null) {
                    ProviderInfo[] providers = pack.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            if (provider != null) {
                                String readPermission = provider.readPermission;
                                if (readPermission != null && readPermission.contains("launcher")) {
                                    if (readPermission.contains("READ_SETTINGS"))
                                        return provider.authority;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    private static int getSdkVersion(){
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Starts SecondaryAccountService with the package as add_app_monitor_target; removePlugin
     * sends the matching remove_app_monitor_target.
     */
    private void addAppMonitor(String packageName) {
        Intent serviceIntent = new Intent(this, SecondaryAccountService.class);
        serviceIntent.putExtra("add_app_monitor_target", packageName);
        startService(serviceIntent);
    }

    /**
     * Asks UpgradeDialogWrapper off the main thread whether to show the dialog and, if so, posts
     * the show to the main thread through uiHandler.
     */
    private void checkUpgrade() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpgradeDialogWrapper dialog = UpgradeDialogWrapper.getInstance();
                if (dialog.shouldShowUpgradeDialog()) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.showUpgradeDialog(HomeActivity.this);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Static so it works without the activity; it uses the application context. The shortcut opens
     * LaunchDelegateActivity with the package name as an extra and uses the icon composed by
     * createIconBitmap. The toast appears only while the flag set by createPluginShortcut is
     * armed, which it then disarms. Finally the service is told, the shortcut is marked added and
     * the pending flag is cleared, so the receiver won't add it again.
     */
    public static void addShortcut(String packageName) {
        LogUtils.d(TAG, "add shortcut for " + packageName);
        Context context = AppUtils.getContext();

        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.putExtra("key_appclone_package_name", packageName);
        launchIntent.setClassName(CMApplication.getInstance().getPackageName(), LaunchDelegateActivity.class.getName());
        Intent createIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        createIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        createIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_shortcut_prefix)
                + AppUtils.getAppLabel(packageName) + context.getString(R.string.app_shortcut_suffix));
        createIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, createIconBitmap(AppUtils.getAppIcon(packageName)));
        createIntent.putExtra("duplicate", false);
        context.sendBroadcast(createIntent);

        if (PrefUtils.shouldShowShortcutToast()) {
            Toast.makeText(context, R.string.app_shortcut_create_success, Toast.LENGTH_SHORT).show();
            PrefUtils.setShowShortcutToast(false);
        }

        Intent serviceIntent = new Intent(context, SecondaryAccountService.class);
        serviceIntent.putExtra("shortcut_added", packageName);
        context.startService(serviceIntent);

        PrefUtils.setShortcutAdded(packageName, true);
        PrefUtils.setPendingShortcut(packageName, false);
    }

    /**
     * Draws an icon of the system app icon size in three layers: the white frame inset 2px, the
     * app icon inset 20px, and a locale label over the whole square. Example: with size 144, the
     * frame fills 2..142 and the icon 20..124, a 104px square. The icon must be a BitmapDrawable
     * or a LayerDrawable made only of BitmapDrawables, or the casts throw.
     */
    private static Bitmap createIconBitmap(Drawable icon) {
        int size = (int) AppUtils.getContext().getResources().getDimension(android.R.dimen.app_icon_size);
        Bitmap outputBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);

        BitmapDrawable frameIcon = (BitmapDrawable) AppUtils.getContext().getResources().getDrawable(R.drawable.frame_bg_white);
        Bitmap frameBitmap = frameIcon.getBitmap();
        canvas.drawBitmap(frameBitmap, new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()),
                new Rect(2, 2, size-2, size-2), paint);

        Bitmap appBitmap;
        if (icon instanceof LayerDrawable) {
            LayerDrawable layerDrawable  = (LayerDrawable)icon ;
            // Each layer is drawn into the same rectangle, so the layers stack in index order.
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); ++i) {
                BitmapDrawable drawable = (BitmapDrawable) layerDrawable.getDrawable(i);
                appBitmap = drawable.getBitmap();
                canvas.drawBitmap(appBitmap, new Rect(0, 0, appBitmap.getWidth(), appBitmap.getHeight()),
                        new Rect(20, 20, size-20, size-20), paint);
            }
        } else {
            //解决From Drawable to Bitmap
            appBitmap = ((BitmapDrawable) icon).getBitmap();
            canvas.drawBitmap(appBitmap, new Rect(0, 0, appBitmap.getWidth(), appBitmap.getHeight()),
                    new Rect(20, 20, size-20, size-20), paint);
        }

        // 绘制标签
        String language = AppUtils.getContext().getResources().getConfiguration().locale.getCountry();
        // An empty or null country falls back to the default locale's country; only CN then
        // selects frame_cn, and every other value selects frame_en.
        if (language == null || language.equals("")) {
            language = Locale.getDefault().getCountry();
        }

        BitmapDrawable labelIcon;
        if (language.equals("CN")) {
            labelIcon = (BitmapDrawable) AppUtils.getContext().getResources().getDrawable(R.drawable.frame_cn);
        } else {
            labelIcon = (BitmapDrawable) AppUtils.getContext().getResources().getDrawable(R.drawable.frame_en);
        }
        Bitmap labelBitmap = labelIcon.getBitmap();
        canvas.drawBitmap(labelBitmap, new Rect(0, 0, labelBitmap.getWidth(), labelBitmap.getHeight()),
                new Rect(0, 0, size, size), paint);
        return outputBitmap;
    }
}
