package unnamed

/**
 * A row of the legacy HISTORY table: one visited page. A new visit has no id yet and is dated now.
 */
data class HistoryItem(val id: Long, val url: String, val title: String?, val date: Long) {
    constructor(url: String, title: String?) : this(0, url, title, System.currentTimeMillis())
}
