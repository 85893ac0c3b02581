/*
 * Records each content view's padding once at construction and reapplies it with the safe side
 * insets added only in landscape. It also caches the maximum height that each bottom sheet
 * behavior has the first time it is seen, clamps that height to the available height in landscape,
 * and restores it otherwise. Both methods compare against the current value first, so repeated
 * calls with unchanged input change nothing and trigger no layout.
 */
package com.app.rtt.maps.controls;

import android.graphics.Rect;
import android.view.View;

import androidx.core.graphics.Insets;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Adjusts bottom sheet content padding and maximum height for landscape.
 */
public final class MapBottomSheetInsets {
    /**
     * Keyed by identity and filled only by the constructor, so the stored padding stays the base
     * value and insets added by applySides never pile up across calls.
     */
    private final Map<View, Rect> padding = new IdentityHashMap<>();
    /**
     * Holds the maximum height read the first time each behavior is seen; later calls clamp from
     * this value rather than from an already clamped one.
     */
    private final Map<BottomSheetBehavior<?>, Integer> maxHeights = new IdentityHashMap<>();

    public MapBottomSheetInsets(View... contents) {
        for (View view : contents) {
            padding.put(view, new Rect(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    view.getPaddingBottom()
            ));
        }
    }

    /**
     * Adds the side insets to the original padding only in landscape.
     */
    public void applySides(Insets safeInsets, boolean landscape) {
        for (Map.Entry<View, Rect> item : padding.entrySet()) {
            View view = item.getKey();
            Rect base = item.getValue();
            int left = base.left + (landscape ? safeInsets.left : 0);
            int right = base.right + (landscape ? safeInsets.right : 0);

            if (view.getPaddingLeft() != left || view.getPaddingRight() != right) {
                view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
            }
        }
    }

    /**
     * Limits the sheet to the available height in landscape and restores the
     * original maximum height otherwise.
     */
    public void limitHeight(View sheet,
                            BottomSheetBehavior<?> behavior,
                            int availableHeight,
                            boolean landscape) {
        if (sheet == null || behavior == null) {
            return;
        }

        if (!maxHeights.containsKey(behavior)) {
            maxHeights.put(behavior, behavior.getMaxHeight());
        }

        int maximum = maxHeights.get(behavior);
        if (landscape) {
            // The floor of 1 keeps a zero or negative available height from becoming the limit.
            // For example, 600 available with a stored 800 gives 600, while a negative stored
            // maximum is replaced by 600 outright.
            int boundedHeight = Math.max(1, availableHeight);
            maximum = maximum >= 0
                    ? Math.min(maximum, boundedHeight)
                    : boundedHeight;
        }

        if (behavior.getMaxHeight() != maximum) {
            behavior.setMaxHeight(maximum);
            sheet.requestLayout();
        }
    }
}
