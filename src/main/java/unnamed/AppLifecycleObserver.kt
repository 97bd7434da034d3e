package unnamed

import android.content.Context

/**
 * Start-up hook of the app's flavour helper, and the advertising id it looks up.
 */
interface AppLifecycleObserver {
    fun onStart()

    /**
     * The device's advertising id, or null when the user limits ad tracking.
     */
    suspend fun getDeviceAdId(context: Context): String?
}
