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
}
