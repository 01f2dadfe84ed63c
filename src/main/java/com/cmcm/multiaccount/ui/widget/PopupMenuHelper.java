/*
 * Builds an overflow menu in code: a vertical LinearLayout with one TextView per item, wrapped in
 * a focusable PopupWindow dropped below the anchor. Only one menu exists at a time, held in a
 * static field that show() clears first and dismiss() empties.
 */
package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.AppUtils;

import java.util.List;

/** The overflow menu: one row a item under the anchor; a row's view id is its item's id. */
public class PopupMenuHelper {

    /**
     * Shared by every caller; a second show() closes the first menu before building its own.
     */
    private static PopupWindow popupWindow;

    public static void show(View anchor, List<PopupMenuItem> items) {
        dismiss();
        Context context = anchor.getContext();
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        // 16 dp on the top, bottom and left, and three times that, 48 dp, on the right.
        int padding = AppUtils.dpToPx(context, 16);
        for (PopupMenuItem item : items) {
            TextView row = new TextView(context);
            row.setId(item.id);
            row.setText(item.title);
            row.setTextColor(Color.BLACK);
            row.setTextSize(16);
            row.setPadding(padding, padding, padding * 3, padding);
            row.setOnClickListener(item.listener);
            menu.addView(row);
        }
        popupWindow = new PopupWindow(menu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is set so that, with outside touches enabled, a tap outside the menu
        // dismisses it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    public static void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            // Cleared so that a later dismiss() does nothing.
            popupWindow = null;
        }
    }

    public static class PopupMenuItem {
        final int id;
        final String title;
        final View.OnClickListener listener;

        public PopupMenuItem(int id, String title, View.OnClickListener listener) {
            this.id = id;
            this.title = title;
            this.listener = listener;
        }
    }
}
