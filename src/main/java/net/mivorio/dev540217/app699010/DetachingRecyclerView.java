/*
 * A RecyclerView that releases its adapter whenever it leaves the window, so a detached list stops
 * holding the adapter and its item views.
 */
package net.mivorio.dev540217.app699010;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing null with true also removes and recycles the current item views, after the base
        // class has finished its own detach.
        swapAdapter(null, true);
    }
}
