package unnamed

/**
 * Reported (not thrown) when Google Play services, needed by the Cast framework, are missing.
 */
class PlayServicesException(message: String) : Exception(message)
