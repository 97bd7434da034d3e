/*
 * Picks a mediation platform number. Debug mode always gets 1. Otherwise a non-blank configured
 * value for "android_mediation_platform" is used, and if there is none, a random 0 or 1.
 */
package unnamed

import com.bratavex.android.utils.DebugFlags
import kotlin.random.Random

object MediationPlatformSupplier : () -> Int {
    override operator fun invoke(): Int {
        if (DebugFlags.isDebugEnabled()) {
            return 1
        }

        val instance: AppUtils.AppUtilsApplication? = AppUtils.appUtilsApplication
        val fallback = Random.nextInt(2)
        // A non-blank configured value overrides the random choice
        val platform = instance?.getStringValue("android_mediation_platform")
        // A configured value that is not numeric makes toInt throw NumberFormatException.
        return if (platform.isNullOrBlank().not()) platform!!.toInt() else fallback
    }
}
