/*
 * Grid layout manager that, on tablets, adjusts its column count to the width of the RecyclerView
 * it is attached to. On attach it keeps the view weakly and recalculates the count. If the view
 * has no width yet, a one-shot global layout listener repeats the calculation after the first
 * layout. The spanCount field follows every setSpanCount call, so each recalculation starts from
 * the current count.
 */
package app.solvotor.terindah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive. It is reset to an empty reference
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int numSpans) {
        super(context, numSpans);
    }

    protected final int calculateSpanCount(int defaultCount) {
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return defaultCount;
        }
        // A width of 0 means the view has not been laid out. The default is used for now, and the
        // listener recalculates once a layout has happened.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultCount;
        }

        int updatedSpanCount = defaultCount;

        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            int recyclerWidth = recyclerView.getWidth();
            // The ideal column width is the screen width divided by the default count. Example: a
            // 1200 px screen with default 3 gives 400. A 1600 px view tries 3 columns (533, diff
            // 133), then 4 (400, diff 0), then 5 (320, diff 80), which is worse than the previous
            // try, so the loop stops and 4 is used.
            int idealColumnWidth = DisplayUtils.getScreenWidth(context) / defaultCount;
            int minWidthDiff = Integer.MAX_VALUE;
            int prevWidthDiff = Integer.MAX_VALUE;

            // Try nine counts from the default up and keep the one whose column width is closest to the ideal one.
            int n = 0;
            while (n < 9) {
                int numColumns = defaultCount + n;
                int widthDiff = Math.abs(recyclerWidth / numColumns - idealColumnWidth);

                if (widthDiff < minWidthDiff) {
                    updatedSpanCount = numColumns;
                    minWidthDiff = widthDiff;
                } else if (widthDiff > prevWidthDiff) {
                    break;
                }

                ++n;
                prevWidthDiff = widthDiff;

            }
        } else {
            // Phones always keep the count they were given.
            updatedSpanCount = defaultCount;
        }
        return updatedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);

        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions use
            // the deprecated name. Removing the listener first makes it run once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).
                    setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
