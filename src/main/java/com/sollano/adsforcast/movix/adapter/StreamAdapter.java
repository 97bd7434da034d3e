/*
 * Shows each CategoryModel's title in the shared title grid and passes the tapped entry to the
 * caller's listener, which decides whether its id is read as a post id or a server URL.
 */
package com.sollano.adsforcast.movix.adapter;

import android.content.Context;

import com.sollano.adsforcast.movix.model.CategoryModel;

import java.util.ArrayList;

/** Grid of server (and, on Nova_HomeActivity, post) titles. */
public class StreamAdapter extends TitleGridAdapter<CategoryModel> {
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(CategoryModel item);
    }

    public StreamAdapter(Context context, ArrayList<CategoryModel> list, OnItemClickListener listener) {
        super(context, list);
        this.listener = listener;
    }

    @Override
    String titleOf(CategoryModel item) {
        return item.getTitle();
    }

    @Override
    void onItemClick(CategoryModel item) {
        // A null listener passed to the constructor makes every tap throw here.
        listener.onItemClick(item);
    }
}
