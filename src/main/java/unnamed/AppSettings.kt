/*
 * Keeps an in-memory cache of app settings that are stored in the default SharedPreferences, and
 * hands them out through static getters. loadSettings reads the cached fields in one pass. It
 * parses numeric strings and enum values with fallbacks, and it seeds or migrates a few keys.
 * Writers go through putStringPref or putBooleanPref, which apply the edit and then rerun
 * loadSettings, so the cache follows storage after each write. Some setters change only the cache,
 * and the cast-flow getters near the end read storage directly on each call.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast
import com.bratavex.mirroring.bigscreen.SearchEngine
import com.bratavex.mirroring.bigscreen.ThemeMode
import com.bratavex.mirroring.util.connectsdkhelper.ui.AutoStartMode
import java.util.Locale

/**
 * Because this is an object, every field lives for the whole process and is shared by all callers,
 * so a value set here is seen everywhere until the next loadSettings replaces it.
 */
object AppSettings {

    private val TAG = AppSettings::class.java.name

    /**
     * Field initializers are only the values seen before the first loadSettings. After that, each
     * field holds its stored value or the default passed to getBoolean or getString there, which
     * can differ: showDebugUi is declared true here but loaded with default false.
     */
    private var useDefaultRenderer: Boolean = false
    /**
     * Parsed from a string preference; a stored value that is not a number is rewritten in storage
     * as "30" during loadSettings.
     */
    private var reconnectTimeoutSec: Int = 30
    private var ringPause: Boolean = false
    /**
     * Stays null until a non-blank engine name is stored and loaded.
     */
    private var searchEngine: SearchEngine? = null
    private var autoStartCast: Boolean = false
    private var showSplash: Boolean = false
    private var requireLogin: Boolean = false
    /**
     * Parsed from a string preference; a stored value that is not a number is rewritten in storage
     * as "15" during loadSettings.
     */
    private var connectTimeoutSec: Int = 15
    private var vibrateOnEnd: Boolean = false
    private var hideStatusBar: Boolean = false
    private var showTips: Boolean = false
    private var showHints: Boolean = false
    private var forcePortrait: Boolean = false
    private var appMode: ThemeMode = ThemeMode.SYSTEM
    private var fullscreenMode: Boolean = false
    private var debugLogging: Boolean = false
    private var showBanner: Boolean = false
    private var showNavDrawer: Boolean = false
    private var confirmExit: Boolean = false
    private var keepAlive: Boolean = false
    private var previewEnabled: Boolean = false
    private var cacheVideos: Boolean = false
    private var showCastButton: Boolean = true
    private var useProxy: Boolean = false
    private var overlayControls: Boolean = false
    private var showAds: Boolean = true
    private var injectDisabled: Boolean = false
    private var preferTvApp: AutoStartMode = AutoStartMode.PROMPT
    private var muteAds: Boolean = false
    /**
     * Only 0, 1 or 2 are taken from storage; any other stored string leaves the current value, so
     * a stored "7" keeps 1 on a fresh start.
     */
    private var defaultDeviceMode: Int = 1
    private var defaultPlayerMode: Int = 1
    private var autoSwitchDevice: Boolean = true
    private var preloadFonts: Boolean = true
    private var showAdblockNote: Boolean = true
    private var autoPlay: Boolean = false
    private var showSubtitles: Boolean = true
    private var quietMode: Boolean = false
    private var showTooltips: Boolean = true
    private var shareAnalytics: Boolean = true
    private var useLegacyMode: Boolean = false
    private var forceLandscape: Boolean = false
    private var showTutorial: Boolean = false
    private var showNotifications: Boolean = false
    private var compactLayout: Boolean = true
    private var showHelp: Boolean = false
    private var localOnly: Boolean = false
    private var transparentActivity: Boolean = false
    private var lowLatency: Boolean = false
    private var useInAppBrowser: Boolean = true
    private var useInternalBrowser: Boolean = true
    private var showHomeScreen: Boolean = true
    private var allowRemote: Boolean = false
    private var customUrl: String? = null
    private var useHlsJs: Boolean = false
    private var enableGestures: Boolean = true
    /**
     * A public JVM field rather than a getter, so Java code reads and writes it directly. A direct
     * write lasts only until the next loadSettings, which reloads it with default false.
     */
    @JvmField var showDebugUi: Boolean = true
    /**
     * Public like showDebugUi, and reloaded by loadSettings with default true, which overrides any
     * direct write.
     */
    @JvmField var enableAnalytics: Boolean = true
    private var transparentMode: Boolean = false
    private var showTicker: Boolean = true
    /**
     * Set from the device locale's display language when the object is first used; loadSettings
     * falls back to the same value when nothing is stored.
     */
    private var language: String? = Locale.getDefault().displayLanguage
    private var keepPlayingInBackground: Boolean = false
    private var trackUsage: Boolean = false
    private var useSafeMode: Boolean = true
    private var rememberDevice: Boolean = false
    private var useDarkTheme: Boolean = false
    private var autoConnect: Boolean = false
    private var useFocusMode: Boolean = true

    /**
     * Persists the mode's value as a string, which triggers a full reload. It then sets the field
     * and calls ThemeMode.applyNightMode, so the night mode is applied after the cache already
     * holds the new mode.
     */
    @JvmStatic fun setAppMode(ctx: Context, mode: ThemeMode) { putStringPref(ctx, ctx.getString(2131887211), mode.value.toString()); appMode = mode; ThemeMode.applyNightMode() }
    /**
     * Accepts any Int, while loadSettings adopts only 0 to 2 from storage, so the field is
     * assigned after the reload to keep the given mode.
     */
    @JvmStatic fun setDefaultDeviceMode(ctx: Context, mode: Int) { putStringPref(ctx, ctx.getString(2131887212), mode.toString()); defaultDeviceMode = mode }
    /**
     * Two separate writes, each followed by its own loadSettings pass; the cache gets both values
     * from those reloads, not from an assignment here.
     */
    @JvmStatic fun setRequireLoginAndSplash(ctx: Context, login: Boolean, splash: Boolean) { putBooleanPref(ctx, ctx.getString(2131887240), login); putBooleanPref(ctx, ctx.getString(2131887236), splash) }
    @JvmStatic fun setDefaultPlayerMode(ctx: Context, mode: Int) { putStringPref(ctx, ctx.getString(2131887221), mode.toString()); defaultPlayerMode = mode }
    @JvmStatic fun setLowLatency(ctx: Context, low: Boolean) { putBooleanPref(ctx, ctx.getString(2131887238), low) }
    /**
     * Writes only storage. preferTvApp is refreshed by the loadSettings pass that putStringPref
     * runs, which parses the stored number back into an AutoStartMode.
     */
    @JvmStatic fun setPreferTvApp(ctx: Context, mode: AutoStartMode) { putStringPref(ctx, ctx.resources.getString(2131887244), mode.value.toString()) }
    /**
     * Changes only the cache. The next loadSettings, which any putStringPref or putBooleanPref
     * call runs, replaces it with the stored value; the same holds for the other setters here that
     * take no Context.
     */
    @JvmStatic fun setShowHomeScreen(show: Boolean) { showHomeScreen = show }
    @JvmStatic fun enableHints(ctx: Context) { putBooleanPref(ctx, ctx.getString(2131887255), true) }
    @JvmStatic fun setAutoStartCast(cast: Boolean) { autoStartCast = cast }
    /**
     * Stores the same flag under both keys, so after the reloads isAutoStartCast and isMuteAds
     * read the same value.
     */
    @JvmStatic fun setAutoStartAndMuteAds(ctx: Context, start: Boolean) { putBooleanPref(ctx, ctx.getString(2131887197), start); putBooleanPref(ctx, ctx.getString(2131887237), start) }
    @JvmStatic fun setPreloadFonts(ctx: Context, preload: Boolean) { putBooleanPref(ctx, ctx.getString(2131887196), preload) }
    @JvmStatic fun setUseHlsJs(ctx: Context, use: Boolean) { putBooleanPref(ctx, ctx.resources.getString(2131887273), use) }
    fun setAutoConnect(ctx: Context, auto: Boolean) { putBooleanPref(ctx, ctx.getString(2131887216), auto) }
    fun setShowNavDrawer(ctx: Context, show: Boolean) { putBooleanPref(ctx, ctx.getString(2131887215), show) }
    fun setUseInAppBrowser(ctx: Activity, inApp: Boolean) { putBooleanPref(ctx, ctx.getString(2131887220), inApp); useInAppBrowser = inApp }
    /**
     * Also sets showTips to the same flag, in the cache only: true makes both isUseLegacyMode and
     * isShowTips true until the next reload.
     */
    @JvmStatic fun setUseLegacyMode(use: Boolean) { useLegacyMode = use; showTips = use }
    @JvmStatic fun markTipsShown(ctx: Context) { putBooleanPref(ctx, ctx.getString(2131887251), true) }
    @JvmStatic fun setShowTips(show: Boolean) { showTips = show }
    @JvmStatic fun setShowBanner(show: Boolean) { showBanner = show }
    @JvmStatic fun setForceLandscape(force: Boolean) { forceLandscape = force }
    @JvmStatic fun setForcePortrait(force: Boolean) { forcePortrait = force }
    /**
     * Both flags are stored inverted: cast true stores autoConnect as false, and navDrawer false
     * stores showNavDrawer as true.
     */
    @JvmStatic fun applyInjectSettings(ctx: Context, navDrawer: Boolean, cast: Boolean) { setAutoConnect(ctx, !cast); setShowNavDrawer(ctx, !navDrawer) }
    /**
     * Tells a key that was never written apart from one stored as false, which isAutoConnect alone
     * cannot do.
     */
    @JvmStatic fun hasAutoConnectSet(ctx: Context) = hasPref(ctx, ctx.getString(2131887216))
    @JvmStatic fun hasHlsJsChromecastSet(ctx: Context) = hasPref(ctx, ctx.resources.getString(2131887273))
    /**
     * SharedPreferences.apply updates the in-memory preferences at once and writes to disk later,
     * so the loadSettings call right after it already sees the new value.
     */
    @JvmStatic fun putStringPref(ctx: Context, key: String?, value: String?) { val edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit(); edit.putString(key, value); edit.apply(); loadSettings(ctx) }
    /**
     * Same write-then-reload order as putStringPref, so every setter that goes through here costs
     * one full loadSettings pass.
     */
    @JvmStatic fun putBooleanPref(ctx: Context, key: String?, value: Boolean) { val edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit(); edit.putBoolean(key, value); edit.apply(); loadSettings(ctx) }
    /**
     * Stores true under the key that loadSettings reads into useLegacyMode, then marks tips as
     * shown, which gives two reloads in a row.
     */
    @JvmStatic fun enableCastSetup(ctx: Context) { putBooleanPref(ctx, ctx.getString(com.sollano.adsforcast.R.string.com_applovin_mediation_nativeAds_MaxNativeAdView_LargeScrollingBodyTextView), true); markTipsShown(ctx) }
    /**
     * Checks only whether the key exists, whatever its stored type or value.
     */
    fun hasPref(ctx: Context?, key: String?) = PreferenceManager.getDefaultSharedPreferences(ctx).contains(key)

    @JvmStatic
    fun loadSettings(ctx: Context) {
        // Any RuntimeException ends the pass at the point where it is thrown, for example an
        // unknown search engine name or a key stored with another type. Fields after that point
        // keep their earlier values, a toast is shown and the error is logged.
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            showTutorial = prefs.getBoolean(ctx.getString(2131887243), true)
            useLegacyMode = prefs.getBoolean(ctx.getString(com.sollano.adsforcast.R.string.com_applovin_mediation_nativeAds_MaxNativeAdView_LargeScrollingBodyTextView), false)
            showTips = prefs.getBoolean(ctx.getString(2131887251), true)
            useFocusMode = prefs.getBoolean(ctx.getString(2131887268), true)
            trackUsage = prefs.getBoolean(ctx.getString(2131887265), false)
            localOnly = prefs.getBoolean(ctx.getString(2131887264), false)

            // A blank or missing string keeps 15 without touching storage. A bad value such as
            // "abc" is logged and overwritten with "15", so the next pass parses cleanly.
            var timeoutVal = 15
            val timeoutStr = prefs.getString(ctx.getString(2131887222), "15")
            try {
                if (!timeoutStr.isNullOrBlank()) timeoutVal = timeoutStr.toInt()
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Error converting number $timeoutStr", e)
                AppUtils.logException(Exception("Unable to convert $timeoutVal", e))
                prefs.edit().putString(ctx.getString(2131887222), timeoutVal.toString()).apply()
            }
            connectTimeoutSec = timeoutVal

            // Same pattern with 30: a stored "x" is logged, replaced by "30" in storage, and
            // reconnectTimeoutSec becomes 30.
            var retryVal = 30
            val retryStr = prefs.getString(ctx.getString(2131887231), "30")
            try {
                if (!retryStr.isNullOrBlank()) retryVal = retryStr.toInt()
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Error converting number $retryStr", e)
                AppUtils.logException(Exception("Unable to convert $retryStr", e))
                prefs.edit().putString(ctx.getString(2131887231), retryVal.toString()).apply()
            }
            reconnectTimeoutSec = retryVal

            prefs.getBoolean(ctx.getString(2131887223), true)
            // The stored flag is inverted with default false, so showAds is true when the key is
            // absent.
            showAds = !prefs.getBoolean(ctx.getString(com.mbridge.msdk.R.string.myDialog), false)
            val injectKey = ctx.getString(2131887195)
            // Seeds the inject preference from the older opposite setting when it is missing.
            if (!prefs.contains(injectKey)) {
                prefs.edit().putBoolean(injectKey, !prefs.getBoolean(ctx.getString(com.sollano.adsforcast.R.string.com_facebook_loginview_default_style), false)).apply()
            }
            // Example: if the older key is stored as true, the seed writes false and
            // injectDisabled becomes true; if the older key is absent, the seed writes true and
            // injectDisabled is false.
            injectDisabled = !prefs.getBoolean(injectKey, true)
            keepPlayingInBackground = prefs.getBoolean(ctx.getString(2131887247), false)
            vibrateOnEnd = prefs.getBoolean(ctx.getString(2131887241), false)
            // Also reports the loaded value through AppUtils.logEvent on every pass, so each write
            // through the put helpers logs it again.
            ringPause = prefs.getBoolean(ctx.resources.getString(2131887228), false).also { AppUtils.logEvent("ringPause", it.toString(), null) }
            useDefaultRenderer = prefs.getBoolean(ctx.resources.getString(2131887227), false)
            showNavDrawer = prefs.getBoolean(ctx.resources.getString(2131887215), false)
            hideStatusBar = prefs.getBoolean(ctx.resources.getString(2131887233), false)
            useDarkTheme = prefs.getBoolean(ctx.resources.getString(com.mbridge.msdk.R.string.mbridge_common_activity_style), false)
            keepAlive = prefs.getBoolean(ctx.resources.getString(2131887229), false)
            showHomeScreen = prefs.getBoolean(ctx.resources.getString(com.sollano.adsforcast.R.string.com_applovin_mediation_nativeAds_MaxNativeAdView_SmallAdBadgeTextView), true)
            showHelp = prefs.getBoolean(ctx.resources.getString(2131887214), false)
            showBanner = prefs.getBoolean(ctx.resources.getString(2131887224), false)
            forceLandscape = prefs.getBoolean(ctx.resources.getString(2131887225), false)
            forcePortrait = prefs.getBoolean(ctx.resources.getString(2131887226), false)
            prefs.getBoolean(ctx.resources.getString(2131887234), false)
            showCastButton = prefs.getBoolean(ctx.resources.getString(2131887230), true)
            showTooltips = prefs.getBoolean(ctx.resources.getString(com.sollano.adsforcast.R.string.tooltip_bubble_text), true)
            useInternalBrowser = prefs.getBoolean(ctx.resources.getString(2131887202), true)
            useInAppBrowser = prefs.getBoolean(ctx.resources.getString(2131887220), true)
            allowRemote = prefs.getBoolean(ctx.resources.getString(2131887219), false)

            val seStr = prefs.getString(ctx.getString(2131887232), null)
            // The stored name is uppercased with Locale.ROOT before valueOf, so a lowercase stored
            // name matches its constant. A blank value leaves the previous engine, which starts as
            // null.
            if (!seStr.isNullOrBlank()) searchEngine = SearchEngine.valueOf(seStr.uppercase(Locale.ROOT))

            val amStr = prefs.getString(ctx.getString(2131887211), null)
            // A non-numeric value is logged and replaced by 0 before ThemeMode.fromValue; the
            // stored string is left as it is.
            if (!amStr.isNullOrBlank()) appMode = ThemeMode.fromValue(try { amStr.toInt() } catch (e: NumberFormatException) { Log.w(TAG, e); AppUtils.logException(e); 0 })

            val defPlayerStr = prefs.getString(ctx.getString(2131887221), null)
            val defDevStr = prefs.getString(ctx.getString(2131887212), null)
            // Both modes come from string preferences, and only the exact strings "0", "1" and "2"
            // are adopted; anything else keeps the current field.
            if (!defPlayerStr.isNullOrEmpty()) {
                when (defPlayerStr) {
                    "0" -> defaultPlayerMode = 0
                    "1" -> defaultPlayerMode = 1
                    "2" -> defaultPlayerMode = 2
                }
            }
            if (!defDevStr.isNullOrEmpty()) {
                when (defDevStr) {
                    "0" -> defaultDeviceMode = 0
                    "1" -> defaultDeviceMode = 1
                    "2" -> defaultDeviceMode = 2
                }
            }

            autoSwitchDevice = prefs.getBoolean(ctx.getString(2131887199), true)
            preloadFonts = prefs.getBoolean(ctx.getString(2131887196), true)
            showAdblockNote = prefs.getBoolean(ctx.resources.getString(2131887258), true)
            showHints = prefs.getBoolean(ctx.resources.getString(2131887255), false)
            debugLogging = prefs.getBoolean(ctx.resources.getString(2131887217), false)
            showNotifications = prefs.getBoolean(ctx.resources.getString(2131887209), false)
            showDebugUi = prefs.getBoolean(ctx.resources.getString(2131887272), false)
            previewEnabled = prefs.getBoolean(ctx.resources.getString(com.sollano.adsforcast.R.string.com_applovin_mediation_nativeAds_MaxNativeAdView_ScrollingTitleTextView), false)
            autoPlay = prefs.getBoolean(ctx.resources.getString(2131887235), false)
            showSubtitles = prefs.getBoolean(ctx.resources.getString(2131887198), true)
            compactLayout = prefs.getBoolean(ctx.resources.getString(com.sollano.adsforcast.R.string.com_applovin_mediation_nativeAds_MaxNativeAdView_SmallVerticalBodyTextSize), true)
            quietMode = prefs.getBoolean(ctx.resources.getString(2131887277), false)
            transparentActivity = prefs.getBoolean(ctx.resources.getString(com.sollano.adsforcast.R.string.mbridge_transparent_theme), false)
            showTicker = prefs.getBoolean(ctx.resources.getString(2131887248), true)
            overlayControls = prefs.getBoolean(ctx.resources.getString(2131887271), false)
            autoConnect = prefs.getBoolean(ctx.resources.getString(2131887216), false)
            autoStartCast = prefs.getBoolean(ctx.resources.getString(2131887197), false)
            muteAds = prefs.getBoolean(ctx.resources.getString(2131887237), false)
            useSafeMode = prefs.getBoolean(ctx.resources.getString(2131887263), true)
            showSplash = prefs.getBoolean(ctx.resources.getString(2131887236), false)
            requireLogin = prefs.getBoolean(ctx.resources.getString(2131887240), false)
            useProxy = prefs.getBoolean(ctx.resources.getString(com.sollano.adsforcast.R.string.com_facebook_loginview_silver_style), false)
            rememberDevice = prefs.getBoolean(ctx.resources.getString(2131887239), false)
            lowLatency = prefs.getBoolean(ctx.resources.getString(2131887238), false)
            transparentMode = prefs.getBoolean(ctx.resources.getString(com.mbridge.msdk.R.string.mbridge_transparent_common_activity_style), false)
            fullscreenMode = prefs.getBoolean(ctx.resources.getString(com.sollano.adsforcast.R.string.mbridge_reward_theme), false)
            cacheVideos = prefs.getBoolean(ctx.resources.getString(com.sollano.adsforcast.R.string.com_applovin_mediation_nativeAds_MaxNativeAdView_LargeVerticalTitleTextSize), false)
            customUrl = prefs.getString(ctx.resources.getString(2131887279), null)
            confirmExit = prefs.getBoolean(ctx.resources.getString(2131887278), true)
            enableGestures = prefs.getBoolean(ctx.resources.getString(2131887242), true)
            useHlsJs = prefs.getBoolean(ctx.resources.getString(2131887273), true)
            shareAnalytics = prefs.getBoolean(ctx.resources.getString(2131887274), true)

            // Migrates the legacy webOS app preferences into the TV app preference.
            val tvAppKey = ctx.resources.getString(2131887244)
            // Runs only while the new key is absent, and the first legacy key found wins: true
            // maps to ALWAYS or NEVER, false to PROMPT. setPreferTvApp writes the key and starts a
            // nested loadSettings, which skips this block because the key now exists. The legacy
            // key is then removed, so the migration happens once.
            if (!prefs.contains(tvAppKey) && MirroringPrefs.contains(ctx, "pref.use_webos_app")) {
                setPreferTvApp(ctx, if (MirroringPrefs.getPrefs(ctx).getBoolean("pref.use_webos_app", false)) AutoStartMode.ALWAYS else AutoStartMode.PROMPT)
                MirroringPrefs.removePref(ctx, "pref.use_webos_app")
            } else if (!prefs.contains(tvAppKey) && MirroringPrefs.contains(ctx, "pref.never_use_webos_app")) {
                setPreferTvApp(ctx, if (MirroringPrefs.getPrefs(ctx).getBoolean("pref.never_use_webos_app", false)) AutoStartMode.NEVER else AutoStartMode.PROMPT)
                MirroringPrefs.removePref(ctx, "pref.never_use_webos_app")
            }

            val smartTvStr = prefs.getString(tvAppKey, null)
            // A blank or missing value means PROMPT, and so does a non-numeric one, which is also
            // logged.
            preferTvApp = if (smartTvStr.isNullOrBlank()) {
                AutoStartMode.PROMPT
            } else {
                try {
                    AutoStartMode.fromValue(smartTvStr.toInt())
                } catch (e: NumberFormatException) {
                    Log.w(TAG, e); AppUtils.logException(e); AutoStartMode.PROMPT
                }
            }

            language = prefs.getString(ctx.resources.getString(2131887213), Locale.getDefault().displayLanguage)
            enableAnalytics = prefs.getBoolean(ctx.resources.getString(2131887210), true)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Error converting config ", e)
            Toast.makeText(ctx, 2131887783, Toast.LENGTH_LONG).show()
            AppUtils.logException(e)
        }
    }

    /**
     * The getters only return the cached fields and never touch storage, so they show what the
     * last loadSettings or cache-only setter left.
     */
    @JvmStatic fun isAutoConnect() = autoConnect
    @JvmStatic fun isUseProxy() = useProxy
    @JvmStatic fun isShowNavDrawer() = showNavDrawer
    @JvmStatic fun isUseDarkTheme() = useDarkTheme
    @JvmStatic fun isDebugLogging() = debugLogging
    @JvmStatic fun isFullscreenMode() = fullscreenMode
    @JvmStatic fun isTransparentMode() = transparentMode
    @JvmStatic fun isTransparentActivity() = transparentActivity
    @JvmStatic fun isUseInAppBrowser() = useInAppBrowser
    @JvmStatic fun isAutoSwitchDevice() = autoSwitchDevice
    @JvmStatic fun isUseInternalBrowser() = useInternalBrowser
    @JvmStatic fun isUseFocusMode() = useFocusMode
    @JvmStatic fun isPreloadFonts() = preloadFonts
    @JvmStatic fun isAutoPlay() = autoPlay
    @JvmStatic fun isShowSplash() = showSplash
    @JvmStatic fun isMuteAds() = muteAds
    @JvmStatic fun isLowLatency() = lowLatency
    @JvmStatic fun isRequireLogin() = requireLogin
    @JvmStatic fun isRememberDevice() = rememberDevice
    @JvmStatic fun isVibrateOnEnd() = vibrateOnEnd
    @JvmStatic fun isEnableGestures() = enableGestures
    @JvmStatic fun isUseDefaultRenderer() = useDefaultRenderer
    @JvmStatic fun isRingPause() = ringPause
    @JvmStatic fun isKeepAlive() = keepAlive
    @JvmStatic fun isKeepPlayingInBackground() = keepPlayingInBackground
    @JvmStatic fun isShowTicker() = showTicker
    @JvmStatic fun getAppMode() = appMode
    @JvmStatic fun isShowCastButton() = showCastButton
    @JvmStatic fun getDefaultDeviceMode() = defaultDeviceMode
    @JvmStatic fun isShowHomeScreen() = showHomeScreen
    @JvmStatic fun getLanguage() = language
    @JvmStatic fun isConfirmExit() = confirmExit
    @JvmStatic fun getDefaultPlayerMode() = defaultPlayerMode
    @JvmStatic fun isShowHints() = showHints
    @JvmStatic fun getPreferTvApp() = preferTvApp
    @JvmStatic fun isShowAdblockNote() = showAdblockNote
    @JvmStatic fun getSearchEngine() = searchEngine
    @JvmStatic fun isAutoStartCast() = autoStartCast
    @JvmStatic fun getReconnectTimeoutSec() = reconnectTimeoutSec
    @JvmStatic fun isUseSafeMode() = useSafeMode
    @JvmStatic fun getConnectTimeoutSec() = connectTimeoutSec
    @JvmStatic fun getCustomUrl() = customUrl
    @JvmStatic fun isLocalOnly() = localOnly
    @JvmStatic fun isShowAds() = showAds
    @JvmStatic fun isInjectDisabled() = injectDisabled
    @JvmStatic fun isHideStatusBar() = hideStatusBar
    @JvmStatic fun isTrackUsage() = trackUsage
    @JvmStatic fun isOverlayControls() = overlayControls
    @JvmStatic fun isCacheVideos() = cacheVideos
    @JvmStatic fun isUseHlsJs() = useHlsJs
    @JvmStatic fun isShowSubtitles() = showSubtitles
    @JvmStatic fun isPreviewEnabled() = previewEnabled
    @JvmStatic fun isQuietMode() = quietMode
    @JvmStatic fun isShowTooltips() = showTooltips
    @JvmStatic fun isShareAnalytics() = shareAnalytics
    @JvmStatic fun isShowTips() = showTips
    @JvmStatic fun isUseLegacyMode() = useLegacyMode
    @JvmStatic fun isShowBanner() = showBanner
    @JvmStatic fun isForceLandscape() = forceLandscape
    @JvmStatic fun isShowTutorial() = showTutorial
    @JvmStatic fun isForcePortrait() = forcePortrait
    @JvmStatic fun isShowNotifications() = showNotifications
    @JvmStatic fun isCompactLayout() = compactLayout
    @JvmStatic fun isShowHelp() = showHelp
    @JvmStatic fun isAllowRemote() = allowRemote

    // Settings of the cast flow (MediaPlaybackHelper). They are read straight from the default
    // preferences, so they need no loadSettings() pass.
    private var regionAnswerForSession: Boolean? = null
    /**
     * Held only in memory for the life of the process; nothing writes it to preferences.
     */
    private var lastPageUrl: String? = null
    /**
     * Uses the application obtained through AppUtils, so these getters need no Context and read
     * storage on every call.
     */
    private fun castPrefs() = PreferenceManager.getDefaultSharedPreferences(AppUtils.appUtilsApplication.getApplication())
    @JvmStatic val followRedirects: Boolean get() = castPrefs().getBoolean("pref.follow_redirects", true)
    @JvmStatic fun isMetadataEnabled() = castPrefs().getBoolean("pref.send_metadata", true)
    @JvmStatic fun isLiveStreamCheckEnabled() = castPrefs().getBoolean("pref.check_live_streams", true)
    @JvmStatic fun isPlaybackCheckEnabled() = castPrefs().getBoolean("pref.check_playback", true)
    @JvmStatic fun isQueuePromptDisabled() = castPrefs().getBoolean("pref.no_queue_prompt", false)
    @JvmStatic fun isResumePromptDisabled() = castPrefs().getBoolean("pref.no_resume_prompt", false)
    @JvmStatic fun isAlwaysAskSubtitles() = castPrefs().getBoolean("pref.always_ask_subtitles", false)
    @JvmStatic fun isRoutingDisabled() = castPrefs().getBoolean("pref.routing_disabled", false)
    /**
     * Returns "auto" when no mode is stored.
     */
    @JvmStatic fun getNetworkMode(): String? = castPrefs().getString("pref.network_mode", "auto")
    @JvmStatic fun isAdWarningAnswered() = castPrefs().getBoolean("pref.ad_warning_answered", false)
    @JvmStatic fun isNeverCastAds() = castPrefs().getBoolean("pref.never_cast_ads", false)
    // The choice is always applied; it is kept for the next video only when dontAsk is checked.
    @JvmStatic fun saveAdWarningChoice(ctx: Context, neverCastAds: Boolean, dontAsk: Boolean) {
        // One editor and one apply write both keys together. Unlike the put helpers, this does not
        // rerun loadSettings, since neither key is cached.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref.never_cast_ads", neverCastAds)
            .putBoolean("pref.ad_warning_answered", dontAsk).apply()
    }
    /**
     * True once an answer was given in this process or one is stored, whatever its value; the
     * stored value itself is not read here.
     */
    @JvmStatic fun isRegionAnswered() = regionAnswerForSession != null || castPrefs().contains("pref.region_answer")
    /**
     * Goes through putBooleanPref, so saving also reruns the whole loadSettings pass.
     */
    @JvmStatic fun saveRegionAnswer(ctx: Context, answer: Boolean) { putBooleanPref(ctx, "pref.region_answer", answer) }
    /**
     * Kept only in memory, so after a restart isRegionAnswered depends on the stored answer alone.
     */
    @JvmStatic fun setRegionAnswerForSession(answer: Boolean) { regionAnswerForSession = answer }
    @JvmStatic fun getLastPageUrl(): String? = lastPageUrl
    @JvmStatic fun setLastPageUrl(url: String?) { lastPageUrl = url }
    // Downloads screen: the checked state of the checkable item of its options menu.
    private const val DOWNLOADS_MENU_CHECKED_KEY = "webvideo.downloads.menu.checked"
    @JvmStatic fun isDownloadsMenuChecked() = PreferenceManager.getDefaultSharedPreferences(AppUtils.appUtilsApplication.getApplication()).getBoolean(DOWNLOADS_MENU_CHECKED_KEY, false)
    /**
     * Written without a reload, since loadSettings does not read this key.
     */
    @JvmStatic fun setDownloadsMenuChecked(ctx: Context, checked: Boolean) = PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(DOWNLOADS_MENU_CHECKED_KEY, checked).apply()
    // First launch: the settings screen's declared defaults are written to storage, then read.
    @JvmStatic fun setFirstRunDefaults(ctx: Context, readAgain: Boolean) { PreferenceManager.setDefaultValues(ctx, com.bratavex.mirroring.bigscreen.R.xml.settings, readAgain); loadSettings(ctx) }
    // Whether pages are also searched for audio streams; off unless stored.
    @JvmStatic fun isAudioDetect() = castPrefs().getBoolean("pref.audio_detect", false)
}
