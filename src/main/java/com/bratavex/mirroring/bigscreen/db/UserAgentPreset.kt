/*
 * Lists named browser user agents, each pairing a display label with the full agent string, and
 * lets each constant hold its own list of domains. addDomain fills that list and matchesUrl tests
 * a URL's host against it. This lets a caller pick the preset whose domains match the page being
 * loaded.
 */
package com.bratavex.mirroring.bigscreen.db

import android.net.Uri
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The browser user agents the app ships. Each is seeded into the USERAGENT table, and a preset
 * can be tied to sites (addDomain) that only play with that agent.
 */
enum class UserAgentPreset(val label: String, val userAgentString: String) {
    ANDROID_CHROME_56_UA("Chrome 56 Android", "Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Mobile Safari/537.36"),
    DESKTOP_MODE("Desktop", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36"),
    FIREFOX_56_WIN_10("Firefox 56 Windows 10", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0"),
    CHROME_61_WIN_10("Chrome 61 Windows 10", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.100 Safari/537.36"),
    FIREFOX_56_ANDROID_8("Firefox 56 Android 8", "Mozilla/5.0 (Android 8.0.0; Mobile; rv:56.0) Gecko/56.0 Firefox/56.0"),
    IPAD_IOS12("iPad iOS 12", "Mozilla/5.0 (iPad; CPU OS 12_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/12.0 Mobile/15E148 Safari/604.1"),
    FIREFOX_74_OSX("Firefox 74 macOS", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:74.0) Gecko/20100101 Firefox/74.0"),
    FIREFOX_76_Android_10("Firefox 76 Android 10", "Mozilla/5.0 (Android 10; Mobile; rv:76.0) Gecko/76.0 Firefox/76.0"),
    CHROME_83_OSX("Chrome 83 macOS", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.97 Safari/537.36"),
    CHROME_87_WIN_10_UA("Chrome 87 Windows 10", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36"),
    SAFARI_14_OSX("Safari 14 macOS", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_6) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/14.0 Safari/605.1.15"),
    ANDROID_CHROME_90_UA("Chrome 90 Android", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36"),
    ANDROID_CHROME_95_UA("Chrome 95 Android", "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/95.0.4638.74 Mobile Safari/537.36");

    /**
     * Each enum constant is a single instance, so its list is shared by all callers for the life
     * of the process. The copy-on-write list lets matchesUrl iterate while another thread adds.
     */
    private val domains = CopyOnWriteArrayList<String>()

    fun addDomain(domain: String) {
        // Lowercased with Locale.ROOT, so matching ignores case and does not shift under locales
        // such as Turkish. Adding the same domain twice keeps both entries.
        domains.add(domain.lowercase(Locale.ROOT))
    }

    /**
     * True when the url's host ends with one of the added domains, so ".globo.com" matches
     * "https://g1.globo.com/x".
     */
    fun matchesUrl(url: String?): Boolean {
        // A null url, or one with no host such as a bare path, returns false before any domain is
        // tried.
        val host = (if (url == null) null else Uri.parse(url).host)?.lowercase(Locale.ROOT) ?: return false
        return domains.any { host.endsWith(it) }
    }
}
