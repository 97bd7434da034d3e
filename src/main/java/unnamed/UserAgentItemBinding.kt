/*
 * Holds the seven child views of one user agent row, looked up by id once in bind. The row's
 * adapter then reads fields instead of searching the tree, and getRoot returns the view given to
 * bind.
 */
package unnamed

import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.bratavex.mirroring.bigscreen.R

/** Binding of R.layout.user_agent_item: one user agent row. */
class UserAgentItemBinding private constructor(
    private val root: View, val rowLayout: View, val radioButton: RadioButton, val selectedIndicator: View,
    val nameText: TextView, val useCheckBox: CheckBox, val deleteContainer: View, val deleteButton: View
) : ViewBinding {
    override fun getRoot(): View = root

    companion object {
        /**
         * Each field is resolved with findViewById against the given row view.
         */
        @JvmStatic
        fun bind(view: View) = UserAgentItemBinding(
            view, view.findViewById(R.id.agent_row), view.findViewById(R.id.agent_radio), view.findViewById(R.id.agent_selected),
            view.findViewById(R.id.agent_name_text), view.findViewById(R.id.agent_use), view.findViewById(R.id.agent_delete_container),
            view.findViewById(R.id.agent_delete)
        )
    }
}
