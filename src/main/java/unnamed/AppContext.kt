package unnamed

import android.app.Activity

/**
 * The application host (WebVideoCasterApplication): the cast host and app-helper roles of
 * PhoneAudioHost, plus the app's own settings, premium and server members.
 */
interface AppContext : PhoneAudioHost {
    fun useHlsJsForChromecast(): Boolean
    fun getWebCastController(): WebCastController?
    fun getFileUrl(path: String): String
    fun isPremiumSession(): Boolean
    fun isVerified(): Boolean
    fun getSubtitleProxyUrl(path: String): String
    fun isAudioDetection(): Boolean
    fun disconnectCast()
    fun isHiddenMode(): Boolean
    fun isShowAdsEnabled(): Boolean
    fun getSubtitleUrl(): String?
    fun isLocked(): Boolean
    fun exitApp(activity: Activity?)
    fun getInstallUuid(): String
    fun getDefaultUserAgent(): String?
    fun getCustomUrl(): String?
    fun isAutoStartEnabled(): Boolean
    fun generatedSubtitlePath(path: String): String
    fun getPurchaseEmail(): String

    // members the playing screen calls
    fun onPurchasesUpdated()
    fun hasRemoteControl(): Boolean
    fun onActivityResumed(activity: Activity)
    fun onActivityPaused(activity: Activity)
    fun onInterstitialClosed(activity: Activity)
}
