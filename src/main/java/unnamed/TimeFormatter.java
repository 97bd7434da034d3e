package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time stamps for log messages.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** The current wall-clock time as " HH:mm:ss.SSS", ready to append to a log message. */
    public static String now() {
        return " " + new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /** A position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60L) % 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
