package com.pelveno.nafs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adapts the number of columns it displays to the width of
 * the grid. On tablets, the column count is chosen so that the column width comes
 * closest to the width implied by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // The column count. This can be changed using setSpanCount at runtime.
    protected int spanCount;

    // The RecyclerView to which this layout manager is attached.
    protected WeakReference<RecyclerView> attachedRecyclerView = new WeakReference<>(null);

    /**
     * The GridLayoutManager constructor applies spanCount through setSpanCount, which records it
     * below.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Overridden so that any runtime changes to the span count are remembered
     * by this layout manager.
     *
     * @param count The number of columns the grid is to display.
     */
    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // Kept as the requested count. computeColumnCount always starts its search from this
        // value.
        spanCount = count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        attachedRecyclerView = new WeakReference<>(recyclerView);
        // Recomputed on each attach, because the width and the device class can differ between
        // windows. Set through GridLayoutManager, so spanCount keeps the requested count.
        super.setSpanCount(computeColumnCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so the view can be collected after detaching, and so computeColumnCount falls
        // back to the requested count.
        attachedRecyclerView = new WeakReference<>(null);
    }

    /**
     * Calculates an appropriate value for the span count based on the width of the
     * view and the requested span count. On tablets, the span count is the one whose
     * column width is closest to the column width implied by the requested span count;
     * otherwise the requested span count is returned.
     *
     * @param spanCount The span count requested for this layout manager.
     * @return An appropriate span count for the attached view.
     */
    protected final int computeColumnCount(int spanCount) {
        RecyclerView recyclerView = attachedRecyclerView.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // If the width is zero, register a layout listener to delay computing a column
        // count until the layout has completed. Keep the current span count for now.
        int width = recyclerView.getWidth();
        // Before the first layout the width is 0, and dividing by it would give no useful column
        // width.
        if (width == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LayoutCompletionListener(recyclerView));
            return spanCount;
        }

        // The maximum number of sequential column counts to try. The search stops
        // early as soon as the fit gets worse.
        final int columnsLimit = 9;

        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            // For tablets, search for a column count that produces a column width
            // closest to the column width implied by the requested span count.
            int idealColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;

            int currColumnCount = spanCount;
            int currColumnDistance = Integer.MAX_VALUE;
            // Only column counts at or above the requested spanCount are tried, at most 9 of them.
            for (int columnOffset = 0; columnOffset < columnsLimit; columnOffset++) {
                int newColumnCount = spanCount + columnOffset;
                int newColumnWidth = width / newColumnCount;
                int newColumnDistance = Math.abs(newColumnWidth - idealColumnWidth);
                // An equal distance neither replaces the best count nor ends the search. Only a
                // strictly worse fit stops it.
                if (newColumnDistance < currColumnDistance) {
                    currColumnDistance = newColumnDistance;
                    currColumnCount = newColumnCount;
                } else if (newColumnDistance > currColumnDistance) {
                    break;
                }
            }
            return currColumnCount;
        } else {
            return spanCount;
        }
    }

    /**
     * A listener for when the RecyclerView has been laid out, so that the column
     * count can be set once the view width has been determined.
     */
    protected final class LayoutCompletionListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutCompletionListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener does not exist before Jelly Bean, so the older name
                // is used there.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // The listener removes itself, so it runs once per registration.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Reads the outer requested spanCount, not the current span count. Once the width is
            // known the search begins again from the request, and the result is set through
            // GridLayoutManager so that the request stays.
            ColumnGridLayoutManager.super.setSpanCount(computeColumnCount(spanCount));
        }
    }
}
