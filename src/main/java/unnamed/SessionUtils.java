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
}
