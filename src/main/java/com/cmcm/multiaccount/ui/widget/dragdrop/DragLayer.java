package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.billowyapps.multiaccount.R;

/**
 * The home screen's root: while a drag lasts it takes the touch events from the grid (which it
 * tells to let go of the press) and hands them to the DragController.
 */
public class DragLayer extends FrameLayout {

    private DragController dragController;
    private GridView gridView;
    private boolean gridReleased;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    public void setGridView(GridView gridView) {
        this.gridView = gridView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (dragController == null || !dragController.isDragging()) {
            gridReleased = false;
            return super.dispatchTouchEvent(event);
        }
        if (!gridReleased && gridView != null) {
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            gridView.onTouchEvent(cancel);
            cancel.recycle();
            gridReleased = true;
        }
        return dragController.onTouchEvent(event);
    }

    /** 1 over the add-shortcut target, 2 over the delete target, 0 elsewhere. */
    int findDropAction(float x, float y) {
        if (isOver(findViewById(R.id.layout_shortcut), x, y)) {
            return 1;
        }
        if (isOver(findViewById(R.id.layout_delete), x, y)) {
            return 2;
        }
        return 0;
    }

    private boolean isOver(View target, float x, float y) {
        if (target == null || !target.isShown()) {
            return false;
        }
        Rect rect = new Rect();
        target.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(target, rect);
        return rect.contains((int) x, (int) y);
    }
}
