package unnamed

import android.view.View
import androidx.viewbinding.ViewBinding

/** Binding of R.layout.add_agent_item: the clickable "add a user agent" row. */
class AddAgentItemBinding private constructor(private val root: View) : ViewBinding {
    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun bind(view: View) = AddAgentItemBinding(view)
    }
}
