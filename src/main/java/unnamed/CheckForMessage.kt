package unnamed

/**
 * State of the one check per process for a message to show the user. The message address comes
 * from remote config ("message_url"); without one nothing is fetched.
 */
object CheckForMessage {
    private var checked = false

    @JvmStatic
    fun isChecked(): Boolean = checked || AppUtils.getRemoteConfig()?.getString("message_url").isNullOrBlank()

    @JvmStatic
    fun setChecked(value: Boolean) {
        checked = value
    }

    @JvmStatic
    fun messageUrl(): String = AppUtils.getRemoteConfig()?.getString("message_url").orEmpty()

    /** Preference key remembering that the message with this id was confirmed. */
    @JvmStatic
    fun promptedKey(id: String): String = "pref.message.prompted.$id"
}
