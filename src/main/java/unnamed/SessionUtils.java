package unnamed;

import android.os.Process;
import android.os.SystemClock;

/**
 * Process facts for log messages about the media service.
 */
public final class SessionUtils {
    private SessionUtils() {
    }

    /** Process id, calling thread and milliseconds since boot, e.g. "pid 123 thread main uptime 4567". */
    public static String getDebugInfo() {
        return "pid " + Process.myPid() + " thread " + Thread.currentThread().getName() + " uptime " + SystemClock.uptimeMillis();
    }

    /** A play position in milliseconds as "mm:ss", or "h:mm:ss" from one hour on: 450000 gives "07:30". */
    public static String formatTime(long millis) {
        long seconds = millis / 1000L;
        long hours = seconds / 3600L;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
    }
}
