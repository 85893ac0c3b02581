/*
 * Lays out a 300-pixel-tall sheet in a CoordinatorLayout with TopSheetBehavior, then drives it
 * through the collapsed, expanded and hidden states. After each change the main looper runs so the
 * sheet can settle. A registered callback records every reported state, and the sheet's edges
 * confirm where it settled: it hangs from the top, so collapsed shows a 100-pixel strip and hidden
 * puts it wholly above the parent. The state constants must equal BottomSheetBehavior's.
 */
package com.lib.topsheetbehavior;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TopSheetBehaviorTest {

    @Test
    public void sheetSettlesAtEachStateAndReportsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        FrameLayout sheet = new FrameLayout(activity);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, 300);
        params.setBehavior(new TopSheetBehavior<FrameLayout>());
        parent.addView(sheet, params);
        activity.setContentView(parent);
        // from finds the behavior that was set in the sheet's layout params before it was added.
        TopSheetBehavior<FrameLayout> behavior = TopSheetBehavior.from(sheet);
        List<Integer> states = new ArrayList<>();
        behavior.addTopSheetCallback(new TopSheetBehavior.SheetCallback() {
            @Override
            public void onStateChanged(@NonNull View topSheet, int newState) { states.add(newState); }

            @Override
            public void onSlide(@NonNull View topSheet, float slideOffset) { }
        });
        behavior.setPeekHeight(100, false);
        settle();
        assertEquals(TopSheetBehavior.STATE_COLLAPSED, behavior.getState());
        assertEquals(100, sheet.getBottom());

        behavior.setState(TopSheetBehavior.STATE_EXPANDED);
        settle();
        // Expanded, the 300-pixel sheet's top edge sits at the parent's top.
        assertEquals(0, sheet.getTop());
        behavior.setState(TopSheetBehavior.STATE_HIDDEN);
        settle();
        // Hidden, the sheet's bottom edge is at 0, so none of it is inside the parent.
        assertEquals(0, sheet.getBottom());
        // The callback saw settling (2), expanded (3), settling again and hidden (5). The first
        // collapse after setPeekHeight reported nothing.
        assertEquals(List.of(2, 3, 2, 5), states);
        // Callers compare the states with BottomSheetBehavior's and with 3 and 5.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, TopSheetBehavior.STATE_EXPANDED);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, TopSheetBehavior.STATE_COLLAPSED);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, TopSheetBehavior.STATE_HIDDEN);
        assertEquals(BottomSheetBehavior.STATE_SETTLING, TopSheetBehavior.STATE_SETTLING);
    }

    /**
     * Two seconds of main-looper time lets the settle animation finish before the edges are read.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
