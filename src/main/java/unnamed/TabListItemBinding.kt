/*
 * Wraps one tab switcher row. bind looks up the row's six child views by id once, so an adapter
 * reads them as fields instead of searching the view tree on every bind. getRoot hands back the
 * view that was passed to bind.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.bratavex.mirroring.bigscreen.R

/** Binding of the tab switcher row (R.layout.tab_list_item). */
class TabListItemBinding private constructor(
    private val root: View, val tabRow: View, val tabBackground: View, val tabIcon: ImageView,
    val tabTitle: TextView, val tabSubtitle: TextView, val tabClose: ImageView
) : ViewBinding {
    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun bind(view: View) = TabListItemBinding(
            view, view.findViewById(R.id.tab_row), view.findViewById(R.id.tab_background), view.findViewById(R.id.tab_icon),
            view.findViewById(R.id.tab_title), view.findViewById(R.id.tab_subtitle), view.findViewById(R.id.tab_close)
        )
    }
}
