package unnamed

import android.content.Context

/** Build-flavour services the application hands out through AppUtilsApplication.getConfig(). */
interface AppConfig {
    /** The device's advertising id, or null where there is none. */
    suspend fun getAdvertisingId(context: Context): String?
}
