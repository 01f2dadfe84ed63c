/*
 * Displays a singleton "rate this app" prompt as a floating window built on FloatWindowBase. Each
 * show inflates a new view in createView, reports action "1" and wires two buttons and the Back
 * key; destroyView clears the listeners and drops the view. The left button only closes and
 * reports "2"; the right one records that rating was clicked, opens the Play Store listing, closes
 * and reports "3". Opening the store prefers the Play Store app and falls back to the web listing
 * page.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.billowyapps.multiaccount.R;
import com.cmcm.common.statistics.StatisticsReporter;
import com.cmcm.multiaccount.AppHandlerHolder;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;
import com.cmcm.multiaccount.utils.PrefUtils;

import java.util.HashMap;

public class RateAppDialog extends FloatWindowBase {

    private static final String TAG = LogUtils.getTag(RateAppDialog.class);

    /**
     * Created lazily by the synchronized getInstance with the application context and the shared
     * handler from AppHandlerHolder.
     */
    private static RateAppDialog instance = null;

    public static synchronized RateAppDialog getInstance() {
        if (instance == null) {
            instance = new RateAppDialog(AppUtils.getContext(), AppHandlerHolder.getHandler());
        }

        return instance;
    }

    private RateAppDialog(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void createView() {
        // A fresh view is inflated on every show because destroyView sets contentView to null.
        contentView = LayoutInflater.from(context).inflate(R.layout.notification_template_lines, null);

        contentView.findViewById(R.id.common_dialog_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss only posts the removal, so the report below is sent before the window
                // actually disappears.
                dismiss();

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("action", "2");
                StatisticsReporter.report("multiapplock_rate", map);
            }
        });

        contentView.findViewById(R.id.common_dialog_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored before the store is opened, so the flag is set even if opening the store
                // fails.
                PrefUtils.setRateClicked(true);

                openGooglePlay();
                dismiss();

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("action", "3");
                StatisticsReporter.report("multiapplock_rate", map);
            }
        });

        // Needed so the view can take focus and receive key events such as Back.
        contentView.setFocusableInTouchMode(true);

        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                // Every key is consumed; Back produces a down and an up event, so dismiss is
                // posted twice and the second task finds "showing" false and does nothing.
                return true;
            }
        });

        // Runs inside createView, so one "shown" event is reported per show.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action", "1");
        StatisticsReporter.report("multiapplock_rate", map);
    }

    @Override
    protected void destroyView() {
        // Releasing the listeners and the view lets the next show start from a new inflation.
        contentView.setOnKeyListener(null);
        contentView.findViewById(R.id.common_dialog_left_button).setOnClickListener(null);
        contentView.findViewById(R.id.common_dialog_right_button).setOnClickListener(null);
        contentView = null;
    }

    @Override
    protected void onShowStateChanged() {
        if (isShowing()) {
            LogUtils.d(TAG, "is showing");

        } else {
            LogUtils.d(TAG, "is dismissed");
        }
    }

    public void openGooglePlay() {
        boolean hasGooglePlay = false;

        final String appPackageName = AppUtils.getContext().getPackageName();

        Intent vendingIntent = AppUtils.getContext().getPackageManager().getLaunchIntentForPackage("com.android.vending");

        if (vendingIntent != null) {
            try {
                vendingIntent.setComponent(new ComponentName("com.android.vending",
                        "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));

                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                vendingIntent.setData(uri);
                // set instance tag
                vendingIntent.putExtra("cmsh_cmx_extra_instance", true);

                // Started from the application context; the launch intent from
                // getLaunchIntentForPackage already carries FLAG_ACTIVITY_NEW_TASK, which a
                // non-activity context requires.
                AppUtils.getContext().startActivity(vendingIntent);

                // Reached only when startActivity returned without throwing.
                hasGooglePlay = true;

            } catch (Exception e) {
            }
        }

        if (!hasGooglePlay) {
            openWebMarketPage(appPackageName);
        }
    }

    private void openWebMarketPage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                + packageName));
        // Set explicitly because this intent is started from the application context, not from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cmsh_cmx_extra_instance", true);


        AppUtils.getContext().startActivity(intent);
    }

}
