/*
 * Drives a panel of three shortcut buttons that slides out from behind the active navigation view:
 * the bottom bar in portrait or the side rail in landscape. A tap on the handle, a swipe passed
 * through onTouch, or an accessibility action all reach setExpanded. setExpanded animates a
 * progress value between 0 and 1, and render turns that value into translations of the navigation,
 * row and handle plus a clip on the root. updateLayout runs on layout changes of either navigation
 * view and rebuilds layout params only when orientation, size, bottom padding or font scale
 * differ. The listener gets true when expansion starts and false once a collapse completes.
 */
package com.app.rtt.maps.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.app.rtt.viewer.R;

/**
 * Slide-out panel of secondary map actions next to the navigation bar.
 */
public final class MapQuickActions {

	/** Receives expansion changes of the panel. */
	public interface Listener {
		/** Runs when the panel starts expanding or has finished collapsing. */
		void onExpandedChanged(boolean expanded);
	}

	private final Activity activity;
	private final Listener listener;
	private final View bottom;
	private final View side;
	private final View root;
	private final View content;
	private final LinearLayout row;
	private final View handle;
	private final View grip;
	/**
	 * Scratch rectangle reused by contains, so hit tests during touch handling allocate nothing.
	 */
	private final Rect bounds = new Rect();
	private final int touchSlop;

	private ValueAnimator animation;
	private boolean expanded;
	private boolean navigationVisible = true;
	private boolean interactionAvailable = true;
	private boolean landscape;
	/**
	 * Null until the first updateLayout, so that first call always rebuilds instead of matching a
	 * stale cache.
	 */
	private Boolean appliedLandscape;
	private int distance;
	/**
	 * The -1 sentinels never equal a measured size or font scale, which forces a rebuild on first
	 * use.
	 */
	private int appliedHeight = -1;
	private int appliedWidth = -1;
	private int appliedBottomPadding = -1;
	private float appliedFontScale = -1f;
	/**
	 * 0 means collapsed and 1 means fully expanded; it is kept between animations so a reversal
	 * starts from the current position.
	 */
	private float progress;
	private float downX;
	private float downY;
	/**
	 * candidate marks a gesture that began on the navigation, the handle or the open panel;
	 * consuming marks one taken over until UP or CANCEL.
	 */
	private boolean candidate;
	private boolean consuming;
	private View navigation;

	/** Creates the panel and binds each shortcut to its injected action. */
	public MapQuickActions(Activity activity, Listener listener,
	                       Runnable settings, Runnable objects, Runnable account) {
		this.activity = activity;
		this.listener = listener;
		bottom = activity.findViewById(R.id.bottom_navigation);
		side = activity.findViewById(R.id.landscape_map_navigation);
		root = activity.findViewById(R.id.map_quick_actions_root);
		content = activity.findViewById(R.id.map_quick_actions_content);
		row = activity.findViewById(R.id.map_quick_actions_row);
		handle = activity.findViewById(R.id.map_quick_actions_handle);
		grip = activity.findViewById(R.id.map_quick_actions_grip);
		// Never below 12 dp, so a small system slop does not turn slightly moving taps into
		// swipes.
		touchSlop = Math.max(ViewConfiguration.get(activity).getScaledTouchSlop(), dp(12));

		bind(R.id.map_quick_settings, settings);
		bind(R.id.map_quick_objects, objects);
		bind(R.id.map_quick_account, account);
		handle.setOnClickListener(view -> setExpanded(!expanded, true));
		bottom.addOnLayoutChangeListener((
				view,
				left,
				top,
				right,
				bottom,
				oldLeft,
				oldTop,
				oldRight,
				oldBottom
		) -> updateLayout());
		side.addOnLayoutChangeListener((
				view,
				left,
				top,
				right,
				bottom,
				oldLeft,
				oldTop,
				oldRight,
				oldBottom
		) -> updateLayout());
		updateLayout();
	}

	/** Collapses the panel before running the selected secondary action. */
	private void bind(int id, Runnable action) {
		// Clicks are ignored unless expanded. The instant collapse runs first, so the listener
		// hears false before the action runs.
		activity.findViewById(id).setOnClickListener(view -> {
			if (!expanded) {
				return;
			}
			setExpanded(false, false);
			action.run();
		});
	}

	/** Indicates whether the auxiliary actions are currently visible. */
	public boolean isExpanded() {
		return expanded;
	}

	/** Collapses the panel with animation. */
	public boolean close() {
		return close(true);
	}

	/** Collapses the panel using an explicit animation policy. */
	public boolean close(boolean animated) {
		// A panel that is still animating closed (expanded false, progress above 0) counts as open
		// here. The return value tells the caller whether anything was closed.
		if (!expanded && progress == 0f) {
			return false;
		}
		setExpanded(false, animated);
		return true;
	}

	/** Removes the handle and panel while the main navigation is hidden. */
	public void setNavigationVisible(boolean visible) {
		navigationVisible = visible;
		if (!visible) {
			reset();
		}
		updateHandle();
	}

	/** Enables or disables the panel and its gestures. */
	public void setInteractionAvailable(boolean available) {
		if (interactionAvailable == available) {
			return;
		}
		interactionAvailable = available;
		if (!available) {
			reset();
		}
		updateHandle();
	}

	/** Removes transient transform and animation state. */
	public void reset() {
		stopAnimation();
		// changed decides whether to clear the navigation translation and notify, so a reset on an
		// already collapsed panel stays silent.
		boolean changed = expanded || progress != 0f;
		expanded = false;
		progress = 0f;
		consuming = false;
		candidate = false;
		if (changed && navigation != null) {
			navigation.setTranslationX(0f);
			navigation.setTranslationY(0f);
		}
		root.setVisibility(View.GONE);
		updateHandle();
		if (changed) {
			listener.onExpandedChanged(false);
		}
	}

	/**
	 * Tracks the swipe without preventing normal taps. A started drag owns the
	 * complete gesture so the map cannot receive a paired release.
	 */
	public boolean onTouch(MotionEvent event) {
		if (!interactionAvailable) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				consuming = false;
				// A gesture can start only on the navigation or the handle, or on the panel itself
				// while it is open.
				candidate = navigationVisible
						&& navigation != null
						&& (contains(navigation, event)
						|| contains(handle, event)
						|| expanded
						&& contains(root, event));
				downX = event.getRawX();
				downY = event.getRawY();
				// A press anywhere else while the panel is open collapses it and returns true for
				// the rest of that gesture.
				if (expanded && !candidate) {
					setExpanded(false, true);
					consuming = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!candidate || consuming || event.getPointerCount() != 1) {
					break;
				}
				// The slide axis is horizontal in landscape and vertical in portrait. A negative
				// delta opens the panel and a positive one closes it. For example, with a slop of
				// 24 px, a 30 px upward move with 10 px of sideways drift opens the portrait
				// panel.
				float collapse = landscape
						? event.getRawX() - downX
						: event.getRawY() - downY;
				float cross = landscape
						? event.getRawY() - downY
						: event.getRawX() - downX;
				if (Math.abs(collapse) > touchSlop
						&& Math.abs(collapse) > Math.abs(cross)) {
					if (collapse < 0 && !expanded) {
						setExpanded(true, true);
					} else if (collapse > 0 && expanded) {
						setExpanded(false, true);
					}
					// Once the slop is crossed the gesture is consumed even when no state changed,
					// such as an upward swipe on a panel that is already open.
					consuming = true;
				}
				break;
			default:
				break;
		}

		// The result is captured before the flags are cleared, so the UP or CANCEL that ends a
		// consumed gesture is also reported as consumed.
		boolean result = consuming;
		if (event.getActionMasked() == MotionEvent.ACTION_UP
				|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			consuming = false;
			candidate = false;
		}
		return result;
	}

	/** Checks whether the touch lies inside the visible part of the view. */
	private boolean contains(View view, MotionEvent event) {
		return view.isShown()
				&& view.getGlobalVisibleRect(bounds)
				&& bounds.contains((int) event.getRawX(), (int) event.getRawY());
	}

	/**
	 * Starts or immediately applies the vertical or horizontal panel state.
	 */
	private void setExpanded(boolean value, boolean animated) {
		// Repeats are skipped, but a request matching the current state still proceeds while an
		// animation runs, which restarts it from the current progress.
		if (expanded == value && animation == null) {
			return;
		}
		// Only expansion is checked here: it is refused while the panel is disabled or the
		// navigation is hidden or not yet chosen.
		if (value && (!interactionAvailable || !navigationVisible
				|| navigation == null || !navigation.isShown())) {
			return;
		}
		stopAnimation();
		expanded = value;
		// Cancels any property animation on the navigation so it does not compete with render for
		// the translation.
		navigation.animate().cancel();
		if (value) {
			root.setVisibility(View.VISIBLE);
			// The listener hears expansion when it starts, and collapse in finishTransition or reset.
			listener.onExpandedChanged(true);
		}
		updateHandle();
		float target = value ? 1f : 0f;
		if (!animated) {
			render(target);
			finishTransition();
			return;
		}

		// Starting from the current progress means a reversal halfway through covers less distance
		// in the same 200 ms.
		animation = ValueAnimator.ofFloat(progress, target);
		animation.setDuration(200L);
		animation.addUpdateListener(value1 -> render((Float) value1.getAnimatedValue()));
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator completedAnimation) {
				// stopAnimation removes this listener before it cancels, so only an animation that
				// runs to completion reaches finishTransition.
				animation = null;
				finishTransition();
			}
		});
		animation.start();
	}

	/** Applies the terminal state and releases its visibility after closing. */
	private void finishTransition() {
		if (!expanded) {
			root.setVisibility(View.GONE);
			listener.onExpandedChanged(false);
		}
	}

	/** Removes pending transition callbacks before replacing the animation. */
	private void stopAnimation() {
		if (animation == null) {
			return;
		}
		animation.removeAllListeners();
		animation.cancel();
		animation = null;
	}

	/** Moves the navigation and reveals the action row for the given progress. */
	private void render(float value) {
		progress = value;
		// The row offset shrinks as the navigation moves away. With distance 200 and value 0.25,
		// the navigation moves 50 px out, the row sits 150 px in, and the clip hides the first 150
		// px of the root, so the row appears to emerge from behind the navigation.
		int protectedDistance = Math.round(distance * (1f - value));
		if (landscape) {
			navigation.setTranslationX(-distance * value);
			row.setTranslationX(protectedDistance);
			row.setTranslationY(0f);
			// Math.max keeps the clip rectangle from inverting while the root is still unmeasured
			// at width 0.
			root.setClipBounds(new Rect(protectedDistance, 0,
					Math.max(protectedDistance, root.getWidth()), root.getHeight()));
		} else {
			navigation.setTranslationY(-distance * value);
			row.setTranslationY(protectedDistance);
			row.setTranslationX(0f);
			root.setClipBounds(new Rect(0, protectedDistance, root.getWidth(),
					Math.max(protectedDistance, root.getHeight())));
		}
		updateHandle();
	}

	/**
	 * Rebuilds the panel only when the target navigation box or text scale
	 * actually changed.
	 */
	public void updateLayout() {
		int orientation = activity.getResources().getConfiguration().orientation;
		boolean nextLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		View target = nextLandscape ? side : bottom;
		int targetWidth = target.getWidth();
		int targetHeight = target.getHeight();
		int targetBottomPadding = nextLandscape ? 0 : bottom.getPaddingBottom();
		float fontScale = activity.getResources().getConfiguration().fontScale;
		// With nothing changed, only the handle is refreshed, since visibility or translation may
		// still have moved.
		if (appliedLandscape != null
				&& appliedLandscape == nextLandscape
				&& appliedWidth == targetWidth
				&& appliedHeight == targetHeight
				&& appliedBottomPadding == targetBottomPadding
				&& appliedFontScale == fontScale) {
			updateHandle();
			return;
		}

		// The reset runs before navigation is reassigned, so the translation is cleared on the old
		// navigation view.
		if (appliedLandscape != null && appliedLandscape != nextLandscape) {
			reset();
		}

		landscape = nextLandscape;
		navigation = target;
		appliedLandscape = nextLandscape;
		appliedWidth = targetWidth;
		appliedHeight = targetHeight;
		appliedBottomPadding = targetBottomPadding;
		appliedFontScale = fontScale;
		// In landscape the distance is the rail width, at least 88 dp. In portrait it is the bar
		// height without its bottom padding, with a floor that grows with font scale: at fontScale
		// 1.5 the floor is dp(64 + 16), which is dp(80).
		distance = landscape
				? Math.max(dp(88), targetWidth)
				: Math.max(dp(64 + Math.round(Math.max(0, fontScale - 1f) * 32)),
				targetHeight - bottom.getPaddingBottom());
		int id = landscape ? R.id.landscape_map_navigation : R.id.bottom_navigation;
		ConstraintLayout.LayoutParams rootParams =
				(ConstraintLayout.LayoutParams) root.getLayoutParams();
		rootParams.width = landscape ? distance : 0;
		// In portrait the root is taller than distance by the bar's bottom padding and is padded
		// by the same amount, so the row covers only the bar area above that padding.
		rootParams.height = landscape ? 0 : distance + bottom.getPaddingBottom();
		// A value of -1 clears a constraint. The root is always pinned to the end and bottom of
		// the active navigation, plus its start in portrait or its top in landscape.
		rootParams.startToStart = landscape ? -1 : id;
		rootParams.endToEnd = id;
		rootParams.topToTop = landscape ? id : -1;
		rootParams.bottomToBottom = id;
		root.setLayoutParams(rootParams);
		root.setPadding(0, 0, 0, landscape ? 0 : bottom.getPaddingBottom());
		ViewGroup.LayoutParams contentParams = content.getLayoutParams();
		contentParams.height = landscape ? -1 : distance;
		content.setLayoutParams(contentParams);
		row.setOrientation(landscape
				? LinearLayout.VERTICAL
				: LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams rowParams = row.getLayoutParams();
		rowParams.height = landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : distance;
		row.setLayoutParams(rowParams);
		// Portrait splits the row into equal-weight columns, while landscape stacks full-width
		// items at least 64 dp tall.
		for (int index = 0; index < row.getChildCount(); index++) {
			row.getChildAt(index).setLayoutParams(new LinearLayout.LayoutParams(
					landscape ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
					landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
					landscape ? 0f : 1f));
			row.getChildAt(index).setMinimumHeight(dp(landscape ? 64 : 48));
		}
		// Anchor the handle to the start and top of the active navigation.
		ConstraintLayout.LayoutParams handleParams =
				(ConstraintLayout.LayoutParams) handle.getLayoutParams();
		handleParams.width = dp(landscape ? 12 : 64);
		handleParams.height = dp(landscape ? 64 : 12);
		handleParams.startToStart = id;
		handleParams.endToEnd = landscape ? -1 : id;
		handleParams.topToTop = id;
		handleParams.bottomToBottom = landscape ? id : -1;
		handle.setLayoutParams(handleParams);
		FrameLayout.LayoutParams gripParams = new FrameLayout.LayoutParams(
				dp(landscape ? 3 : 32),
				dp(landscape ? 32 : 3));
		gripParams.gravity = landscape ? Gravity.START | Gravity.CENTER_VERTICAL
				: Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		gripParams.topMargin = landscape ? 0 : dp(2);
		gripParams.leftMargin = landscape ? dp(2) : 0;
		grip.setLayoutParams(gripParams);
		// Expose expand and collapse as accessibility actions on the active navigation.
		ViewCompat.replaceAccessibilityAction(
				target,
				AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_EXPAND,
				activity.getString(R.string.map_quick_expand),
				(view, arguments) -> {
					setExpanded(true, true);
					return true;
				}
		);
		ViewCompat.replaceAccessibilityAction(
				target,
				AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_COLLAPSE,
				activity.getString(R.string.map_quick_collapse),
				(view, arguments) -> close()
		);
		// Re-rendering the current progress realigns the translations and clip with the new
		// distance.
		if (progress != 0f) {
			render(progress);
		} else {
			updateHandle();
		}
	}

	/** Shows the handle and moves it together with the navigation. */
	private void updateHandle() {
		// navigation stays null only until the first updateLayout assigns it.
		if (navigation == null) {
			return;
		}
		handle.setVisibility(interactionAvailable && navigationVisible
				&& navigation.isShown()
				? View.VISIBLE
				: View.GONE);
		// The handle copies the navigation's translation so it stays attached to its edge while
		// sliding.
		handle.setTranslationX(landscape ? navigation.getTranslationX() : 0f);
		handle.setTranslationY(landscape ? 0f : navigation.getTranslationY());
		handle.setContentDescription(activity.getString(expanded
				? R.string.map_quick_collapse
				: R.string.map_quick_expand));
	}

	/**
	 * Converts density-independent pixels to rounded pixels; for example, 12 at density 2.0 gives
	 * 24.
	 */
	private int dp(int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}
}
