// A small stand-in for the support library's GridLayoutManager, which no registry serves here,
// written from its callers (ColumnGridLayoutManager): a layout manager that keeps a span count,
// the number of columns of its grid.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    /**
     * Applies spanCount through setSpanCount, so a subclass that overrides it sees the first count.
     */
    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Accepts counts below 1; the library throws.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
