package unnamed

/**
 * A row of the legacy WEBVIEWS table: a browser tab saved at exit, with its saved state.
 */
class SavedWebView(val id: Int, val url: String?, val data: ByteArray?, val selected: Boolean)
