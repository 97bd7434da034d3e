package unnamed

/**
 * A row of the legacy BOOKMARK table (column address holds the url).
 */
data class Bookmark(val id: Long, val title: String?, val url: String?)
