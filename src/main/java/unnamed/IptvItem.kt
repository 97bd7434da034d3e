package unnamed

/**
 * A row of the legacy IPTV_LIST table: a saved IPTV list address and the name the user gave it.
 */
data class IptvItem(val id: Long, val address: String, val displayName: String?)
