/*
 * A RecyclerView that, when detached from its window, swaps its adapter for null and has existing
 * item views removed and recycled.
 */
package com.ixlerel.dev30189.app171521;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The true argument asks RecyclerView to remove and recycle the views already shown; it
        // runs after super so the base detach work completes first.
        swapAdapter(null, true);
    }

}
