package com.lantavel.drake.bestsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * No initializer, so a value stored by the overridden setSpanCount while the superclass
     * constructor runs is not reset afterwards.
     */
    protected int spanCount;
    /**
     * The count asked for at construction: every search starts from it, so attaching again does
     * not raise the count further.
     */
    private final int requestedSpanCount;
    /**
     * Weak so this manager does not keep a detached RecyclerView alive; cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Picks the span count, from spanCount up to spanCount + 8, whose column width is
     * nearest to the reference column width.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // The width is not known yet; recalculate once the view has been laid out.
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
        } else {
            if (ThemeUtils.isAdaptiveGrid(recyclerView.getContext())) {
                // spanCount must be at least 1. Example: reference width 1200 and spanCount 2 give
                // a target of 600. A 2000 px view tries 1000 (gap 400), 666 (gap 66) and 500 (gap
                // 100, larger, stop), so 3 is chosen.
                int targetWidth = ThemeUtils.getReferenceWidth(recyclerView.getContext()) / spanCount;
                int bestSpanCount = spanCount;
                int minGap = Integer.MAX_VALUE;
                int gap;
                int lastGap = Integer.MAX_VALUE;
                int width = recyclerView.getWidth();
                for (int count = spanCount; count < spanCount + 9; count++) {
                    int columnWidth = width / count;
                    gap = Math.abs(columnWidth - targetWidth);
                    // Strict less-than, so on a tie the smaller count is kept.
                    if (gap < minGap) {
                        minGap = gap;
                        bestSpanCount = count;
                    } else if (gap > lastGap) {
                        // Once the gap starts to get bigger, the best span count has been found.
                        break;
                    }
                    lastGap = gap;
                }
                spanCount = bestSpanCount;
            }
        }
        return spanCount;
    }

    protected final class SpanCountLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove this SpanCountLayoutListener, then reset the RecyclerView's span count.
            // The listener removes itself first, so the layout triggered by setSpanCount does not
            // run it again. removeGlobalOnLayoutListener is the name before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(requestedSpanCount));
        }
    }
}
