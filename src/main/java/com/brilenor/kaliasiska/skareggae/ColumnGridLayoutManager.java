package com.brilenor.kaliasiska.skareggae;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that determines the optimum span count based on
 * its own width and the column width this recycler view is configured
 * for.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // The RecyclerView this layout manager is attached to.
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * The count last asked for through setSpanCount, first by the constructor. Each recomputation
     * starts from it and sets its result through super.setSpanCount, so it is not increased.
     */
    protected int spanCount;

    /**
     * Determines the most reasonable span count based on the desired
     * column width, and the width of the recycler view (in pixels).
     *
     * @param _desiredSpanCount the original desired span count
     * @return the computed span count
     */
    protected final int computeSpanCount(int _desiredSpanCount) {
        int result = _desiredSpanCount;

        // No RecyclerView while detached.
        RecyclerView recyclerView;

        // While detached there is no width to measure, so the requested count is kept.
        if ((recyclerView = recyclerViewRef.get()) == null)
            return _desiredSpanCount;

        // If this view has width 0 when this function is called, wait for it to be measured.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver obs = recyclerView.getViewTreeObserver();
            obs.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            // Just return the original value for now.
            return _desiredSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            // Find the ideal column width, given the reference width and the desired number of columns.
            int idealColumnLayoutWidth =
                    DisplayUtils.getReferenceWidth(context) / _desiredSpanCount;
            // Use the ideal column layout width to find a span count, but without increasing the span count to infinity.
            int bestDifference = Integer.MAX_VALUE;
            int bestSpanCount = _desiredSpanCount;
            int previousDifference = bestDifference;
            // At most nine counts are tried, so the result is between the desired count and that
            // count plus 8. Example: width 1800 px and ideal 400 px. Counts 3, 4 and 5 give
            // differences of 200, 50 and 40. Count 6 gives 100, which is larger than the one
            // before, so the loop stops with 5.
            for (int i = 0; i < 9; i++) {
                int testedSpanCount = _desiredSpanCount + i;
                int columnWidth = recyclerView.getWidth() / testedSpanCount;
                int difference = Math.abs(columnWidth - idealColumnLayoutWidth);
                if (difference < bestDifference) {
                    bestDifference = difference;
                    bestSpanCount = testedSpanCount;
                } else if (difference > previousDifference)
                    // The difference grows again, so there's no point in further increasing the span count.
                    break;
                previousDifference = difference;
            }
            // The best span count found.
            result = bestSpanCount;
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView _view, RecyclerView.Recycler _recycler) {
        super.onDetachedFromWindow(_view, _recycler);
        // Cleared so computeSpanCount keeps the requested count while detached.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int _spanCount) {
        super.setSpanCount(_spanCount);
        spanCount = _spanCount;
    }

    /**
     * Constructor
     *
     * @param _context   Current context, will be used to access resources.
     * @param _spanCount the desired number of spans (columns). This may be increased so that the column
     *                   width approaches {@link DisplayUtils#getReferenceWidth(Context)} divided by this
     *                   number.
     */
    public ColumnGridLayoutManager(Context _context, int _spanCount) {
        super(_context, _spanCount);

        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * A listener that waits for the width of a RecyclerView to
     * be measured by the system, so that the span count can be
     * computed.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView _recyclerView) {
            recyclerView = _recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removed first so the listener runs once. Before Jelly Bean the method has the older
            // name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    };

}
