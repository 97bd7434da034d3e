/*
 * Single-span grid layout manager that catches IndexOutOfBoundsException thrown during child
 * layout, then logs it under SAFFragment's tag and reports it instead of letting the layout pass
 * crash.
 */
package com.bratavex.mirroring.bigscreen.local

import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import unnamed.AppUtils

class SafLayoutManager protected constructor() : GridLayoutManager(null, 1) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            val tag: String = SAFFragment.TAG
            Log.e(tag, "meet a IOOBE in RecyclerView", e)
            AppUtils.logException(e)
        }
    }
}
