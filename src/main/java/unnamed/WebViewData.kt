package unnamed

/**
 * A browser tab to save into the legacy WEBVIEWS table: its url, saved state and whether it is
 * the selected tab.
 */
class WebViewData(val url: String?, val data: ByteArray?, val selected: Boolean)
