/*
 * Sizes a RecyclerView grid of cards in the top sheet. The column count comes from the available
 * width and a card width scaled by the font scale, the items of a short last row share the full
 * span between them, and in landscape the grid height is capped so the sheet fits the screen.
 * Layout listeners on the grid, panel, root, sheet, balance view and app bar, together with full
 * adapter changes, trigger update(), either directly or through scheduleUpdate(), which merges
 * repeated requests into one posted run. Geometry changes are also merged into one posted
 * onGeometryChanged call, and nothing is computed until bind() supplies an adapter and a layout
 * manager.
 */
package com.app.rtt.maps.controls;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.rtt.viewer.R;
import com.app.rtt.viewer.adapters.CardsGridItemAdapter;

public final class TopSheetGrid {
    private final Activity activity;
    private final RecyclerView grid;
    private final View root, panel, sheet, balance, handle, appBar;
    private final Runnable onGeometryChanged;
    /**
     * The grid's height and nested scrolling at construction, used whenever the layout is not
     * landscape.
     */
    private final int originalHeight;
    private final boolean originalNestedScrolling;
    private CardsGridItemAdapter adapter;
    private GridLayoutManager manager;
    /**
     * The two pending flags limit each kind of request to one queued post at a time.
     */
    private boolean updatePending;
    private boolean notificationPending;
    /**
     * The last applied values are used to detect geometry changes; -1 makes the first update count
     * as a change.
     */
    private int lastWidth = -1;
    private int lastCount = -1;
    private int lastColumns = -1;
    /**
     * Only onChanged is overridden, and the library's default observer methods do nothing, so
     * range notifications from the adapter schedule no update.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override public void onChanged() { scheduleUpdate(); }
    };

    public TopSheetGrid(@NonNull Activity activity, @NonNull RecyclerView grid, @NonNull Runnable onGeometryChanged) {
        this.activity = activity;
        this.grid = grid;
        this.onGeometryChanged = onGeometryChanged;
        root = activity.findViewById(R.id.constraint_root);
        panel = activity.findViewById(R.id.top_panel_root);
        sheet = activity.findViewById(R.id.top_panel_sheet);
        balance = activity.findViewById(R.id.account_balance_layout);
        handle = activity.findViewById(com.lorvito.updater.R.id.header);
        appBar = activity.findViewById(R.id.app_bar);
        originalHeight = grid.getLayoutParams().height;
        originalNestedScrolling = grid.isNestedScrollingEnabled();

        // A change in the grid's own size is handled at once, and listeners are told about the new
        // geometry.
        grid.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                update();
                notifyGeometryChanged();
            }
        });
        panel.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // The panel matters when its width or its top changes, because its top limits the
            // height that is available in landscape.
            if (r - l != or - ol || t != ot) update();
        });
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) scheduleUpdate();
        });
        sheet.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != ob - ot) {
                scheduleUpdate();
                notifyGeometryChanged();
            }
        });
        balance.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> scheduleUpdate());
        appBar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != ob - ot) scheduleUpdate();
        });
    }

    public void bind(@NonNull CardsGridItemAdapter adapter, @NonNull GridLayoutManager manager) {
        // The observer is removed from the previous adapter, so rebinding never leaves it
        // registered twice.
        if (this.adapter != null) this.adapter.unregisterAdapterDataObserver(observer);
        this.adapter = adapter;
        this.manager = manager;
        adapter.registerAdapterDataObserver(observer);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                // Counts are read each time a span is asked for, so the lookup follows later
                // changes to the span count and the item count.
                return spanSize(position, adapter.getItemCount(), manager.getSpanCount());
            }
        });
        // One update runs now and another is posted, so a grid that has no width yet is sized
        // after the next layout.
        update();
        scheduleUpdate();
    }

    public void scheduleUpdate() {
        if (updatePending) return;
        updatePending = true;
        grid.post(() -> {
            updatePending = false;
            update();
        });
    }

    private void update() {
        if (adapter == null || manager == null) return;
        // The span count and layout params cannot be changed while the RecyclerView is computing
        // its layout, so the update is posted again instead.
        if (grid.isComputingLayout()) {
            scheduleUpdate();
            return;
        }
        int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        // Before the grid is laid out its width is 0, so the panel's inner width is used. With
        // neither available the update stops.
        if (width <= 0) width = panel.getWidth() - panel.getPaddingLeft() - panel.getPaddingRight();
        if (width <= 0) return;

        float density = activity.getResources().getDisplayMetrics().density;
        Configuration configuration = activity.getResources().getConfiguration();
        float fontScale = Math.max(1f, configuration.fontScale);
        // Card width is (100·fontScale + 6)dp, and the font scale is never taken below 1. Example:
        // density 2 and font scale 1.3 give (130 + 6)·2 = 272px.
        int cardWidth = Math.round((100f * fontScale + 6f) * density);
        int count = adapter.getTotalItemCount();
        int columns = columns(width, cardWidth, count);
        boolean changed = lastWidth != width || lastColumns != columns;
        if (manager.getSpanCount() != columns) manager.setSpanCount(columns);
        adapter.setCollapsedColumns(columns);
        if (lastCount != adapter.getItemCount()) changed = true;
        lastWidth = width;
        lastColumns = columns;
        lastCount = adapter.getItemCount();

        int height = originalHeight;
        boolean nestedScrolling = originalNestedScrolling;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Available height is the root height minus its bottom padding minus the greater of
            // the app bar height and the panel top.
            int availableHeight = root.getHeight() - root.getPaddingBottom() - Math.max(
                    appBar.getHeight(),
                    panel.getTop());
            if (availableHeight > 0) {
                // A row is 46dp until a child has been laid out. After that the first child's
                // measured height plus its vertical margins is used.
                int rowHeight = Math.round(46f * density);
                if (grid.getChildCount() > 0) {
                    View child = grid.getChildAt(0);
                    int childHeight = child.getMeasuredHeight();
                    if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams layout =
                                (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                        childHeight += layout.topMargin + layout.bottomMargin;
                    }
                    if (childHeight > 0) rowHeight = childHeight;
                }
                // Chrome is the vertical space in the sheet outside the grid: the balance view
                // when it is visible, the handle, the sheet's vertical padding and 12dp.
                int chrome = (balance.getVisibility() == View.VISIBLE ? balance.getHeight() : 0)
                        + handle.getHeight()
                        + sheet.getPaddingTop()
                        + sheet.getPaddingBottom()
                        + Math.round(12f * density);
                int rows = (adapter.getItemCount() + columns - 1) / columns;
                // The sheet takes 60% of the available height, but never less than the chrome plus
                // one row and never more than the available height. Example: available 1000,
                // chrome 200, row 100, 3 columns. With 7 items there are 3 rows, so the grid is
                // 300 high with no scrolling. With 15 items there are 5 rows, so the grid is
                // capped at 400 and nested scrolling is turned on.
                int sheetHeight = Math.min(availableHeight,
                        Math.max(chrome + rowHeight,
                                Math.round(availableHeight * 0.60f)));
                int contentHeight = rows * rowHeight;
                int visibleHeight = Math.max(0, sheetHeight - chrome);
                height = Math.min(contentHeight, visibleHeight);
                nestedScrolling = contentHeight > height;
            }
        }
        // The params are reassigned only when the height differs, which avoids an extra layout
        // request each time update() runs.
        if (grid.getLayoutParams().height != height) {
            ViewGroup.LayoutParams params = grid.getLayoutParams();
            params.height = height;
            grid.setLayoutParams(params);
            changed = true;
        }
        if (grid.isNestedScrollingEnabled() != nestedScrolling) grid.setNestedScrollingEnabled(nestedScrolling);
        if (changed) notifyGeometryChanged();
    }

    /**
     * Several changes in one frame produce a single callback, posted on the sheet.
     */
    private void notifyGeometryChanged() {
        if (notificationPending) return;
        notificationPending = true;
        sheet.post(() -> {
            notificationPending = false;
            onGeometryChanged.run();
        });
    }

    /**
     * The result is width ÷ card width, at least 1 and at most the item count. Example: width 1000
     * and card 272 give 3 columns, but with 2 items the result is 2, and with 0 items it is 1.
     */
    static int columns(int width, int cardWidthPx, int itemCount) {
        int maxColumns = Math.max(1, itemCount);
        return Math.max(1, Math.min(maxColumns, width / Math.max(1, cardWidthPx)));
    }

    /**
     * Items in full rows take one span each. The items in a short last row split the whole span
     * count: each gets spanCount ÷ rest, and the first spanCount mod rest of them get one more.
     * Example: 8 items in 3 columns leave 2, so position 6 gets 2 spans and position 7 gets 1.
     */
    static int spanSize(int position, int itemCount, int spanCount) {
        int rest = itemCount % spanCount;
        if (rest == 0 || position < itemCount - rest) return 1;
        int wide = spanCount / rest;
        int first = spanCount % rest;
        return wide + ((position - (itemCount - rest)) < first ? 1 : 0);
    }
}
