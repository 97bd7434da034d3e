package unnamed

object ProviderPolicy {
    /**
     * Downloads can be switched off from remote config ("download_blocked" = "true"), for
     * example where a store does not allow them.
     */
    @JvmStatic
    fun isDownloadBlocked(): Boolean {
        return AppUtils.getRemoteConfig()?.getString("download_blocked").toBoolean()
    }
}
