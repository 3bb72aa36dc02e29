package com.mk.music.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The lists' {@link RecyclerView}, inflated from the layouts.
 */
public class SafeRecyclerView extends RecyclerView {

    public SafeRecyclerView(Context context, AttributeSet attrs) {
        // The two-argument constructor is the one layout inflation calls.
        super(context, attrs);
    }
}
