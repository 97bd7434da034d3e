/*
 * Shows a list dialog of Tab entries backed by a TabAdapter and reports through Listener, which is
 * handed to that adapter. showTabs builds the dialog and adapter. updateTabs pushes new tabs into
 * the adapter only while the dialog is open, since dismissal clears it. Closing runs through
 * confirmClose, which asks for confirmation with a checkbox unless a stored preference says to
 * skip it.
 */
package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ListView
import com.connectsdk.R
import com.bratavex.android.utils.DialogHelper

class TabSwitchDialog internal constructor(private val context: Activity) {
    /**
     * Non-null only between showTabs and the dialog's dismissal.
     */
    private var adapter: TabAdapter? = null

    interface Listener {
        fun onTabSelected(tab: Tab, position: Int)

        fun onTabRemoved(position: Int)

        fun onClose()
    }

    private fun confirmClose(listener: Listener) {
        val prefs = PrefsHelper.getPrefs(context)
        // Defaults to false, so the confirmation keeps appearing until the user confirms with the
        // box ticked.
        val keepTabsPref = prefs.getBoolean(PREF_ALWAYS_CLOSE_TABS, false)
        if (keepTabsPref) {
            listener.onClose()
        } else {
            val builder = CheckBoxDialog.Builder(context)
            builder.setNeutralButton(com.sollano.adsforcast.R.string.MessengerButtonText_Blue_Large)
            builder.setTitleRes(com.jirbo.adcolony.R.string.Base_ThemeOverlay_AppCompat)
            builder.setMessageRes(com.jirbo.adcolony.R.string.TextAppearance_AppCompat_Widget_DropDownItem)
            // Saves the checkbox state, so a ticked box makes later calls go straight to onClose.
            // Closes in either case.
            builder.setNegativeButton(com.sollano.adsforcast.R.string.MessengerButtonText_Blue) { dialog, _, checkBoxResult ->
                dialog.dismiss()
                PrefsHelper.putBoolean(
                    context, PREF_ALWAYS_CLOSE_TABS,
                    checkBoxResult
                )
                listener.onClose()
            }
            // Only dismisses: onClose is not called and the preference is left unchanged.
            builder.setPositiveButton(R.string.cancel_dialog_button) { dialog, _, _ ->
                dialog.dismiss()
            }
            val checkDialog = builder.build()
            DialogHelper.tryShowDialog(checkDialog, context)
        }
    }

    fun showTabs(tabs: List<Tab>, listener: Listener) {
        val builder = com.afollestad.materialdialogs.AlertDialogWrapper.Builder(context)
        builder.setTitle(2131887535)
        val contentView = ListView(context)
        builder.setView(contentView)
        builder.setNegativeButton(R.string.cancel_dialog_button) { dialog, _ -> dialog.dismiss() }
            .setNeutralButton(com.sollano.adsforcast.R.string.MessengerButtonText_Blue) { dialog, _ ->
                dialog.dismiss()
                // The tab list is dismissed before confirmation, so cancelling the confirmation
                // leaves no tab list on screen.
                confirmClose(listener)
            }
            .setOnDismissListener { adapter = null }
        builder.setCancelable(true)
        val dialog = builder.create()
        DialogHelper.setDialogWidthOnShow(dialog, 448)
        adapter = TabAdapter(context, tabs, dialog, listener)
        contentView.adapter = adapter

        DialogHelper.tryShowDialog(dialog, context)
    }

    fun updateTabs(tabs: List<Tab>) {
        // Does nothing before showTabs or after the dialog has been dismissed.
        adapter?.updateTabs(tabs)
    }

    open class Tab(
        val id: String?, val title: String?, val icon: Bitmap?, val incognito: Boolean,
        val url: String?, val selected: Boolean
    ) {
        /**
         * Starts as a default drawable and is mutable, so callers can set it per tab.
         */
        var iconRes = R.drawable.ic_language_white_24dp
    }

    companion object {
        private const val PREF_ALWAYS_CLOSE_TABS = "pref.always_close_tabs"
    }
}
