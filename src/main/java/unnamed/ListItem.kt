package unnamed

import androidx.recyclerview.widget.DiffUtil

/** A section title in the downloads list. */
data class HeaderItem(val text: String)

/** One row of the downloads list: a download, or a section header. */
data class ListItem(val item: DownloadItem? = null, val header: HeaderItem? = null)

/** Rows are the same download when the ids match, or the same header when the texts match. */
class ListDiffCallback(private val oldList: List<ListItem>, private val newList: List<ListItem>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return if (old.item != null && new.item != null) old.item.id == new.item.id else old.header == new.header
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
