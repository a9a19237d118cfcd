/*
 * Grid layout manager that, once attached to a RecyclerView, replaces its starting column count
 * with the count whose column width comes closest to a reference width divided by that starting
 * count. Attaching stores a weak reference to the view, and detaching clears it. computeSpanCount
 * reads that reference and returns the given count unchanged when no view is held or flexible
 * columns are off. If the view has no width yet, the choice is put off until the next global
 * layout.
 */
package com.elralia.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that picks its span count from the RecyclerView's width once it is laid out.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * The starting count, which each computation starts from.
     */
    protected final int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Keeps a copy of every count passed through setSpanCount, including counts set by the
        // layout listener.
        spanCount = count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set before computeSpanCount runs, because that method returns the
        // count unchanged when the reference is empty.
        this.recyclerView = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Only counts from the starting count upward are tried, so the result never falls below it.
     * For example, a reference width of 1200 with a start of 2 gives a target of 600. On an
     * 1800-wide view, 2 columns give 900 (off by 300), 3 give 600 (off by 0), and 4 give 450 (off
     * by 150), so 3 is returned.
     */
    protected final int computeSpanCount(int currentSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return currentSpanCount;
        }

        // A zero width means the view has not been laid out yet, so the count is computed again
        // after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return currentSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayHelper.hasFlexibleColumns(context)) {
            int width = recyclerView.getWidth();
            int targetColumnWidth = DisplayHelper.getReferenceWidth(context) / currentSpanCount;
            int currentDifference;
            int bestDifference = Integer.MAX_VALUE;
            int bestSpanCount = currentSpanCount;
            // Try up to 9 span counts and keep the one whose column width is closest to the target
            for (int spanCount = currentSpanCount, previousDifference = Integer.MAX_VALUE, last = currentSpanCount + 9; spanCount < last; spanCount++, previousDifference = currentDifference) {
                int columnWidth = width / spanCount;
                currentDifference = Math.abs(columnWidth - targetColumnWidth);

                if (currentDifference < bestDifference) {
                    bestDifference = currentDifference;
                    bestSpanCount = spanCount;
                } else if (currentDifference > previousDifference) {
                    return bestSpanCount;
                }
            }

            return bestSpanCount;
        } else {
            return currentSpanCount;
        }
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is removed before it recomputes, so it acts on a single layout pass;
            // the older method name is needed below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }
    }
}
