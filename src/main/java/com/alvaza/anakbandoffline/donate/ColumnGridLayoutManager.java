/*
 * Extends GridLayoutManager so that the span count is worked out from the RecyclerView whenever it
 * is attached. The count set through setSpanCount is kept in columnCount as the portrait column
 * count. Internal updates go through super.setSpanCount so that they never overwrite that value.
 * In landscape it picks the span count whose column width comes closest to the portrait screen
 * width divided by columnCount. If the view has no width yet, a one-shot global-layout listener
 * repeats the calculation after layout.
 */
package com.alvaza.anakbandoffline.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that, in landscape, adapts its span count so that columns keep
 * about the width they have in portrait.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Removes itself before recomputing, so each registration runs once. It is added only when
     * computeSpanCount meets a view of zero width.
     */
    protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        @SuppressWarnings("FieldCanBeLocal")
        private RecyclerView recyclerView;

        @SuppressWarnings("SameParameterValue")
        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only removal method before Jelly Bean, which is
            // why the branch is needed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // The portrait count stays in columnCount, so a later attach computes from it again.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    protected int columnCount;

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * With no attached view, the requested count is returned unchanged.
     */
    protected final int computeSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return columnCount;

        final int spanCount;
        // A width of zero means the view has not been laid out. The portrait count is used until
        // the listener recomputes.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutSpanUpdater(recyclerView));
            spanCount = columnCount;
        } else {
            final Context context = recyclerView.getContext();
            if (ScreenUtils.isLandscape(context)) {
                // Looks for the span count whose column width is closest to the portrait one,
                // stopping as soon as the difference starts growing again
                int width = recyclerView.getWidth();
                // Example: portrait width 1080 with 2 columns gives 540. At a landscape width of
                // 1920, 2 spans differ by 420, 3 by 100 and 4 by 60. 5 spans differ by 156, which
                // is larger than the last difference, so 4 is returned.
                int singleColumnWidth = ScreenUtils.getPortraitWidth(context) / columnCount;
                // At most nine candidates are tried, from columnCount up to columnCount + 8.
                int maxSpanCount = columnCount + 9;
                int lastWidthDiff = Integer.MAX_VALUE;
                int bestWidthDiff = Integer.MAX_VALUE;
                int bestSpanCount = columnCount;
                for (int spans = columnCount; spans < maxSpanCount; ++spans) {
                    int tryWidth   = width / spans;
                    int widthDiff  = Math.abs(tryWidth - singleColumnWidth);
                    if (widthDiff < bestWidthDiff) {
                        bestSpanCount = spans;
                        bestWidthDiff = widthDiff;
                    } else if (widthDiff > lastWidthDiff)
                        return bestSpanCount;
                    lastWidthDiff = widthDiff;
                }
                spanCount = bestSpanCount;
            } else {
                spanCount = columnCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The view is held weakly so that the layout manager does not keep a detached RecyclerView
        // alive.
        recyclerRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Records the requested count as the portrait base used on every later attach.
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }
}
