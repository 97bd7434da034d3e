/*
 * Feeds an auto-complete dropdown with suggestion strings and passes taps on each row to a
 * listener. The Filter asks the SuggestionFetcher for suggestions in performFiltering.
 * publishResults then replaces the shared items list and notifies the view. getCount, getItem and
 * getView all read that same list, so the count stays 0 until a filter pass returns values. Each
 * row uses one click handler for both its text and its icon, and the clicked view's id picks which
 * listener callback receives the row's string.
 */
package com.bratavex.mirroring.bigscreen

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import unnamed.AppUtils
import unnamed.AutoCompleteItemBinding
import unnamed.SuggestionFetcher

class AutoCompleteAdapter(context: Context, private val listener: AutoCompleteListener) :
    ArrayAdapter<String?>(
        context, R.layout.auto_complete_item
    ) {
    private val provider = SuggestionFetcher()
    /**
     * Null until the first successful filter pass; publishResults replaces it whole and never
     * edits it in place.
     */
    private var items: ArrayList<String>? = null
    override fun getCount(): Int {
        return if (items == null) {
            0
        } else {
            items!!.size
        }
    }

    override fun getItem(position: Int): String? {
        return if (items != null) {
            items!![position]
        } else null
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android's Filter runs this off the UI thread. A null constraint or a fetch that
             * throws leaves values null and count 0.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                if (constraint != null) {
                    try {
                        val tmpItems = provider.fetchSuggestions(constraint.toString())
                        filterResults.values = tmpItems
                        filterResults.count = tmpItems.size
                    } catch (e: Throwable) {
                        Log.w(TAG, "Error getting filter results", e)
                        AppUtils.logException(e)
                    }
                }
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence?, filterResults: FilterResults?
            ) {
                // A pass with no values keeps the old items but invalidates the list. A pass that
                // returns an empty list replaces items and also invalidates. Only a count above 0
                // triggers a normal data-changed refresh.
                if (filterResults != null && filterResults.values != null) {
                    items = filterResults.values as ArrayList<String>
                    if (filterResults.count > 0) {
                        notifyDataSetChanged()
                    } else {
                        notifyDataSetInvalidated()
                    }
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        // Recycled rows arrive as convertView, so inflation happens only when there is no old view
        // to reuse.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.auto_complete_item, null)
        }
        if (view != null) {
            val item = getItem(position)

            val binding = AutoCompleteItemBinding.bind(view)
            binding.urlText?.text = item

            // One handler serves both views; onItemButtonClick tells them apart by view id, so the
            // layout ids must match the two R.id cases below.
            val listener = View.OnClickListener { v -> onItemButtonClick(item, v) }
            binding.urlText?.setOnClickListener(listener)
            binding.actionIcon?.setOnClickListener(listener)
        }

        return view!!
    }

    private fun onItemButtonClick(item: String?, v: View) {
        // A click on a view whose id is neither of these does nothing.
        when (v.id) {
            R.id.url_item_add_to_addressbar -> listener.onPrimaryClick(item)
            R.id.url_item_add_to_playlist -> listener.onSecondaryClick(item)
        }
    }

    /**
     * Implemented by the owner passed to the constructor; both callbacks receive the tapped row's
     * string.
     */
    interface AutoCompleteListener {
        fun onPrimaryClick(url: String?)
        fun onSecondaryClick(url: String?)
    }

    companion object {
        private val TAG = AutoCompleteAdapter::class.java.name
    }
}
