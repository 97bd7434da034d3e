package unnamed

import android.net.Uri
import android.preference.PreferenceManager

/**
 * Browser choices kept in the default shared preferences; all are off until the user turns them on.
 */
object BrowserPreferences {
    const val PREF_NO_USER_AGENT_PROMPT = "pref.browser_no_user_agent_prompt"
    const val PREF_POPUP_WITHOUT_GESTURE = "pref.browser_popup_without_gesture"
    const val PREF_POPUP_TAB_MODE = "pref.browser_popup_tab_mode"
    const val PREF_SERVICE_HOST = "pref.browser_service_host"

    private fun get(key: String): Boolean =
        PreferenceManager.getDefaultSharedPreferences(AppUtils.appUtilsApplication.getApplication()).getBoolean(key, false)

    /** Never offer to switch the user agent when a page fails to find its cast support. */
    @JvmStatic
    fun isUserAgentPromptDisabled(): Boolean = get(PREF_NO_USER_AGENT_PROMPT)

    /** Pages may open popups without a tap of the user. */
    @JvmStatic
    fun isPopupWithoutGestureAllowed(): Boolean = get(PREF_POPUP_WITHOUT_GESTURE)

    /** Popups open as tabs that are offered with a snackbar, instead of a new tab at once. */
    @JvmStatic
    fun isPopupTabMode(): Boolean = get(PREF_POPUP_TAB_MODE)

    /**
     * The address of an outside service the browser uses (page icons, search suggestions); with the
     * service host setting (e.g. "http://127.0.0.1:8080") the same path and query on that server.
     */
    @JvmStatic
    fun serviceUrl(url: String): String {
        val host = PreferenceManager.getDefaultSharedPreferences(AppUtils.appUtilsApplication.getApplication()).getString(PREF_SERVICE_HOST, null)
        if (host.isNullOrEmpty()) return url
        val uri = Uri.parse(url)
        return host + uri.encodedPath + (uri.encodedQuery?.let { "?$it" } ?: "")
    }
}
