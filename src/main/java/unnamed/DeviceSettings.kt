package unnamed

/** Playback choices that depend on the device setting: whether videos go through the phone's proxy. */
object DeviceSettings {
    /** Initial state of the "play locally" box of the recent-videos screen. */
    @JvmStatic
    fun isPlayLocally(): Boolean = AppSettings.isUseProxy()

    /** The forceProxy argument for playback started outside a screen with such a box. */
    @JvmStatic
    fun getPlaybackSetting(): Boolean = AppSettings.isUseProxy()
}
