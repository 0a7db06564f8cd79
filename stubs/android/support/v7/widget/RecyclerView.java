// A small stand-in for the support library's RecyclerView, which no registry serves here, written
// from its callers (ColumnGridLayoutManager): a view that holds a layout manager and tells it when
// the view is attached to and detached from a window. It has no adapter and lays out no children.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RecyclerView extends FrameLayout {
    private final Recycler recycler = new Recycler();
    private LayoutManager layout;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setLayoutManager(LayoutManager layout) {
        // Unlike the library, sends no detach to the old manager and no attach to the new one
        // while already attached.
        this.layout = layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    /**
     * Hands a layout manager the views it may reuse; this stand-in keeps none.
     */
    public static final class Recycler {
    }

    /**
     * Places the items of a RecyclerView; told when its view is attached to and detached from a
     * window.
     */
    public abstract static class LayoutManager {
        /**
         * Called when the RecyclerView is attached to a window. For subclasses: the base class keeps
         * no window state.
         */
        public void onAttachedToWindow(RecyclerView view) {
        }

        /**
         * Called when the RecyclerView is detached from its window. For subclasses: the base class
         * keeps no window state.
         */
        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
