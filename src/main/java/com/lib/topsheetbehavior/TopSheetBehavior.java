/*
 * onLayoutChild lets the parent lay the sheet out, records that top as expandedTop and then
 * offsets the sheet to the top its state asks for. Touches go through a ViewDragHelper created at
 * the first layout. Its callback clamps the top between minus the height and expandedTop, reports
 * slide offsets and picks a target state on release. settle starts a smooth slide and drives it
 * frame by frame through settleStep, which reports the target once the slide ends.
 * setStateInternal is the only place that notifies callbacks of a new state, and it skips that
 * when the view is gone.
 */
package com.lib.topsheetbehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A sheet at the top of a CoordinatorLayout that is dragged down: expanded it stands at its laid
 * out place, collapsed only its lowest peekHeight pixels show, hidden it lies above the top. A
 * released drag settles at the nearest of the three, or follows a fling (down towards expanded, up
 * towards hidden). The states have the values of BottomSheetBehavior's.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /** Told of each new state and of each step of the sheet's movement. */
    public abstract static class SheetCallback {
        public abstract void onStateChanged(@NonNull View topSheet, int newState);

        /** slideOffset: 1 expanded, 0 collapsed, -1 hidden, in between while moving. */
        public abstract void onSlide(@NonNull View topSheet, float slideOffset);
    }

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    private int state = STATE_COLLAPSED;
    /**
     * The state reported when the running slide ends; each new settle overwrites it, so the last
     * target wins.
     */
    private int settleTarget;
    /**
     * True while settleStep is posted, so a settle during a slide reuses the running frame loop
     * instead of posting a second one.
     */
    private boolean settling;
    private int peekHeight;
    /**
     * The child's top as the parent lays it out, refreshed at each layout; the collapsed and drag
     * limits are measured from it and the child's height.
     */
    private int expandedTop;
    private float minFlingVelocity;
    /**
     * Set at ACTION_DOWN when the touch starts outside the sheet, and kept for the rest of that
     * gesture by both touch methods.
     */
    private boolean ignoreEvents;
    private ViewDragHelper dragHelper;
    /**
     * Null until the first layout, so setState and setPeekHeight only store values until then.
     */
    private WeakReference<V> viewRef;
    private final List<SheetCallback> callbacks = new ArrayList<>();

    public TopSheetBehavior() {
    }

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        // Works only for a direct CoordinatorLayout child whose behavior is this class; any other
        // view throws.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams
                && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof TopSheetBehavior)
            return (TopSheetBehavior<V>) ((CoordinatorLayout.LayoutParams) params).getBehavior();
        throw new IllegalArgumentException("The view has no TopSheetBehavior");
    }

    public void addTopSheetCallback(SheetCallback callback) {
        callbacks.add(callback);
    }

    public int getState() {
        return state;
    }

    /** Moves the sheet there; before its first layout the state is only kept for it. */
    public void setState(int state) {
        if (state == this.state) return;
        V child = viewRef == null ? null : viewRef.get();
        // Before layout the top means nothing; a stored resting state is applied by onLayoutChild
        // through topOf, while DRAGGING or SETTLING asked for then is dropped.
        if (child == null || !ViewCompat.isLaidOut(child)) {
            if (state == STATE_EXPANDED || state == STATE_COLLAPSED || state == STATE_HIDDEN) this.state = state;
            return;
        }
        settle(child, state);
    }

    public int getPeekHeight() {
        return peekHeight;
    }

    /** A collapsed sheet follows the new height, sliding when animate, at once otherwise. */
    public void setPeekHeight(int peekHeight, boolean animate) {
        // With a peek of 0 and a height of 300, collapsedTop is min(expandedTop, -300), the same
        // top as hidden.
        this.peekHeight = Math.max(0, peekHeight);
        V child = viewRef == null ? null : viewRef.get();
        // Only a collapsed sheet moves now; in other states the new height is used at the next
        // settle or layout.
        if (child == null || state != STATE_COLLAPSED) return;
        if (animate) settle(child, STATE_COLLAPSED);
        else child.requestLayout();
    }

    /** A moving sheet keeps its place; a resting one is put where its state says. */
    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        // Read before the parent's layout moves the child back to its laid-out place, so a sheet
        // that is being dragged or settled can be returned to where it was.
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        expandedTop = child.getTop();
        viewRef = new WeakReference<>(child);
        if (dragHelper == null) {
            // Created at the first layout because it needs the parent; until then both touch
            // methods refuse every event.
            dragHelper = ViewDragHelper.create(parent, dragCallback);
            minFlingVelocity = ViewConfiguration.get(parent.getContext()).getScaledMinimumFlingVelocity();
        }
        // With expandedTop 0, a height of 400 and a peek of 100, a collapsed sheet gets min(0, 100
        // - 400) = -300 and moves by -300.
        int top = state == STATE_DRAGGING || state == STATE_SETTLING ? savedTop : topOf(state, child);
        ViewCompat.offsetTopAndBottom(child, top - child.getTop());
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (dragHelper == null || !child.isShown()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            ignoreEvents = !parent.isPointInChildBounds(child, (int) event.getX(), (int) event.getY());
        return !ignoreEvents && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (dragHelper == null || !child.isShown() || ignoreEvents) return false;
        dragHelper.processTouchEvent(event);
        return true;
    }

    private int collapsedTop(View child) {
        // The min keeps a peek taller than the sheet from pushing it below its place: with a
        // height of 200 and a peek of 250, min(0, 50) gives 0, the expanded top.
        return Math.min(expandedTop, peekHeight - child.getHeight());
    }

    private int topOf(int state, View child) {
        if (state == STATE_EXPANDED) return expandedTop;
        // The bottom edge sits at the parent's top, y 0, whatever expandedTop is.
        if (state == STATE_HIDDEN) return -child.getHeight();
        return collapsedTop(child);
    }

    private void settle(V child, int target) {
        // smoothSlideViewTo returns false when the sheet is already at the target; the state is
        // then set at once, with no SETTLING step.
        if (dragHelper != null && dragHelper.smoothSlideViewTo(child, child.getLeft(), topOf(target, child))) {
            settleTarget = target;
            setStateInternal(STATE_SETTLING);
            if (!settling) {
                settling = true;
                ViewCompat.postOnAnimation(child, settleStep);
            }
        } else {
            setStateInternal(target);
        }
    }

    private final Runnable settleStep = new Runnable() {
        @Override
        public void run() {
            V child = viewRef == null ? null : viewRef.get();
            // continueSettling(true) moves one frame and stays true while the slide goes on; a
            // collected view ends the loop.
            if (child != null && dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(child, this);
                return;
            }
            settling = false;
            // If the user grabbed the sheet during the slide, DRAGGING has already been set and
            // the target is not reported.
            if (dragHelper.getViewDragState() != ViewDragHelper.STATE_DRAGGING) setStateInternal(settleTarget);
        }
    };

    private void setStateInternal(int state) {
        // A repeated state is not reported again; before the first layout the state changes
        // without any callback.
        if (this.state == state) return;
        this.state = state;
        V child = viewRef == null ? null : viewRef.get();
        if (child == null) return;
        // Iterates over a copy, so a callback may add callbacks without breaking the loop.
        for (SheetCallback callback : new ArrayList<>(callbacks)) callback.onStateChanged(child, state);
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the sheet itself can be grabbed; other children of the parent are left alone.
            return viewRef != null && viewRef.get() == child;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_DRAGGING) setStateInternal(STATE_DRAGGING);
        }

        @Override
        public void onViewPositionChanged(@NonNull View child, int left, int top, int dx, int dy) {
            int collapsed = collapsedTop(child);
            // With expandedTop 0, collapsed -300 and a height of 400: top -150 gives 150 / 300 =
            // 0.5, and top -400 gives -100 / 100 = -1. Math.max(1, …) avoids dividing by zero when
            // the peek is 0 or at least the height.
            float offset = top > collapsed
                    ? (float) (top - collapsed) / Math.max(1, expandedTop - collapsed)
                    : (float) (top - collapsed) / Math.max(1, collapsed + child.getHeight());
            for (SheetCallback callback : new ArrayList<>(callbacks)) callback.onSlide(child, offset);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewReleased(@NonNull View child, float xvel, float yvel) {
            int top = child.getTop();
            int collapsed = collapsedTop(child);
            int target;
            // yvel is positive downwards; a downward fling from at or below the collapsed top
            // expands, and one from above it collapses.
            if (yvel > minFlingVelocity) {
                target = top >= collapsed ? STATE_EXPANDED : STATE_COLLAPSED;
            } else if (yvel < -minFlingVelocity) {
                // An upward fling hides only from above the collapsed top; from between collapsed
                // and expanded it stops at collapsed.
                target = top < collapsed ? STATE_HIDDEN : STATE_COLLAPSED;
            } else {
                // Without a fling the nearest top wins, and a tie keeps the earlier of expanded,
                // collapsed, hidden. With tops 0, -300 and -400, top -360 lies 360, 60 and 40
                // away, so the sheet hides.
                target = STATE_EXPANDED;
                for (int candidate : new int[]{STATE_COLLAPSED, STATE_HIDDEN})
                    if (Math.abs(top - topOf(candidate, child)) < Math.abs(top - topOf(target, child)))
                        target = candidate;
            }
            settle((V) child, target);
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Keeps the sheet between fully hidden and expanded; it is never dragged below its
            // laid-out place.
            return Math.max(-child.getHeight(), Math.min(expandedTop, top));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            // A positive range lets the helper take vertical moves past the touch slop as drags.
            return child.getHeight();
        }
    };
}
