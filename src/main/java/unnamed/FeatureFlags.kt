package unnamed

/**
 * Features this build turns on or off.
 */
object FeatureFlags {
    /** The Samsung (Tizen) TV app is offered when a Tizen TV is picked. */
    fun isTizenAppDisabled(): Boolean = false
}
