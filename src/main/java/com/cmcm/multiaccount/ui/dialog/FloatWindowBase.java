/*
 * Base for dialog-like windows added straight to the WindowManager rather than shown by an
 * activity. The constructor fixes the window type by API level and sets a centred, dimmed,
 * portrait, wrap-content layout. show and dismiss post their work to the given handler, so view
 * creation, adding, removal and the "showing" flag change on that handler's thread. On show a
 * subclass builds contentView in createView, fills it in onPrepare, then the view is added; on
 * dismiss it is removed before destroyView runs. onShowStateChanged is called after each change of
 * the flag.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.utils.AppUtils;

public abstract class FloatWindowBase {

    protected WindowManager windowManager = null;
    protected WindowManager.LayoutParams layoutParams = null;
    protected View contentView = null;
    protected Context context = null;
    protected Handler handler = null;

    /**
     * True only between a successful addView and the matching removeView.
     */
    private boolean showing = false;

    public FloatWindowBase(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        if(Build.VERSION.SDK_INT > 22) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (Build.VERSION.SDK_INT >= 19 && !AppUtils.needPhoneWindowType()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;

        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        // Together with dimAmount 0.7 this darkens everything behind the window.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // Replaces the TOP|START gravity assigned earlier, so the window is centred on both axes.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        layoutParams.dimAmount = 0.7f;
        layoutParams.windowAnimations = R.style.DialogWindowStyle;
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    protected void onPrepare(Bundle data) {

    }

    protected void onShowStateChanged() {

    }

    /**
     * Subclasses must assign contentView here; if it stays null, showView adds nothing and returns
     * false.
     */
    protected void createView() {

    }

    /**
     * Runs after the view has been removed from the window.
     */
    protected void destroyView() {

    }

    private boolean hideView() {
        final boolean ret;

        if (showing) {
            windowManager.removeView(contentView);
            destroyView();

            showing = false;
            ret = true;
            onShowStateChanged();

        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Returns false and changes nothing when already showing or when no view was created.
     */
    private boolean showView() {
        final boolean ret;

        if (!showing && contentView != null) {
            windowManager.addView(contentView, layoutParams);

            showing = true;
            ret = true;

            onShowStateChanged();

        } else {
            ret = false;
        }

        return ret;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * createView, onPrepare and showView run in that order inside one posted task. An exception is
     * printed and swallowed; if addView throws, "showing" stays false.
     */
    public void show(final Bundle bundle) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!showing && windowManager != null && layoutParams != null) {
                    try {
                        createView();
                        onPrepare(bundle);
                        showView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The check re-runs inside the posted task, so a second dismiss queued before the first ran
     * becomes a no-op.
     */
    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showing && contentView != null && windowManager != null) {
                    try {
                        hideView();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
