package unnamed

/** The app's analytics and crash-report calls (AppUtils.logEvent, logException, ...). */
typealias Analytics = AppUtils
