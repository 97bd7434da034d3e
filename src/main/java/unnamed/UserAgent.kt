package unnamed

/**
 * A row of the legacy USERAGENT table: a named browser user agent, built in or added by the
 * user (custom). The WebView's own agent is kept as the default, with id -1.
 */
data class UserAgent(val id: Long, val name: String, val userAgentString: String, val custom: Boolean) {
    companion object {
        @JvmStatic
        var default: UserAgent? = null
    }
}
