/*
 * Wraps an inflated dialog view as a ViewBinding, looking up the user agent RecyclerView once in
 * bind so callers read it as a property.
 */
package unnamed

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.bratavex.mirroring.bigscreen.R

/** Binding of R.layout.dialog_user_agent: the list of user agents. */
class DialogUserAgentBinding private constructor(private val root: View, val userAgentList: RecyclerView) : ViewBinding {
    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun bind(view: View) = DialogUserAgentBinding(view, view.findViewById(R.id.user_agent_list))
    }
}
