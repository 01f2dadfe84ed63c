/*
 * Runs one drag at a time for the home grid. startDrag() copies the cell's drag view into a
 * bitmap, places it as an ImageView at the same spot in the DragLayer, hides the source and sets
 * the flag that makes DragLayer route touches here. onTouchEvent() moves the image under the
 * finger, and on up or cancel endDrag() removes it and posts the drop to HomeActivity's handler.
 * The context must be a HomeActivity, and setDragLayer() must be called before any drag.
 */
package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.utils.ViewBitmapUtils;

/**
 * Drags a home grid cell: the source cell hides, a copy of its icon follows the finger over the
 * drag layer, and HomeActivity's handler hears of the start (what 0) and of the drop (what 1, with
 * the package, whether it fell on a target and which: 1 add shortcut, 2 delete).
 */
public class DragController {

    public static final int DRAG_ACTION_DEFAULT = 0;

    private final Context context;
    private DragLayer dragLayer;
    private ImageView dragImage;
    /**
     * Must be a PackageItem, since endDrag() reads its package name from it.
     */
    private Object dragInfo;
    private boolean dragging;

    public DragController(Context context) {
        this.context = context;
    }

    public void setDragLayer(DragLayer dragLayer) {
        this.dragLayer = dragLayer;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void startDrag(View source, DragCell cell, Object info, int dragAction) {
        View dragView = cell.getDragView();
        Bitmap bitmap = ViewBitmapUtils.getViewBitmap(dragView);
        int[] viewLocation = new int[2];
        int[] layerLocation = new int[2];
        dragView.getLocationInWindow(viewLocation);
        dragLayer.getLocationInWindow(layerLocation);

        dragImage = new ImageView(context);
        dragImage.setImageBitmap(bitmap);
        dragLayer.addView(dragImage, new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
        // Window positions are subtracted to get layer coordinates: a view at (120, 400) in a
        // layer at (0, 80) lands at (120, 320).
        dragImage.setX(viewLocation[0] - layerLocation[0]);
        dragImage.setY(viewLocation[1] - layerLocation[1]);

        source.setVisibility(View.INVISIBLE);
        dragInfo = info;
        dragging = true;
        ((HomeActivity) context).getHandler().sendEmptyMessage(0);
    }

    /** Takes the drag layer's touch events while a drag lasts. */
    boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Centres the image on the finger: with a 96-pixel-wide image and the finger at x
                // 300, the image's left edge goes to 252.
                dragImage.setX(event.getX() - dragImage.getWidth() / 2f);
                dragImage.setY(event.getY() - dragImage.getHeight() / 2f);
                break;
            case MotionEvent.ACTION_UP:
                endDrag(dragLayer.findDropAction(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture counts as a drop on no target.
                endDrag(0);
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag(int dropAction) {
        // Cleared first so that DragLayer stops sending touches here.
        dragging = false;
        dragLayer.removeView(dragImage);
        dragImage = null;

        Message msg = ((HomeActivity) context).getHandler().obtainMessage(1);
        Bundle data = new Bundle();
        data.putString("key_package_name", ((PackageItem) dragInfo).mPkgName);
        // True for either target, false for 0.
        data.putBoolean("key_drop_result", dropAction != 0);
        data.putInt("key_drop_action", dropAction);
        msg.setData(data);
        msg.sendToTarget();
        dragInfo = null;
    }
}
