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
}
