package unnamed

/**
 * A row of the legacy MOSTVISITED table: a site (scheme, host and port) and how often it was
 * visited. A new visit has no id yet and counts once.
 */
data class MostVisitedItem(
    val id: Long,
    val url: String,
    val title: String?,
    val count: Int,
    val added: Long,
    val updated: Long
) {
    constructor(url: String, title: String?) :
            this(0, url, title, 1, System.currentTimeMillis(), System.currentTimeMillis())
}
