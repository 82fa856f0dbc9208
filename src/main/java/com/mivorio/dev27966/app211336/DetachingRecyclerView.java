/*
 * A RecyclerView that, when removed from its window, swaps its adapter for null and asks for its
 * current views to be removed and recycled. Each constructor only forwards to the matching base
 * constructor.
 */
package com.mivorio.dev27966.app211336;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The base detach runs first, and only then is the adapter dropped.
        super.onDetachedFromWindow();
        // Release the adapter once the view leaves the window.
        swapAdapter(null, true);
    }
}
