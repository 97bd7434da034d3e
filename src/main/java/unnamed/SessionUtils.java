package unnamed;

import android.os.Process;
import android.os.SystemClock;

import java.util.Locale;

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

    /** A playback time as "m:ss", or "h:mm:ss" from an hour on; e.g. 150000 gives "2:30". */
    public static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A seek offset in milliseconds, formatted like a playback time; e.g. 30000 gives "0:30". */
    public static String formatOffset(int millis) {
        return formatTime(millis);
    }
}
