/*
 * Binds the tabs of a tab-switch dialog to list rows and reports row taps and close taps to the
 * dialog's listener. Each row gets a title, subtitle, selection background, icon and close button.
 * The browser's new-tab item shows a resource icon at one size and cannot be closed. Other tabs
 * show a cached or fetched favicon at another size. Choosing a row selects a tab and closes the
 * dialog, while closing a tab tells the listener first and then drops the tab from the adapter.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.bratavex.android.utils.DialogHelper
import com.bratavex.mirroring.bigscreen.WebBrowser
import com.sollano.adsforcast.R

/**
 * ArrayAdapter keeps the given tabs list as its backing list, so clear, addAll and remove change
 * that list too.
 */
class TabAdapter(private val activity: Activity, private val tabs: List<TabSwitchDialog.Tab>, val tabDialog: Dialog, private val listener: TabSwitchDialog.Listener) : ArrayAdapter<TabSwitchDialog.Tab>(activity, 2131558754, tabs) {
    /**
     * Pixel sizes for the two icon kinds, read from resources on first use; -1 means not read yet.
     */
    private var browserIconSize = -1
    private var faviconSize = -1
    /**
     * Makes the view a square with the given side in pixels by editing its existing layout params.
     */
    fun setViewSize(v: ImageView, width: Int) {
        val params = v.layoutParams
        params.width = width
        params.height = width
    }

    fun updateTabs(tabs: List<TabSwitchDialog.Tab>) {
        clear()
        addAll(tabs)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = activity.layoutInflater
        var itemView = layoutInflater.inflate(2131558754, parent, false)
        val tab = getItem(position)
        if (tab != null) {
            val binding: TabListItemBinding = TabListItemBinding.bind(itemView)
            val id = tab.id
            // Incognito tabs that have a URL show the URL as their title; every other tab shows
            // its id.
            binding.tabTitle.setText(if (!TextUtils.isEmpty(tab.url) && tab.incognito) tab.url else id)
            val title = tab.title
            if (!tab.incognito) {
                binding.tabSubtitle.setText(title)
            } else {
                binding.tabSubtitle.setText("")
            }
            if (tab.selected) {
                binding.tabBackground.setBackgroundResource(R.drawable.media2_widget_ic_fullscreen_exit)
            } else {
                binding.tabBackground.setBackgroundResource(R.drawable.media2_widget_ic_fullscreen)
            }
            // Close is disabled when this is the only tab, and it is always disabled for the
            // new-tab item below.
            var disableClose = count <= 1
            if (tab is WebBrowser.NewTabItem) {
                binding.tabIcon.setImageResource(tab.iconRes)
                if (browserIconSize < 0) {
                    browserIconSize = activity.resources
                        .getDimensionPixelSize(androidx.media.R.dimen.notification_action_text_size)
                }
                setViewSize(binding.tabIcon, browserIconSize)
                binding.tabSubtitle.setVisibility(View.GONE)
                disableClose = true
            } else {
                val favicon = tab.icon
                // A cached favicon is shown as is. Otherwise Glide looks it up by the tab URL's host
                // and shows iconRes until the load finishes.
                if (favicon != null) {
                    binding.tabIcon.setImageBitmap(favicon)
                } else {
                    if (UiUtils.isActivityAlive(activity)) {
                        try {
                            val options = RequestOptions()
                                .format(DecodeFormat.PREFER_ARGB_8888).placeholder(tab.iconRes)
                            // The favicon is requested by host only; a null or unparsable URL
                            // gives an empty host. Glide ties the load to the activity and puts
                            // the bitmap into tabIcon when it arrives.
                            Glide.with(activity).asBitmap()
                                .load(BrowserPreferences.serviceUrl("https://www.google.com/s2/favicons?domain=" + Uri.encode(Uri.parse(tab.url ?: "").host ?: "")))
                                .apply(options).into(binding.tabIcon)
                        } catch (e: IllegalStateException) {
                            // Glide.with throws IllegalStateException for a destroyed activity;
                            // here that is only logged and the row keeps its current icon.
                            Log.w(TAG, e)
                        }
                    }
                }
                binding.tabSubtitle.setVisibility(View.VISIBLE)
                if (faviconSize < 0) {
                    faviconSize = activity.getResources()
                        .getDimensionPixelSize(androidx.media.R.dimen.notification_action_icon_size)
                }
                setViewSize(binding.tabIcon, faviconSize)
            }
            if (disableClose) {
                binding.tabClose.setImageDrawable(null)
                binding.tabClose.setEnabled(false)
            } else {
                binding.tabClose.setEnabled(true)
                binding.tabClose.setImageResource(2131231528)
                binding.tabClose.setOnClickListener {
                    listener.onTabRemoved(position)
                    // Removes the tab captured when this row was bound, not whatever now sits at
                    // position, so the right tab goes even after the list has shifted.
                    remove(tab) //removes current tab (as the tab has been deleted)
                    notifyDataSetChanged()
                }
            }
            binding.tabRow.setOnClickListener { v: View? ->
                if (count > position) {
                    listener.onTabSelected(getItem(position), position)
                } else {
                    listener.onTabSelected(getItem(count - 1), position)
                }
                DialogHelper.dismissDialogAsync(tabDialog)
            }
        }

        // Return the completed view to render on screen
        return itemView
    }

    companion object {
        private val TAG: String = TabAdapter::class.java.name
    }
}
