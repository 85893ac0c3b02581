/*
 * Keeps a top sheet from jumping when a layout pass happens while it is dragged or settling in
 * landscape. onLayoutChild records the sheet's top before the base behavior lays it out.
 */
package com.app.rtt.maps.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.lib.topsheetbehavior.TopSheetBehavior;

public final class StableTopSheetBehavior<V extends View> extends TopSheetBehavior<V> {
    public StableTopSheetBehavior() {}

    public StableTopSheetBehavior(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        int top = child.getTop();
        boolean moving = parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && isMoving();
        boolean laidOut = super.onLayoutChild(parent, child, layoutDirection);
        // If the sheet was moving before the layout and still is, it is offset back to its
        // recorded top, clamped between −height and 0, so the base behavior's repositioning is
        // undone.
        if (moving && isMoving()) {
            ViewCompat.offsetTopAndBottom(child, Math.max(-child.getHeight(), Math.min(0, top)) - child.getTop());
        }
        return laidOut;
    }

    private boolean isMoving() {
        // Moving means dragging or settling.
        return getState() == STATE_DRAGGING || getState() == STATE_SETTLING;
    }
}
