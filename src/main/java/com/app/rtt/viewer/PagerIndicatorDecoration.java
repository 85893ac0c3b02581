/*
 * Draws a row of line indicators along the bottom of a horizontally paged RecyclerView, one per
 * adapter item. A highlight segment slides along the row as the first visible page scrolls.
 * Segment length is recomputed on every draw from the first visible child's width, so the row
 * spans one page width minus the gaps. The layout manager must be a LinearLayoutManager.
 */
package com.app.rtt.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    private final float indicatorStrokeWidth;
    private final float indicatorItemPadding;

    private final Paint inactivePaint = new Paint();
    private final Paint activePaint = new Paint();
    /**
     * Starts at 10 dp, but onDrawOver overwrites it from the page width before each paint.
     */
    private float indicatorItemLength;

    public PagerIndicatorDecoration(Context context) {

        float density = context.getResources().getDisplayMetrics().density;

        //noinspection SuspiciousNameCombination
        indicatorStrokeWidth = 2 * density;
        indicatorItemLength = 10 * density;
        indicatorItemPadding = 4 * density;


        inactivePaint.setStrokeCap(Paint.Cap.ROUND);
        inactivePaint.setStrokeWidth(indicatorStrokeWidth);
        inactivePaint.setStyle(Paint.Style.STROKE);
        inactivePaint.setColor(0x80BDBDBD);

        activePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setStrokeWidth(indicatorStrokeWidth);
        activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setColor(ContextCompat.getColor(context, R.color.colorPrimaryGreen));

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves no space below items, so the indicators are drawn over the content.
        outRect.bottom = 0;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getAdapter() != null) {
            int itemCount = parent.getAdapter().getItemCount();

            // With one item or none, no indicator is drawn.
            if (itemCount > 1) {
                float totalLength = indicatorItemPadding * (itemCount - 1);
                LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
                int activePosition = layoutManager.findFirstVisibleItemPosition();
                View childView = layoutManager.findViewByPosition(activePosition);

                // When no view is found for the first visible position, nothing is drawn this
                // frame.
                if (childView != null) {
                    int onScreen = childView.getLeft();
                    int indicatorItemLengthHelp = childView.getWidth();
                    // Splits the page width minus the gaps evenly; e.g. a 1000 px page with 5
                    // items and 8 px gaps gives (1000 - 32) / 5 = 193.6 px per segment.
                    indicatorItemLength = (indicatorItemLengthHelp - totalLength) / (float) itemCount;

                    float indicatorStartX = parent.getPaddingLeft();

                    // draw from the bottom
                    float indicatorPosY = parent.getHeight() - parent.getPaddingBottom() - indicatorStrokeWidth / 2F;

                    drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);

                    // find active page (which should be highlighted)
                    float progress = -onScreen / (float) indicatorItemLengthHelp;

                    // draw the active indicator
                    drawActiveIndicator(c, indicatorStartX, indicatorPosY, activePosition, progress);
                }
            }
        }
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
        // draw all
        float itemState = indicatorStartX;
        for (int i = 0; i < itemCount; i++) {
            c.drawLine(itemState, indicatorPosY, itemState + indicatorItemLength, indicatorPosY, inactivePaint);
            itemState += indicatorItemLength + indicatorItemPadding;
        }

    }

    private void drawActiveIndicator(Canvas c, float indicatorStartX, float indicatorPosY, int activePosition, float progress) {
        float activeShift = indicatorItemLength + indicatorItemPadding;

        // The start moves one segment plus one gap per page, plus the scroll fraction; with the
        // numbers above, page 2 at progress 0.25 starts 201.6 × 2.25 = 453.6 px after the left
        // padding.
        float highlightStart = indicatorStartX + activeShift * activePosition + activeShift * progress;
        c.drawLine(highlightStart, indicatorPosY, highlightStart + indicatorItemLength, indicatorPosY, activePaint);
    }

}
