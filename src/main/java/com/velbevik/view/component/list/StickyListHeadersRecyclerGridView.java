package com.velbevik.view.component.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// The app's list view.
public class StickyListHeadersRecyclerGridView extends RecyclerView {

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Lets go of the adapter and its items.
    public void release() {
        setAdapter(null);
    }
}
