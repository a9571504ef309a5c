/*
 * A grid layout manager that, on tablets, raises the requested column count so each column's width
 * in the RecyclerView comes close to the screen width divided by the requested count. It keeps a
 * weak reference to the RecyclerView while attached and recomputes the count on attach. If the
 * view has no width yet, it recomputes again after the next global layout.
 */
package com.bravavo.tuljidev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * A weak reference does not keep a detached RecyclerView alive; a null referent makes
     * computeSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Holds the last value passed to setSpanCount. Each recomputation starts from it and sets its
     * result through GridLayoutManager's own setSpanCount, so a widened count is never widened
     * again.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Example: screen width 800 and spanCount 2 give a target of 400; with a RecyclerView width of
     * 1280, 2 columns give 640 (diff 240), 3 give 426 (diff 26), 4 give 320 (diff 80, larger than
     * before), so the loop stops and returns 3.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        int outValue;

        if (recyclerView == null) {
            outValue = spanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // The view is not laid out yet, so the requested count is used for now and the
            // listener recomputes once a width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            outValue = spanCount;
        }
        else {
            Context context = recyclerView.getContext();

            if (DisplayUtils.isTablet(context)) {
                int
                        recyclerWidth = recyclerView.getWidth(),
                        screenWidth = DisplayUtils.getScreenWidth(context),
                        desiredSpanWidth = screenWidth/spanCount,
                        bestMatchDiff = Integer.MAX_VALUE,
                        bestMatchCount = spanCount,
                        lastDiff = Integer.MAX_VALUE,
                        diff,
                        testCount;

                // Tries at most nine counts, from spanCount up to spanCount + 8, and never returns
                // fewer columns than requested.
                for (int i=0; i < 9; i++) {
                    testCount = spanCount + i;
                    int testSpanWidth= recyclerWidth/testCount;

                    diff = Math.abs(testSpanWidth - desiredSpanWidth);

                    if (diff < bestMatchDiff) {
                        bestMatchCount = testCount;
                        bestMatchDiff = diff;
                    }
                    // stop once the difference starts growing again
                    else if (diff > lastDiff) {
                        break;
                    }

                    lastDiff = diff;
                }

                outValue = bestMatchCount;
            }
            else {
                outValue = spanCount;
            }
        }

        return outValue;
    }

    @Override public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set before computeSpanCount runs, because that method reads it.
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(this.columnCount));
    }

    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes later recomputations return the requested count unchanged.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Stores the count the caller asked for; recomputed counts are applied through the superclass
     * setter so they do not overwrite it.
     */
    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * A strong reference, held only until onGlobalLayout removes this listener.
         */
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView view) {
            this.recyclerView = view;
        }

        /**
         * The listener removes itself first so it runs only once. Before Jelly Bean only the
         * removeGlobalOnLayoutListener spelling exists.
         */
        @Override public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // If the width is still 0, computeSpanCount registers a new listener and the count is
            // recomputed on the next layout pass.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
