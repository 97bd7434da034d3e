/*
 * Binds IptvItem entries into playlist rows showing a title, the item's address and a text-based
 * icon made from the title, and forwards user actions to a PlaylistItemListener. Tapping the row
 * opens the item, the more button shows a popup with remove and edit actions, and a long press
 * turns on marquee scrolling for the title and address. A clicked position is first translated
 * through the listener's adapter back to an index in items.
 */
package unnamed

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bratavex.android.utils.FileUtils
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.sollano.adsforcast.R
import unnamed.AppUtils.logException
import unnamed.UiUtils.enableMarquee

class PlaylistAdapter(val context: Context, recycler: RecyclerView, private val items: ArrayList<IptvItem>, private val listener: PlaylistItemListener)
    : RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>() {


    private fun isGridLayout(view: RecyclerView): Boolean {
        return view.layoutManager is GridLayoutManager
    }

    /**
     * The grid check reads recycler's layout manager at construction, so the layout manager must
     * be set before the adapter is built for the grid dimension to be picked.
     */
    init {
        CastController.getInstance(null)
        context.resources.getDimensionPixelSize(if (isGridLayout(recycler)) R.dimen.mtrl_textinput_box_stroke_width_focused else R.dimen.mtrl_textinput_box_stroke_width_default)
    }

    /**
     * The title falls back from displayName, to the file name taken from address, and then to the
     * raw address when that name is null or blank.
     */
    protected fun getDisplayName(list: IptvItem): String {
        var titleName = if (TextUtils.isEmpty(list.displayName)) FileUtils.getFilenameFromString(list.address) else list.displayName
        if (titleName.isNullOrBlank()) {
            titleName = list.address
        }
        // The predicate it <= ' ' strips control characters as well as spaces from both ends, so a
        // displayName of "  News " becomes "News".
        return titleName.trim { it <= ' ' }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_playlist, parent, false)
        return PlaylistViewHolder(v) // view holder for normal items
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val item = items[position]
        val url = item.address
        val name = getDisplayName(item)
        holder.title.text = name
        holder.address.text = url

        // The icon is rebuilt from the display name on every bind, so it always matches the shown
        // title.
        val thumb = TextIconFactory.create(context, name)
        holder.poster.setImageDrawable(thumb)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class PlaylistViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        override fun onClick(v: View) {
            // When the listener supplies an adapter, its getOriginalPosition maps this holder's
            // position to an index in items. Otherwise the adapter position is used unchanged.
            val originalPosition = listener.getRecyclerAdapter()?.getOriginalPosition(adapterPosition) ?: adapterPosition

            // Out-of-range indexes, including -1 when the holder is no longer bound, are logged
            // instead of thrown.
            if (originalPosition < 0 || originalPosition >= items.size) {
                logException(Exception("Odd original position of $originalPosition"))
            } else {
                val item = items[originalPosition]

                if (listener == null) {
                    logException(NullPointerException("Listener is null"))
                } else {
                    // The row container and the more button share this handler, so the clicked
                    // view's id selects the action.
                    when (v.id) {
                        R.id.iptv_item -> {
                            listener.onOpen(item)
                        }
                        R.id.iptv_item_more -> {
                            val popup = PopupMenu(context, v)
                            val inflater = popup.menuInflater
                            inflater.inflate(R.menu.menu_playlist_item, popup.menu)
                            // Returning true marks the menu item as handled. Other menu ids return
                            // false.
                            popup.setOnMenuItemClickListener { menuItem ->
                                return@setOnMenuItemClickListener when (menuItem.itemId) {
                                    R.id.remove_item -> {
                                        listener.onDelete(item)
                                        true
                                    }
                                    R.id.edit_item -> {
                                        listener.onEdit(item)
                                        true
                                    }
                                    else -> false
                                }
                            }
                            popup.show()
                        }
                    }
                }
            }

        }

        val poster: ImageView = v.findViewById(R.id.iptv_poster)
        val title: AppCompatTextView = v.findViewById(R.id.playlist_title)
        private val moreButton: AppCompatImageView = v.findViewById(R.id.iptv_item_more)
        val address: AppCompatTextView = v.findViewById(R.id.playlist_address)


        /**
         * Kotlin runs property initializers and init blocks in declaration order. moreButton must
         * stay declared above this block, or it would not be set yet when its listener is
         * attached.
         */
        init {
            val playContainer = v.findViewById<View>(R.id.iptv_item)
            playContainer.setOnClickListener(this)
            moreButton.setOnClickListener(this)
            // Returning true consumes the long press, so no click follows it.
            playContainer.setOnLongClickListener { view ->
                enableMarquee(title)
                enableMarquee(address)
                true
            }

        }
    }

    companion object
}
