/*
 * Routes a window request by the integer under key_dialog_type: type 3 shows the usage-access
 * window held in this object, and any other type is only logged. That window inflates its layout,
 * and its button sends the user to the system usage-access settings, starts the app's guide and
 * dismisses the window. Its key listener also closes it on back.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.LogUtils;

/** Shows the app's windows by type; type 3 tells that usage access was taken away. */
public class DialogManager {

    private static final String TAG = LogUtils.getTag(DialogManager.class);
    private static DialogManager instance;

    /**
     * Built once with the manager and reused for every type-3 request.
     */
    private final UsageAccessDialog usageAccessDialog = new UsageAccessDialog();

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    public void showDialog(Bundle args) {
        // A missing key reads as 0, which falls to the log branch.
        int type = args.getInt("key_dialog_type");
        if (type == 3) {
            usageAccessDialog.show(args);
        } else {
            LogUtils.d(TAG, "no dialog of type " + type);
        }
    }

    /**
     * Leads to the usage-access settings; the guide shown there makes the grant bring the user
     * back to the switch settings.
     */
    private static class UsageAccessDialog extends FloatWindowBase {

        UsageAccessDialog() {
            // Its handler runs on the main thread, whatever thread created the manager.
            super(AppUtils.getContext(), new Handler(Looper.getMainLooper()));
        }

        @Override
        protected void createView() {
            contentView = LayoutInflater.from(context).inflate(R.layout.usage_access_dialog, null);
            contentView.findViewById(R.id.btn_usage_access).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    // The context comes from AppUtils rather than from an activity, so starting an
                    // activity needs a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    AppUtils.showUsageAccessGuide();
                    dismiss();
                }
            });
            // Back closes the window, as it does the rate prompt's.
            contentView.setFocusableInTouchMode(true);
            // Returning true consumes every key event, not only back, so no other key handling
            // sees them while this view has focus.
            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                    }
                    return true;
                }
            });
        }

        @Override
        protected void destroyView() {
            contentView = null;
        }
    }
}
