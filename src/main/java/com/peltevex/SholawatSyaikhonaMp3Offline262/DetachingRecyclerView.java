package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Detaches the adapter from the recycler view when the recycler view
// is detached from its window.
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

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true drops the adapter and recycles its views, so neither outlives the
        // window; a reattached list needs its adapter set again.
        swapAdapter(null, true);
    }
}
