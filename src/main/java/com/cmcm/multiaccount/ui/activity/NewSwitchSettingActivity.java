/*
 * Shows two on/off switches, one for a floating window and one for notification-bar entries, each
 * backed by a PrefUtils flag, plus rows that open AppSwitchSettingActivity for per-app choices. A
 * tap flips the flag through setWinEnabled or setNotifyEnabled, which redraw the switch, gate the
 * per-app row and rebuild the icon previews; refreshItemState then restyles the card and
 * StatisticsReporter records the tap. On API 21 and up, turning the window on needs usage access:
 * without it the system usage-access screen opens, and an AppOpsManager listener turns the flag on
 * once access is granted. setupListeners runs from both onCreate and onResume, so every resume
 * redraws the views from the stored flags.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.billowyapps.multiaccount.R;
import com.cmcm.common.statistics.StatisticsReporter;
import com.cmcm.multiaccount.AppHandlerHolder;
import com.cmcm.multiaccount.ui.dialog.DialogManager;
import com.cmcm.multiaccount.utils.AccountSwitcher;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PrefUtils;

import java.util.HashMap;

public class NewSwitchSettingActivity extends Activity {

    public static final String TAG = LogUtils.getTag(NewSwitchSettingActivity.class);
    /**
     * Typed as Object and cast where used, so the field declaration names no API 21 listener type.
     * It stays null until setupListeners registers it, and onDestroy unregisters it only when it
     * is set.
     */
    private Object opChangedListener;

    /**
     * Both are read from the launching intent in onCreate, and onBackPressed uses them to ask the
     * app handler to show the floating window for that package again. mWindowAppName is null when
     * the extra is absent, because getStringExtra returns null in that case.
     */
    private boolean mJumpFromWindow = false;
    private String mWindowAppName = "";

    private ImageView winSwitch;
    private ImageView notifySwitch;

    private TextView enabledWinCount;
    private TextView notifyCount;
    private ImageView winPhoneIcon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_switch_setting);

        // Tapping the outer panel goes through onBackPressed rather than finish, so it also sends
        // the floating-window message when the screen was opened from the window.
        findViewById(R.id.contentPanel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView)findViewById(R.id.scrollView)).setText(R.string.new_switch_setting);
        mJumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
        mWindowAppName = getIntent().getStringExtra("key_appclone_package_name");
        LogUtils.d(TAG, "mJumpFromWindow=" + mJumpFromWindow);
        LogUtils.d(TAG, "mWindowAppName=" + mWindowAppName);

        winSwitch = (ImageView) findViewById(R.id.btn_win);
        notifySwitch = (ImageView) findViewById(R.id.cancel_action);
        enabledWinCount = (TextView) findViewById(R.id.cnt_enabled_floating_win);
        notifyCount = (TextView) findViewById(R.id.time);
        winPhoneIcon = (ImageView) findViewById(R.id.img_phone_win);

        // Binds clicks and draws the initial state. onResume, which follows onCreate, calls it
        // again, so the first display is built twice.
        setupListeners();
    }

    private void setupListeners() {
        LinearLayout winClickArea = (LinearLayout) findViewById(R.id.btn_win_click_area);
        LinearLayout notifyClickArea = (LinearLayout) findViewById(R.id.action0);
        winClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Report keys: 1 is the window switch, 2 the notification switch, and 3 and 4 the
                // per-app rows, which always send status 0.
                HashMap<String, String> reportMap = new HashMap<String, String>();
                reportMap.put("key", "1");
                // The stored flag decides the direction. When it is on, the window is turned off
                // at once; when it is off, the branch below runs, where API 21 and up needs usage
                // access first.
                if (PrefUtils.isWinEnabled()) {
                    setWinEnabled(false);
                    reportMap.put("status", "2");               // Turned off flow window
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (AppUtils.isUsageAccessGranted()) {
                            setWinEnabled(true);
                        } else {
                            LogUtils.d(TAG, "disable -> enable " +
                                    "| above API 21 | usage access off : guide user to enable permission");
                            // Without access the flag stays off. The user is sent to the system
                            // usage-access screen, and the AppOps listener registered later in
                            // this method sets the flag once access is granted. Status 1 is still
                            // reported in this branch.
                            try {
                                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                intent.putExtra("cmsh_cmx_extra_instance", true);
                                // Stores a PrefUtils flag recording that this screen sent the user
                                // to usage access.
                                PrefUtils.putBoolean("key_dialog_to_usage_stat", true);
                                startActivity(intent);

                                // new Handler() binds to the looper of the calling thread, here
                                // the main thread of the click callback. The guide is posted 400
                                // ms after the settings screen is started rather than shown
                                // immediately.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppUtils.showUsageAccessGuide();
                                    }
                                }, 400L);
                            } catch (ActivityNotFoundException e) {
                                // Reached on devices without that settings screen; the flag stays
                                // off and the only result is a log line.
                                LogUtils.d(TAG, "not found usage access setting activity");
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {                // below API 21: enable directly
                        setWinEnabled(true);
                    }
                    reportMap.put("status", "1");               // Turned on flow window
                }
                // Redraws the window card after the change. In the usage-access branch the flag is
                // unchanged, so the card stays disabled.
                refreshItemState(R.id.layout_win_enable);
                StatisticsReporter.report("multiapplock_switch_set", reportMap);
            }
        });

        // Per-app window row, clickable only while the window flag is on (set in setWinEnabled).
        // CLEAR_TOP reuses an AppSwitchSettingActivity already in the task and finishes the
        // activities above it.
        findViewById(R.id.goto_win_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewSwitchSettingActivity.this, AppSwitchSettingActivity.class);
                intent.putExtra("key_startup_type", "float_win");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                HashMap<String, String> reportMap = new HashMap<String, String>();
                reportMap.put("key", "3");
                reportMap.put("status", "0");
                StatisticsReporter.report("multiapplock_switch_set", reportMap);
            }
        });

        // The op listener type exists only from API 21, so it is created, registered and later
        // unregistered only behind this check. It is kept in a field so onDestroy can stop
        // watching, and made once although this runs again on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && opChangedListener == null) {
            final AppOpsManager appOpsManager = (AppOpsManager) AppUtils.getContext().getSystemService(Context.APP_OPS_SERVICE);
            final String packageName = AppUtils.getContext().getPackageName();
            opChangedListener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String pkg) {
                    LogUtils.d(TAG, "op=" + op + " pkg=" + pkg);
                    // Callbacks arrive for mode changes of any package. Only this app's own
                    // package is acted on, and only when access is now granted.
                    if (packageName.equals(pkg)) {
                        if (AppUtils.isUsageAccessGranted()) {
                            PrefUtils.setWinEnabled(true);
                            PrefUtils.putBoolean("key_jump_from_cmx", false);

                            // The guide flag is cleared before the relaunch so the relaunch
                            // happens once. CLEAR_TOP brings an existing instance of this screen
                            // back to the top and finishes the activities above it.
                            if (PrefUtils.getBoolean("key_guide_to_usage_stat", false)) {
                                PrefUtils.putBoolean("key_guide_to_usage_stat", false);

                                Intent intent = new Intent(NewSwitchSettingActivity.this, NewSwitchSettingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    }
                }
            };
            appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, packageName,
                    (AppOpsManager.OnOpChangedListener)opChangedListener);
        }

        notifyClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> reportMap = new HashMap<String, String>();
                reportMap.put("key", "2");
                // Unlike the window switch, the notification switch needs no permission and
                // toggles directly in both directions.
                if (PrefUtils.isNotifyEnabled()) {
                    setNotifyEnabled(false);
                    reportMap.put("status", "2");           // Turned off notification bar
                } else {
                    setNotifyEnabled(true);
                    reportMap.put("status", "1");           // Turned on notification bar
                }

                refreshItemState(R.id.status_bar_latest_event_content);
                StatisticsReporter.report("multiapplock_switch_set", reportMap);
            }
        });

        findViewById(R.id.action_divider).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewSwitchSettingActivity.this, AppSwitchSettingActivity.class);
                intent.putExtra("key_startup_type", "notify_bar");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                HashMap<String, String> reportMap = new HashMap<String, String>();
                reportMap.put("key", "4");
                reportMap.put("status", "0");
                StatisticsReporter.report("multiapplock_switch_set", reportMap);
            }
        });

        // Initial draw from the stored flags. Both setters call refreshEnabledLists again, so the
        // icon lists are rebuilt three times here. The notification setter also sends its
        // RefreshAll or ClearAll broadcast on every run.
        refreshEnabledLists();
        setWinEnabled(PrefUtils.isWinEnabled());
        setNotifyEnabled(PrefUtils.isNotifyEnabled());
        refreshItemState(R.id.layout_win_enable);
        refreshItemState(R.id.status_bar_latest_event_content);
    }

    /**
     * Rebuilds both preview rows from scratch, and clearing first keeps repeated calls from
     * stacking icons. For each installed app with either flag set, the icon bitmap is loaded once
     * and added to each row whose flag is set, up to three icons per row, while the counts include
     * every match. Example: five window-enabled apps and two notification-enabled apps give three
     * window icons with "..." plus the formatted 5, and two notification icons with the plain
     * formatted 2.
     */
    private void refreshEnabledLists() {
        final LinearLayout enabledIconLayout = (LinearLayout) findViewById(R.id.list_enabled_floating_win);
        final LinearLayout notifyIconLayout = (LinearLayout) findViewById(R.id.line1);

        enabledIconLayout.removeAllViews();
        notifyIconLayout.removeAllViews();

        int enabledCnt = 0;
        int notifyCnt = 0;

        for (String pkg : PrefUtils.getInstalledApps()) {
            if (PrefUtils.isNotifyEnabledFor(pkg) || PrefUtils.isWinEnabledFor(pkg)) {
                final Bitmap bitmap = AccountSwitcher.getIconBitmap(pkg,
                        (int) getResources().getDimension(R.dimen.switch_icon_size));
                // Both ImageViews of an app share one LayoutParams object. Each icon is a square
                // of switch_icon_size with a 12 dp gap on the right.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (int) getResources().getDimension(R.dimen.switch_icon_size),
                        (int) getResources().getDimension(R.dimen.switch_icon_size));
                lp.leftMargin = 0;
                lp.rightMargin = AppUtils.dpToPx(this, 12.0F);

                if (PrefUtils.isWinEnabledFor(pkg)) {
                    if (enabledCnt < 3) {
                        ImageView iv = new ImageView(this);
                        iv.setImageBitmap(bitmap);
                        iv.setLayoutParams(lp);
                        enabledIconLayout.addView(iv);
                    }
                    enabledCnt++;
                }
                if (PrefUtils.isNotifyEnabledFor(pkg)) {
                    if (notifyCnt < 3) {
                        ImageView iv = new ImageView(this);
                        iv.setImageBitmap(bitmap);
                        iv.setLayoutParams(lp);
                        notifyIconLayout.addView(iv);
                    }
                    notifyCnt++;
                }
            }
        }

        String text = String.format(getResources().getString(R.string.store_picture_message), enabledCnt);
        // The ellipsis marks that more apps are counted than the three icons shown.
        if (enabledCnt > 3) {
            text = "..." + text;
        }
        enabledWinCount.setText(text);

        text = String.format(getResources().getString(R.string.notify_bar_enabled_apps), notifyCnt);
        if (notifyCnt > 3) {
            text = "..." + text;
        }
        notifyCount.setText(text);
    }

    /**
     * Restyles one card chosen by its layout id. The phone picture switches between its enabled
     * and disabled drawables. A disabled card gets the disabled background, with its icons at 30%
     * and its count at 60% opacity. Any other id returns without changes.
     */
    private void refreshItemState(int layoutId) {
        LinearLayout iconLayout;
        RelativeLayout item;
        TextView cntText;
        boolean enabled;

        if (layoutId == R.id.layout_win_enable) {
            iconLayout = (LinearLayout) findViewById(R.id.list_enabled_floating_win);
            item = (RelativeLayout) findViewById(R.id.goto_win_setting);
            cntText = (TextView) findViewById(R.id.cnt_enabled_floating_win);
            enabled = PrefUtils.isWinEnabled();

            if (enabled) {
                ((ImageView) findViewById(R.id.img_phone_win)).setImageResource(R.drawable.phone_window_switching);
            } else {
                ((ImageView) findViewById(R.id.img_phone_win)).setImageResource(R.drawable.phone_window_disable);
            }
        } else if (layoutId == R.id.status_bar_latest_event_content) {
            iconLayout = (LinearLayout) findViewById(R.id.line1);
            item = (RelativeLayout) findViewById(R.id.action_divider);
            cntText = (TextView) findViewById(R.id.time);
            enabled = PrefUtils.isNotifyEnabled();

            if (enabled) {
                ((ImageView) findViewById(R.id.media_actions)).setImageResource(R.drawable.phone_notification_switching);
            } else {
                ((ImageView) findViewById(R.id.media_actions)).setImageResource(R.drawable.phone_window_disable);
            }
        } else {
            return;
        }

        if (!enabled) {
            findViewById(layoutId).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_quick_switch_disable, null));
            iconLayout.setAlpha(0.3f);
            cntText.setAlpha(0.6f);
        } else {
            findViewById(layoutId).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_quick_switch_enable, null));
            iconLayout.setAlpha(1f);
            cntText.setAlpha(1f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On API 21 and up without usage access, dialog type 3 is shown only when the global
        // window flag is on and at least one installed app also has its window flag on. The loop
        // stops at the first such app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AppUtils.isUsageAccessGranted()) {
            if (PrefUtils.isWinEnabled()) {
                boolean containsWin = false;
                for (String pkg : PrefUtils.getInstalledApps()) {
                    if (PrefUtils.isWinEnabledFor(pkg)) {
                        containsWin = true;
                        break;
                    }
                }

                if (containsWin) {
                    Bundle args = new Bundle();
                    args.putInt("key_dialog_type", 3);
                    args.putString("call_in_app", "");
                    DialogManager.getInstance().showDialog(args);
                }
            }
        }

        // Rebinds clicks and redraws both cards from the stored flags, so per-app flag changes
        // made elsewhere appear on return.
        setupListeners();
    }

    @Override
    public void onDestroy() {
        // Stops the AppOps watch before the activity goes away. The anonymous listener holds a
        // reference to this activity, which its relaunch intent uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && opChangedListener != null) {
            final AppOpsManager appOpsManager = (AppOpsManager) AppUtils.getContext().getSystemService(Context.APP_OPS_SERVICE);
            appOpsManager.stopWatchingMode((AppOpsManager.OnOpChangedListener) opChangedListener);
        }

        super.onDestroy();
    }

    /**
     * Stores the flag, shows the matching switch image, makes the per-app window row tappable only
     * while the flag is on, then rebuilds the icon previews. It does not restyle the card, so
     * callers follow with refreshItemState.
     */
    private void setWinEnabled(boolean hasOn) {
        if (hasOn) {
            winSwitch.setImageResource(R.drawable.switch_on);
            PrefUtils.setWinEnabled(true);
            findViewById(R.id.goto_win_setting).setClickable(true);
        } else {
            winSwitch.setImageResource(R.drawable.switch_off);
            PrefUtils.setWinEnabled(false);
            findViewById(R.id.goto_win_setting).setClickable(false);
        }
        refreshEnabledLists();
    }

    /**
     * Works like setWinEnabled for the notification flag. It also broadcasts RefreshAll when
     * turned on and ClearAll when turned off, on every call even when the value is unchanged.
     */
    private void setNotifyEnabled(boolean hasOn) {
        if (hasOn) {
            notifySwitch.setImageResource(R.drawable.switch_on);
            PrefUtils.setNotifyEnabled(true);
            findViewById(R.id.action_divider).setClickable(true);

            sendBroadcast(new Intent("com.secondaccount.intent.action.RefreshAll"));
        } else {
            notifySwitch.setImageResource(R.drawable.switch_off);
            PrefUtils.setNotifyEnabled(false);
            findViewById(R.id.action_divider).setClickable(false);

            sendBroadcast(new Intent("com.secondaccount.intent.action.ClearAll"));
        }
        refreshEnabledLists();
    }

    @Override
    public void onBackPressed() {
        // The window is shown again only after a launch from the floating window, with the window
        // flag still on and the app handler present. finish runs in every case.
        if (mJumpFromWindow) {
            Handler h = AppHandlerHolder.getHandler();
            if (h != null && PrefUtils.isWinEnabled()) {
                // message 1 asks the handler to show the floating window
                Message m = h.obtainMessage(1);
                m.obj = mWindowAppName;
                LogUtils.d(TAG, "show window: " + mWindowAppName);
                h.sendMessage(m);
            }
        }

        finish();
    }
}
