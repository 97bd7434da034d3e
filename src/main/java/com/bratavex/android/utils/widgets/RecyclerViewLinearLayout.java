package com.bratavex.android.utils.widgets;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** The vertical list layout of the app's RecyclerViews. */
public class RecyclerViewLinearLayout extends LinearLayoutManager {
    public RecyclerViewLinearLayout(Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
    }
}
