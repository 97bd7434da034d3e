package unnamed

/** Set by a socket listener's thread when its transfer ends; the servlet thread polls it. */
class CompletionFlag {
    @Volatile
    var done: Boolean = false
}
