package com.cmcm.multiaccount.ui.widget.dragdrop;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.billowyapps.multiaccount.R;

/** A home grid cell: the app's icon, its name, the cloned background and the badge. */
public class AppCell extends FrameLayout implements DragCell {

    public AppCell(Context context) {
        super(context);
        inflate(context, R.layout.app_cell, this);
    }

    @Override
    public View getDragView() {
        return findViewById(R.id.img_app_icon);
    }
}
