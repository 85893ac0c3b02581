/*
 * Switches the map screen's views between a portrait arrangement and a landscape arrangement
 * inside one ConstraintLayout root. The constructor reads every view's current ConstraintLayout
 * params at once, so it must run after the activity's views exist, and it keeps copies of them as
 * "home" params along with the root padding and the original parent of three header controls.
 * apply() detects a change of orientation and either moves those controls into the landscape
 * actions row and constrains the map, top panel, zoom group and track panel to end at the side
 * navigation, or rebuilds everything from the home copies. Safe insets, the top offset and the
 * camera bounds are stored state that apply() reuses on every call, and in landscape
 * updateHeader() sizes the toolbar while updatePhoneCameraInset() pushes the find-me button clear
 * of any camera bound it overlaps.
 */
package com.app.rtt.maps.controls;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;

import com.app.rtt.viewer.R;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

public final class MapScreenLayout {
    /**
     * Size in dp of each landscape header button; updateHeader() also uses it to estimate the
     * actions row width before that row is laid out.
     */
    private static final int HEADER_BUTTON_SIZE_DP = 48;

    private final Activity activity;
    private final ConstraintLayout root;
    private final MaterialToolbar toolbar;
    private final View map, topPanel, zoomGroup, zoom, info, progress, trackPanel, bottomNavigation, sideNavigation, phone;
    private final LinearLayout actions;
    /**
     * Home params are copies taken at construction, so later edits to a view's live params never
     * change the base that portrait restores from and landscape derives from.
     */
    private final ConstraintLayout.LayoutParams phoneHome;
    private final ConstraintLayout.LayoutParams mapHome, topPanelHome, zoomGroupHome, zoomHome, toolbarHome, infoHome, progressHome, trackPanelHome;
    private final List<ControlHome> controls = new ArrayList<>();
    /**
     * Elevation taken at construction, restored when returning to portrait after landscape raised
     * it to 10dp.
     */
    private final float topPanelElevation;
    /**
     * Root padding at construction; landscape adds insets to these values, so repeated apply()
     * calls never accumulate padding.
     */
    private final int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private Insets safeInsets = Insets.NONE;
    private final List<Rect> cameraBounds = new ArrayList<>();
    private int topOffset;
    /**
     * -1 makes the next apply() redo the root padding even if the width has not changed.
     */
    private int appliedWidth = -1;
    /**
     * Null until the first apply(), so that first call always counts as a change of mode.
     */
    private Boolean appliedLandscape;

    public MapScreenLayout(Activity activity) {
        this.activity = activity;
        root = activity.findViewById(R.id.constraint_root);
        toolbar = activity.findViewById(com.lorvito.updater.R.id.toolbar);
        map = activity.findViewById(R.id.viewer_mapview);
        topPanel = activity.findViewById(R.id.top_panel_root);
        zoomGroup = activity.findViewById(R.id.zoom_layout);
        zoom = activity.findViewById(R.id.zoomcontrols);
        info = activity.findViewById(R.id.info_track_button_container);
        progress = activity.findViewById(R.id.toolbar_progress);
        trackPanel = activity.findViewById(R.id.track_card_root);
        actions = activity.findViewById(R.id.landscape_map_actions);
        bottomNavigation = activity.findViewById(R.id.bottom_navigation);
        sideNavigation = activity.findViewById(R.id.landscape_map_navigation);
        phone = activity.findViewById(R.id.btn_find_me);
        phoneHome =  copy(phone);
        // The button's top and height are only known after layout, so the camera overlap is
        // checked again after each layout of the button.
        phone.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updatePhoneCameraInset());

        mapHome = copy(map);

        topPanelHome = copy(topPanel);
        topPanelElevation = topPanel.getElevation();
        zoomGroupHome = copy(zoomGroup);
        zoomHome = copy(zoom);
        toolbarHome = copy(toolbar);
        infoHome = copy(info);
        progressHome = copy(progress);
        trackPanelHome = copy(trackPanel);

        paddingLeft = root.getPaddingLeft();
        paddingTop = root.getPaddingTop();
        paddingRight = root.getPaddingRight();
        paddingBottom = root.getPaddingBottom();

        // These controls are wrapped before anything moves them, so each ControlHome records its
        // portrait parent and position.
        for (int id : new int[]{R.id.layer_button, R.id.btn_rotate_map, R.id.btn_go_to_device}) {
            controls.add(new ControlHome(activity.findViewById(id)));
        }
    }

    public boolean isLandscape() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setSafeInsets(@NonNull Insets insets) {
        // An identical inset dispatch returns early without touching the layout.
        if (safeInsets.equals(insets)) return;
        safeInsets = insets;
        appliedWidth = -1;
        apply();
    }

    public void setCameraBounds(@NonNull List<Rect> bounds) {
        cameraBounds.clear();
        // Each bound is copied into a new Rect, so the caller can later change its own rects
        // without affecting the stored ones.
        for (Rect bound : bounds) cameraBounds.add(new Rect(bound));
        updatePhoneCameraInset();
    }

    /**
     * Works only in landscape once the button has a height. The button rect is built in window
     * coordinates from its home margin rather than its current one, so moving the button never
     * changes the overlap test. Example: root at window x 0, left padding 40, home margin 16, and
     * an overlapping bound with right edge 120 at density 2 give max(16, 120 - 0 - 40 + 16) = 96.
     * When nothing overlaps, the margin falls back to the home value.
     */
    private void updatePhoneCameraInset() {
        if (!isLandscape() || phone.getHeight() <= 0) return;
        int margin = phoneHome.getMarginStart();
        int[] root = new int[2];
        this.root.getLocationInWindow(root);
        int left = root[0] + this.root.getPaddingLeft() + margin;
        int top = root[1] + phone.getTop();
        Rect phoneBounds = new Rect(left, top, left + phone.getWidth(), top + phone.getHeight());
        for (Rect bounds : cameraBounds) {
            if (Rect.intersects(phoneBounds, bounds)) margin = Math.max(margin, bounds.right - root[0] - this.root.getPaddingLeft() + dp(8));
        }
        ConstraintLayout.LayoutParams layout = (ConstraintLayout.LayoutParams) phone.getLayoutParams();
        // Setting params that are already equal would only request another layout.
        if (layout.getMarginStart() == margin) return;
        layout.setMarginStart(margin);
        phone.setLayoutParams(layout);
    }

    /**
     * The offset is stored even in portrait, so apply() can use it after a later switch to
     * landscape.
     */
    public void setTopOffset(int offset) {
        topOffset = offset;
        if (!isLandscape()) return;

        // The map is shifted through its top margin, so any running animation and leftover
        // translation are cleared first to keep the shift from being applied twice.
        map.animate().cancel();
        map.setTranslationY(0f);
        ConstraintLayout.LayoutParams mapLayout = (ConstraintLayout.LayoutParams) map.getLayoutParams();
        if (mapLayout.topMargin != mapHome.topMargin + offset) {
            mapLayout.topMargin = mapHome.topMargin + offset;
            map.setLayoutParams(mapLayout);
        }
        for (ControlHome control : controls) {
            control.view.animate().cancel();
            control.view.setTranslationY(0f);
        }
    }

    public void apply() {
        boolean landscape = isLandscape();
        // Using != on the two Boolean values compares the unboxed values, because landscape is a
        // primitive.
        boolean modeChanged = appliedLandscape == null || appliedLandscape != landscape;
        if (modeChanged) {
            bottomNavigation.animate().cancel();
            bottomNavigation.setTranslationY(0f);
            if (landscape) {
                actions.setVisibility(View.VISIBLE);
                // The first control added to the row gets no start margin and each later one gets
                // 8dp, giving the gaps that updateHeader() assumes in its estimate.
                for (ControlHome control : controls) control.moveTo(actions, dp(8), dp(HEADER_BUTTON_SIZE_DP));
                bottomNavigation.setVisibility(View.GONE);
                sideNavigation.setVisibility(View.VISIBLE);

                setMapEnd(map, mapHome);
                setMapEnd(topPanel, topPanelHome);
                topPanel.setElevation(dp(10));

                // The zoom group is stretched from its home start to the side navigation, given a
                // height of 105dp and pinned to the bottom of the parent.
                ConstraintLayout.LayoutParams zoomLayout = new ConstraintLayout.LayoutParams(zoomGroupHome);
                zoomLayout.width = 0;
                zoomLayout.height = dp(105);
                zoomLayout.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                zoomLayout.endToStart = R.id.landscape_map_navigation;
                zoomLayout.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                zoomLayout.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                zoomGroup.setLayoutParams(zoomLayout);

                ConstraintLayout.LayoutParams controlsLayout = new ConstraintLayout.LayoutParams(zoomHome);
                controlsLayout.startToStart = ConstraintLayout.LayoutParams.UNSET;
                controlsLayout.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                controlsLayout.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                controlsLayout.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                controlsLayout.bottomMargin = 0;
                zoom.setLayoutParams(controlsLayout);

                // The track panel stretches from the parent start to the actions row, leaving an
                // 8dp gap.
                ConstraintLayout.LayoutParams track = new ConstraintLayout.LayoutParams(trackPanelHome);
                track.width = 0;
                track.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                track.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                track.endToStart = R.id.landscape_map_actions;
                track.setMarginEnd(dp(8));
                trackPanel.setLayoutParams(track);
            } else {
                // Each control goes back to the parent and index it had at construction, and its
                // original size limits and elevation are restored.
                for (ControlHome control : controls) control.restore();
                actions.setVisibility(View.GONE);
                sideNavigation.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.VISIBLE);
                // Fresh copies are passed, so the home params themselves are never handed to a
                // view and never changed.
                map.setLayoutParams(new ConstraintLayout.LayoutParams(mapHome));
                topPanel.setLayoutParams(new ConstraintLayout.LayoutParams(topPanelHome));
                topPanel.setElevation(topPanelElevation);
                zoomGroup.setLayoutParams(new ConstraintLayout.LayoutParams(zoomGroupHome));
                zoom.setLayoutParams(new ConstraintLayout.LayoutParams(zoomHome));
                toolbar.setLayoutParams(new ConstraintLayout.LayoutParams(toolbarHome));
                info.setLayoutParams(new ConstraintLayout.LayoutParams(infoHome));
                progress.setLayoutParams(new ConstraintLayout.LayoutParams(progressHome));
                trackPanel.setLayoutParams(new ConstraintLayout.LayoutParams(trackPanelHome));
                phone.setLayoutParams(new ConstraintLayout.LayoutParams(phoneHome));
            }
            appliedLandscape = landscape;
        }

        // Padding is only rewritten on a mode change or a width change. Landscape adds the left,
        // right and bottom insets, never the top inset, and portrait uses the plain padding.
        int width = root.getWidth();
        if (modeChanged || appliedWidth != width) {
            root.setPadding(paddingLeft + (landscape ? safeInsets.left : 0),
                    paddingTop,
                    paddingRight + (landscape ? safeInsets.right : 0),
                    paddingBottom + (landscape ? safeInsets.bottom : 0));
            appliedWidth = root.getWidth();
            // The header is sized after the padding is set, because updateHeader() subtracts the
            // root padding from the width.
            updateHeader();
        }
        // When landscape is entered, setMapEnd() replaces the map params with ones based on the
        // home params, which drops the offset margin. These calls put back the offset and the
        // button margin, and their equality checks keep repeat calls cheap.
        if (landscape) {
            setTopOffset(topOffset);
            updatePhoneCameraInset();
        }
    }

    /**
     * Toolbar width = content width − actions width − actions end margin − 8dp − info home width −
     * progress space, never below 0. Example at density 2: content 2000, estimated actions width
     * 3·96 + 2·16 = 320, end margin 16, info 96, visible progress 48 + 8 → 2000 − 320 − 16 − 16 −
     * 96 − 56 = 1496.
     */
    public void updateHeader() {
        if (!isLandscape() || root.getWidth() == 0) return;

        int actionWidth = controls.size() * dp(HEADER_BUTTON_SIZE_DP) + (controls.size() - 1) * dp(8);
        // Once the actions row has been laid out, its measured width replaces the estimate.
        if (actions.getWidth() > 0) actionWidth = actions.getWidth();
        int width = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        View mapPanel = (View) toolbar.getParent();
        // The toolbar's parent panel can be narrower than the root, so the smaller of the two
        // widths is used.
        if (mapPanel.getWidth() > 0) width = Math.min(width, mapPanel.getWidth());

        // The actions row's end margin is stored here under the name start.
        int start = ((ConstraintLayout.LayoutParams) actions.getLayoutParams()).getMarginEnd();
        int progressWidth = progress.getVisibility() == View.VISIBLE ? progressHome.width + dp(4) : 0;
        int toolbarWidth = Math.max(0, width - actionWidth - start - dp(8) - infoHome.width - progressWidth);

        ConstraintLayout.LayoutParams toolbarLayout = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
        // New params are only set when the width or the 56dp height differ, which avoids a layout
        // request on every call.
        if (toolbarLayout.width != toolbarWidth || toolbarLayout.height != dp(56)) {
            ConstraintLayout.LayoutParams layout = new ConstraintLayout.LayoutParams(toolbarHome);
            layout.width = toolbarWidth;
            layout.height = dp(56);
            // With no end constraint, the toolbar keeps the fixed computed width from its home
            // start.
            layout.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            toolbar.setLayoutParams(layout);
        }

        ConstraintLayout.LayoutParams infoLayout = (ConstraintLayout.LayoutParams) info.getLayoutParams();
        // The info container follows the toolbar, and its start margin equals the progress space,
        // so the progress view, which is anchored to the info start with 4dp, fits in that gap.
        if (infoLayout.startToEnd != com.lorvito.updater.R.id.toolbar || infoLayout.endToEnd != ConstraintLayout.LayoutParams.UNSET
                || infoLayout.getMarginStart() != progressWidth || infoLayout.getMarginEnd() != 0) {
            ConstraintLayout.LayoutParams layout = new ConstraintLayout.LayoutParams(infoHome);
            layout.startToEnd = com.lorvito.updater.R.id.toolbar;
            layout.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            layout.setMarginStart(progressWidth);
            layout.setMarginEnd(0);
            info.setLayoutParams(layout);
        }

        ConstraintLayout.LayoutParams progressLayout = (ConstraintLayout.LayoutParams) progress.getLayoutParams();
        if (progressLayout.endToStart != R.id.info_track_button_container
                || progressLayout.endToEnd != ConstraintLayout.LayoutParams.UNSET
                || progressLayout.getMarginEnd() != dp(4)) {
            ConstraintLayout.LayoutParams layout = new ConstraintLayout.LayoutParams(progressHome);
            layout.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            layout.endToStart = R.id.info_track_button_container;
            layout.setMarginEnd(dp(4));
            progress.setLayoutParams(layout);
        }
    }

    /**
     * Does nothing in portrait. In landscape the bottom navigation stays hidden and only the side
     * navigation is toggled.
     */
    public void showNavigation(boolean visible) {
        if (!isLandscape()) return;
        bottomNavigation.setVisibility(View.GONE);
        sideNavigation.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A width of 0 with start and end constraints fills the space between the parent start and the
     * side navigation. The map is also pinned to the parent bottom. The top panel wraps its
     * content, and a vertical bias of 0 keeps it at the top while it is constrained top to bottom.
     */
    private void setMapEnd(@NonNull View view, @NonNull ConstraintLayout.LayoutParams base) {
        ConstraintLayout.LayoutParams layout = new ConstraintLayout.LayoutParams(base);
        layout.width = 0;
        layout.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layout.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        layout.endToStart = R.id.landscape_map_navigation;
        if (view == map) {
            layout.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layout.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        } else if (view == topPanel) {
            layout.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            layout.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
            layout.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            layout.verticalBias = 0f;
        }
        view.setLayoutParams(layout);
    }

    /**
     * The dp value is multiplied by the display density and rounded, so 8dp at density 2.75 gives
     * 22px.
     */
    private int dp(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * The cast throws if the view's params are not ConstraintLayout params, so only direct
     * children of a ConstraintLayout can be passed.
     */
    private static ConstraintLayout.LayoutParams copy(@NonNull View view) {
        return new ConstraintLayout.LayoutParams((ConstraintLayout.LayoutParams) view.getLayoutParams());
    }

    /**
     * Stores one control's portrait parent, child index, params object, minimum size and
     * elevation, so the control can be moved into the landscape row and put back.
     */
    private static final class ControlHome {
        final View view;
        final ViewGroup parent;
        final ViewGroup.LayoutParams params;
        final int index, minimumWidth, minimumHeight;
        final float elevation;

        ControlHome(@NonNull View view) {
            this.view = view;
            parent = (ViewGroup) view.getParent();
            index = parent.indexOfChild(view);
            params = view.getLayoutParams();
            minimumWidth = view.getMinimumWidth();
            minimumHeight = view.getMinimumHeight();
            elevation = view.getElevation();
        }

        /**
         * The control is taken from whatever parent it has now and added as a square of the given
         * size with no elevation, so header buttons are uniform and flat.
         */
        void moveTo(@NonNull LinearLayout container, int margin, int size) {
            ((ViewGroup) view.getParent()).removeView(view);
            view.setMinimumWidth(size);
            view.setMinimumHeight(size);
            view.setElevation(0f);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(size, size);
            layout.setMarginStart(container.getChildCount() == 0 ? 0 : margin);
            container.addView(view, layout);
        }

        void restore() {
            ((ViewGroup) view.getParent()).removeView(view);
            view.setMinimumWidth(minimumWidth);
            view.setMinimumHeight(minimumHeight);
            view.setElevation(elevation);
            // The index is clamped to the parent's current child count, so reinsertion still works
            // if the parent now has fewer children.
            parent.addView(view, Math.min(index, parent.getChildCount()), params);
        }
    }
}
