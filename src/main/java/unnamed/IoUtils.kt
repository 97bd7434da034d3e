package unnamed

import android.util.Log
import java.io.Closeable
import java.io.IOException

object IoUtils {
    /** Closes what is open; a failure to close is only logged. */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.w("IoUtils", e)
        }
    }
}
