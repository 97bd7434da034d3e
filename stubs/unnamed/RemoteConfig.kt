// Stand-in for the remote configuration service (Firebase Remote Config) behind the app's
// RemoteConfig wrapper: no service is reached, so nothing is ever fetched and every key reads as
// unset (null); callers then use their built-in defaults.
package unnamed

class RemoteConfig private constructor() {
    /** Nothing to fetch from: there is no service. */
    fun fetch() {
    }

    fun getString(key: String): String? = null

    companion object {
        @JvmStatic
        val instance: RemoteConfig = RemoteConfig()
    }
}
