package unnamed

import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Time texts of the local media lists. */
object DateUtils {
    /** A play time or duration as h:mm:ss, or m:ss under an hour; e.g. 90000 gives "1:30". */
    fun convertLongMillisToStrTime(millis: Long): String {
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds / 60 % 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds)
        }
    }

    /** The date and time a media was last played, in the user's locale. */
    fun recordTime(date: Date): String {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
    }
}
