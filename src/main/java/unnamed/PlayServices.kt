package unnamed

import android.content.Context
import android.content.pm.PackageManager

/** Whether Google Play services are installed and enabled on the device. */
object PlayServices {
    private const val PACKAGE = "com.google.android.gms"

    @JvmStatic
    fun isAvailable(context: Context?): Boolean {
        if (context == null) return false
        return try {
            context.packageManager.getApplicationInfo(PACKAGE, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
