package unnamed

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Remembers the activity last resumed, held weakly so a finished screen is not kept alive.
 */
object ActivityTracker {
    private var resumed: WeakReference<Activity>? = null

    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }
}
