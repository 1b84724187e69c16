package com.ixnetix.sara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

// A grid layout manager that picks its column count from the width of the recycler view it is attached to
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps the manager from holding on to a recycler view that has been
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    /**
     * This copy is kept in step with the counts set through the setSpanCount override. It is used
     * as the default when the count is recomputed, so the recomputed counts bypass the override.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * This listener recomputes the span count once, after the first layout gives the view a width.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before updating, so it runs only once. API levels below
            // 16 only provide the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int defaultSpanCount) {

        RecyclerView view = recyclerView.get();
        if (view == null) {
            return defaultSpanCount;
        }

        // A zero width means the view has not been laid out yet. The default count is returned for
        // now and corrected when the listener fires.
        if (view.getWidth() == 0) {
            // Not been laid out already
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(view));
            return defaultSpanCount;
        } else {
            // Has been laid out already
            final Context context = view.getContext();
            if (ScreenUtils.isTablet(context)) {
                // On tablets, find the column count whose column width is closest to the screen width
                // divided by the default column count
                final int viewWidth = view.getWidth();
                final int screenWidth = ScreenUtils.getScreenWidth(context);
                // defaultSpanCount must be positive, because it is used as a divisor here and in
                // the loop.
                final int targetColumnWidth = screenWidth / defaultSpanCount;

                int newColumnCount = defaultSpanCount;
                int newColumnWidth;
                int columnWidthDiff;

                // Start with the initial column count and try up to nine counts, stopping once the widths move away from the target
                int closestColumnCount = newColumnCount;
                int closestColumnWidthDiff = Integer.MAX_VALUE;
                int previousColumnWidthDiff = Integer.MAX_VALUE;

                // The loop tries the counts from defaultSpanCount to defaultSpanCount + 8 and
                // stops once the difference starts to grow. For example, with screen width 1200,
                // default 3 and view width 1600, the target is 400. The counts give 3 → 533
                // (difference 133), 4 → 400 (0) and 5 → 320 (80, growing), so the result is 4.
                for (int spanCountCheck = defaultSpanCount; spanCountCheck < defaultSpanCount + 9; spanCountCheck++) {
                    newColumnCount = spanCountCheck;
                    newColumnWidth = viewWidth / newColumnCount;
                    columnWidthDiff = Math.abs(newColumnWidth - targetColumnWidth);

                    if (columnWidthDiff < closestColumnWidthDiff) {
                        // New value closer to the target column width. Use it.
                        closestColumnCount = newColumnCount;
                        closestColumnWidthDiff = columnWidthDiff;
                    } else if (columnWidthDiff > previousColumnWidthDiff) {
                        // If moving away, do not proceed any farther
                        break;
                    }

                    previousColumnWidthDiff = columnWidthDiff;
                }
                return closestColumnCount;
            } else {
                // On phones, use the configured span count
                return defaultSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // The count is recomputed each time the manager is attached, because the new view may have
        // a different width.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Drop the reference to the detached recycler view
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
