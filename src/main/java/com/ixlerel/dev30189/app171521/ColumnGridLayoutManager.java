package com.ixlerel.dev30189.app171521;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This GridLayoutManager is able to calculate the number of columns to be displayed in a RecyclerView.
 * On large screens, a span count between the given value and the given value plus 8 is chosen
 * whose column width fits best.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    // weak reference to avoid possible memory leak
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Tracks the last value a caller passed to setSpanCount. It is the requested count that
     * computeSpanCount starts from; computed counts go to super.setSpanCount and leave it alone.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * One-shot listener: it removes itself before recomputing, so later layout passes do not
     * recompute again.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout()
        {
            RecyclerView rv = this.recyclerView;
            final int sdkVer = Build.VERSION.SDK_INT;
            // removeOnGlobalLayoutListener exists only from API 16, where the older name is
            // deprecated.
            if (sdkVer < Build.VERSION_CODES.JELLY_BEAN)
            {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Calculate the number of columns to be displayed in the attached RecyclerView.
     <br/><br/>On large screens, a value between the given span count and the given span count plus 8
     * is chosen whose column width comes closest to the screen width divided by the given span count.
     * If the RecyclerView has not been laid out yet, the calculation is repeated after layout.<br/><br/>
     *
     * @param spanCount the requested span count
     * @return the given {@code spanCount}, or the better fitting value on large screens
     */
    protected final int computeSpanCount(int spanCount)
    {
        // Returns spanCount unchanged while detached. spanCount must be greater than 0, or the
        // division below fails.
        RecyclerView rv = recyclerViewRef.get();

        if (rv == null)
        {
            // no recyclerview yet, exit
            return spanCount;
        }

        int newSpanCount = spanCount;

        if (rv.getWidth() == 0)
        {
            // not available yet, do our own counting after layout is done
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return spanCount;
        }

        Context ctx = rv.getContext();

        if (DeviceUtils.isLargeScreen(ctx))
        {
            final int rvMaxWidth = rv.getWidth();
            final int margins = 0;
            // Target column width. Example: screen 900, spanCount 3 gives 300. With a RecyclerView
            // 1200 wide, sizes 3, 4 and 5 give diffs of 100, 0 and 60, so 4 is chosen and the loop
            // stops at 5.
            final int colsMaxWidth = DeviceUtils.getScreenWidth(ctx) / spanCount;
            int prevDiff = Integer.MAX_VALUE;
            int lastDiff = prevDiff;
            int bestSpanCount = spanCount;

            // Tries at most 9 sizes, spanCount through spanCount + 8. It stops as soon as the
            // difference starts growing again.
            for (int size = spanCount; size < spanCount + 9; size++)
            {
                int colWidth = (rvMaxWidth-margins)/size;
                int curDiff  = Math.abs(colWidth-colsMaxWidth);
                if (lastDiff > curDiff)
                {
                    lastDiff = curDiff;
                    bestSpanCount = size;
                }
                else if (prevDiff < curDiff)
                {
                    break;
                }

                prevDiff = curDiff;
            }

            newSpanCount = bestSpanCount;
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        // Must be set before computeSpanCount, which reads this reference.
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount( computeSpanCount(spanCount) );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so that computeSpanCount returns the requested count while detached.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
