package com.velbevik.view.adapter.decorator;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public final class UtilsRecyclerView {

    // Lays the list out in the given number of columns.
    public static void setup(RecyclerView recyclerView, Context context, boolean fixedSize, int columns) {
        recyclerView.setLayoutManager(new GridLayoutManager(context, columns));
        recyclerView.setHasFixedSize(fixedSize);
    }
}
