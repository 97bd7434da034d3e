/*
 * Holds one host-supplied AppUtilsApplication and routes app-wide needs through it: the cache
 * directory, resources, version, app id, remote config, logging and analytics. initApplication
 * must store that object before most members run, because they read the lateinit property directly
 * and would throw otherwise. logMessage, logEvent and logException check whether it is set and
 * skip forwarding when it is not, so they can be called early. The package name is read once and
 * reused.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.StreamIssue
import java.io.File
import java.util.concurrent.Executor

object AppUtils {
    private val TAG = AppUtils::class.java.simpleName
    /**
     * Filled on the first getPackageName call that has a context, then reused.
     */
    private var packageName: String? = null
    /**
     * Set by initApplication. Reading it earlier throws UninitializedPropertyAccessException,
     * which the isInitialized checks below avoid.
     */
    @JvmStatic
    lateinit var appUtilsApplication: AppUtilsApplication

    @JvmStatic
    val cacheDir: File
        get() = appUtilsApplication.getApplication().cacheDir

    @JvmStatic
    val resources: Resources
        get() = appUtilsApplication.getApplication().resources

    /**
     * Needs initApplication to have run, because the last two calls read the host Application.
     */
    @JvmStatic
    fun initDependencies() {
        DebugFlags.init()
        UiUtils.isTablet(appUtilsApplication.getApplication())
        UrlCache.init(appUtilsApplication.getApplication())
    }

    @JvmStatic
    fun logMessage(msg: String) {
        Log.i(TAG, "Logging: $msg")
        if (::appUtilsApplication.isInitialized) {
            appUtilsApplication.log(msg)
        }
    }

    @JvmStatic
    fun logTiming(start: Long, end: Long, tag: String, event: String?) {
        // Logs end minus start; for example, start 1000 and end 1250 log 250.
        Log.i(TAG, "Timing - $tag: ${end.minus(start)} - $event")
    }

    @JvmStatic
    fun logEvent(category: String, action: String?, label: String?) {
        // Only the local log line is debug-only. Forwarding below happens whenever the host object
        // is set.
        if (DebugFlags.isDebugEnabled()) {
            Log.i(TAG, "Event $category : $action : $label")
        }
        if (::appUtilsApplication.isInitialized) {
            appUtilsApplication.trackAnalyticsEvent(category, action, label)
        }
    }

    /**
     * The event is always forwarded; only the local log line depends on DebugFlags.isDebugEnabled().
     */
    @JvmStatic
    fun logEventWithParams(eventName: String, eventParams: Bundle) {
        if (DebugFlags.isDebugEnabled()) {
            Log.i(TAG, "Event $eventName : $eventParams")
        }
        // Unlike logEvent, there is no isInitialized check here, so a call before initApplication
        // throws.
        appUtilsApplication.trackEvent(eventName, eventParams)
    }

    @JvmStatic
    fun logException(e: Throwable?) {
        if (::appUtilsApplication.isInitialized) {
            appUtilsApplication.recordException(e)
        }
    }

    @JvmStatic
    fun initApplication(app: AppUtilsApplication) {
        appUtilsApplication = app
    }

    @JvmStatic
    fun getVersionName(): String {
        return appUtilsApplication.getAppVersion()
    }

    /**
     * Returns null when Play Services is unavailable for the host Application or when
     * RemoteConfig.instance throws NullPointerException, so callers must handle both.
     */
    @JvmStatic
    fun getRemoteConfig(): RemoteConfig? {
        if (PlayServices.isAvailable(appUtilsApplication.getApplication())) {
            return try {
                RemoteConfig.instance
            } catch (e: NullPointerException) {
                Log.w(TAG, e)
                null
            }
        } else {
            Log.w(TAG, "No google play services, will return null config")
            return null
        }
    }

    @JvmStatic
    fun isPlayServicesAvailable(context: Context?): Boolean {
        return PlayServices.isAvailable(context)
    }

    @JvmStatic
    fun getPackageName(context: Context?): String? {
        var contextFin = context
        // A null context falls back to the host Application, which requires initApplication to
        // have run.
        if (contextFin == null) {
            contextFin = appUtilsApplication.getApplication()
        }
        // Once cached, later calls return this first value even when given a different context.
        if (packageName == null && contextFin != null) {
            packageName =contextFin.packageName
        }
        return packageName
    }

    fun getAppId(): String {
        return appUtilsApplication.getAppIdentifier()
    }
    /**
     * Contract the host app implements; AppUtils delegates to the instance stored by
     * initApplication.
     */
    interface AppUtilsApplication {
        fun getApplication(): Application
        fun getAppVersion(): String
        fun getAppIdentifier(): String
        fun getAppName(): String?


        fun getCountry(): String?
        fun getLanguage(): String?

        fun getConfig(): AppConfig?

        fun getAppDeviceId(): String?

        fun getLocale(): String?

        fun getSetting(settingKey: String?): String?

        fun getNetworkType(wifiOnly: Boolean): String?

        fun log(logMessage: String)

        fun isOnline(): Boolean

        fun isFirstLaunch(): Boolean

        fun isTablet(): Boolean

        fun isLoggingEnabled(): Boolean

        fun isRelease(): Boolean

        fun isDebugBuild(): Boolean

        fun clearCache()

        fun showDialog(activity: Activity, streamIssue: StreamIssue?)

        fun openScreen(context: Activity)

        fun getPreference(s: String?): String?

        fun getDefaultValue(s: String?): String

        fun getStringValue(s: String?): String

        fun getUserAgent(): String
        fun getTimestamp(): Long
        fun getExecutor(): Executor
        fun recordException(t: Throwable?): Unit
        fun isPremium(): Boolean
        fun trackAnalyticsEvent(category: String, action: String?, label: String?): Unit
        fun trackEvent(eventName: String, eventParams: Bundle): Unit
        fun getSvInfo(): String?
        fun getPInfo(): String?
        fun getFeedbackEmail(): String
    }
}
