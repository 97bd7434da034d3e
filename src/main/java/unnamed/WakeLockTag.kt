package unnamed

/** Tag of the partial wake lock the download manager holds while downloads run. */
object WakeLockTag {
    const val value = "bigscreen:downloads"
}
