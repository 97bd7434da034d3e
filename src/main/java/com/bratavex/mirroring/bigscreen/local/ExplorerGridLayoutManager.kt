/*
 * Provides a single-column grid layout manager for the explorer list that keeps running when a
 * layout pass fails with an index error.
 */
package com.bratavex.mirroring.bigscreen.local

import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.AppUtils

/**
 * A GridLayoutManager that logs and ignores an IndexOutOfBoundsException thrown while laying out children.
 */
class ExplorerGridLayoutManager protected constructor() : GridLayoutManager(null, 1) {


    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e(ExplorerFragment.TAG, "meet a IOOBE in RecyclerView", e)
            AppUtils.logException(e)
        }
    }


}
