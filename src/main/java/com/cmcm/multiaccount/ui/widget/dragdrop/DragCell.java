package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.view.View;

/** A grid cell that can be dragged: its drag view is the image that follows the finger. */
public interface DragCell {

    View getDragView();
}
