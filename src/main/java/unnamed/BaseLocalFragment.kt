/*
 * Abstract base for local-content fragments that sets up a shared options menu and passes its
 * actions to the hosting LocalActivity. onCreateView turns the menu on, onCreateOptionsMenu
 * inflates it and labels the mode toggle from the activity's isUseSaf flag, and
 * onOptionsItemSelected forwards toggle and confirm taps to the activity. Subclasses supply
 * reload, clearContent and isReady.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.Fragment
import com.bratavex.android.utils.DebugFlags
import com.bratavex.mirroring.bigscreen.R
import com.bratavex.mirroring.bigscreen.local.LocalActivity

abstract class BaseLocalFragment : Fragment() {

    /**
     * Null when the fragment is not attached; a host of any other activity type makes the nullable
     * cast throw ClassCastException.
     */
    val localActivity: LocalActivity? get() {
        val activity = this.activity
        return activity as LocalActivity?
    }

    abstract fun reload()

    abstract fun clearContent()

    abstract fun isReady(): Boolean

    @CallSuper
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.remote_menu, menu)
        // Only a MenuBuilder lets icons show beside overflow items.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        val toggle = menu.findItem(R.id.action_toggle_mode)
        val activity = localActivity
        // A detached fragment falls back to the direct-mode title.
        toggle.setTitle(if (activity != null && activity.isUseSaf) R.string.action_safmode else R.string.action_directmode)
        if (DebugFlags.hideStorageModeToggle) {
            toggle.setVisible(false)
        } else {
            toggle.setVisible(true)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_toggle_mode) {
            val activity = localActivity
            activity?.toggleSafMode()
        } else if (item.itemId == R.id.action_confirm) {
            val activity = localActivity
            activity?.showConfirmDialog()
        }
        // Handled items still fall through to super, so the return value is whatever super gives.
        return super.onOptionsItemSelected(item)
    }
}
