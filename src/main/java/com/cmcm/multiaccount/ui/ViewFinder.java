/*
 * Finds the view with the given id in the given parent's hierarchy.
 */
package com.cmcm.multiaccount.ui;

import android.view.View;

public class ViewFinder {

    public static View findView(View parent, int id) {
        return parent.findViewById(id);
    }
}
