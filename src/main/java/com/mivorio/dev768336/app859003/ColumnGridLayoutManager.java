/*
 * Grid layout manager that adjusts its column count to the RecyclerView it is attached to. On
 * attach it recomputes the count starting from the stored one. If the view has no width yet, a
 * one-shot global layout listener repeats the computation after layout. On tablets the count may
 * grow so that columns come close to a target width; on other devices the count passed in is kept.
 * The setSpanCount override keeps the spanCount field at the last count applied, computed ones
 * included.
 */
package com.mivorio.dev768336.app859003;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid Layout manager that attempts to use the most appropriate number of columns based on the device width
 * and the specified column count.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep its view alive. It is cleared on detach, and
     * computeSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int spanCount;

    /**
     * Waits for a layout that gives the view a width, then applies the recomputed count once.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Removed first so it fires only once; below API 16 only the deprecated method name
            // exists.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeGlobalOnLayoutListener(this);
            } else {
                observer.removeOnGlobalLayoutListener(this);
            }
            // Applies the result through the view's current layout manager, starting from the
            // outer spanCount field.
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }

    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // Zero width means the view is not measured yet, so the count passed in is returned for
        // now and the listener redoes this after layout.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the layout is done.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DeviceUtils.isTablet(context)) {
                // On tablets, try up to 9 column counts starting at spanCount and pick the one
                // whose column width is closest to the screen width divided by spanCount.
                int width = recyclerView.getWidth();
                // Integer division throughout, so both the target width and the column widths are
                // rounded down.
                int targetWidth = DeviceUtils.getScreenWidth(context) / spanCount;
                int p = 0;
                int bestError = Integer.MAX_VALUE;
                int bestSpanCount = spanCount;
                int lastError = Integer.MAX_VALUE;
                // Stops at the first count whose error is larger than the previous one; equal
                // errors keep the search going. For example, a 1200 px screen with spanCount 3
                // gives a target of 400. A 1000 px view then gives an error of 67 at 3 columns and
                // 150 at 4, so the loop breaks and 3 is returned.
                while (p < 9) {
                    int count = spanCount + p;
                    int e = Math.abs(width / count - targetWidth);
                    if (e < bestError) {
                        bestSpanCount = count;
                        bestError = e;
                    } else if (e > lastError) {
                        break;
                    }
                    p++;
                    lastError = e;
                }
                return bestSpanCount;
            }
        }
        // Non-tablet devices keep the count passed in.
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Stored before computing, so computeSpanCount measures this view.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the stored count equal to the count applied last, so the next recomputation starts
        // from it.
        this.spanCount = spanCount;
    }
}
