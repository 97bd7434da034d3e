/*
 * Wraps an inflated suggestion row so callers reach its text and its action icon as fields; bind
 * looks up both views once, by id, when the row is bound.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.bratavex.mirroring.bigscreen.R

/** Binding of R.layout.auto_complete_item: the suggestion text and its "load" button. */
class AutoCompleteItemBinding private constructor(private val root: View, val urlText: TextView?, val actionIcon: ImageView?) : ViewBinding {
    override fun getRoot(): View = root

    companion object {
        /**
         * Either field is null when the view has no child with that id, because findViewById
         * returns null instead of throwing.
         */
        @JvmStatic
        fun bind(view: View) = AutoCompleteItemBinding(view, view.findViewById(R.id.url_item_add_to_addressbar), view.findViewById(R.id.url_item_add_to_playlist))
    }
}
