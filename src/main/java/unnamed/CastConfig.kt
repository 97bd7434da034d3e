package unnamed

/**
 * Build-flavour switches of the cast core: this build shows Google Cast errors, checks for Google
 * Play services before using the Cast framework, and scans for Chromecast devices by default.
 */
object CastConfig {
    fun isErrorToastDisabled(): Boolean = false

    fun skipPlayServicesCheck(): Boolean = false

    object Defaults {
        @JvmStatic
        fun castEnabled(): Boolean = true
    }

    /** This build offers downloads; a free flavour would hide them from the video menus. */
    @JvmStatic
    fun isFree(): Boolean = false

    /** This build is the Google Play one (Play services, in-app updates and splits), not the Amazon one. */
    @JvmStatic
    fun isGoogleBuild(): Boolean = true

    @JvmStatic
    fun isAmazonBuild(): Boolean = false

    /** Analytics run only where Google Play services can carry them. */
    @JvmStatic
    fun isAnalyticsEnabled(context: android.content.Context): Boolean = isGoogleBuild() && AppUtils.isPlayServicesAvailable(context)
}
