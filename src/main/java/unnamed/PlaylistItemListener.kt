package unnamed

import com.mopub.nativeads.MoPubRecyclerAdapter

/** Row actions of the IPTV lists screen (PlaylistAdapter), implemented by IPTVListsActivity. */
interface PlaylistItemListener {
    /** The ad wrapper around the list, used to map row positions back to list indexes. */
    fun getRecyclerAdapter(): MoPubRecyclerAdapter?
    fun onOpen(list: IptvItem)
    fun onDelete(list: IptvItem)
    fun onEdit(list: IptvItem)
}
