/*
 * Shows each Episode's title in the shared title grid and hands a tapped Episode to the caller's
 * listener, while the base class keeps the list and does inflation and binding.
 */
package com.sollano.adsforcast.movix.adapter;

import android.content.Context;

import com.sollano.adsforcast.movix.model.Episode;

import java.util.ArrayList;

/** Grid of episode titles for Nova_DetailActivity. */
public class EpisodeApdater extends TitleGridAdapter<Episode> {
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(Episode item);
    }

    public EpisodeApdater(Context context, ArrayList<Episode> list, OnItemClickListener listener) {
        super(context, list);
        this.listener = listener;
    }

    @Override
    String titleOf(Episode item) {
        return item.getTitle();
    }

    @Override
    void onItemClick(Episode item) {
        // The listener is called without a null check, so a null listener makes every tap throw
        // NullPointerException.
        listener.onItemClick(item);
    }
}
