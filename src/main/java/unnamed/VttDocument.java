package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The cues of a parsed subtitle, times in microseconds with the parse offset already applied.
 */
public class VttDocument {
    private final long offset;
    private final List<SubtitleCue> cues;

    public VttDocument(long offset, List<SubtitleCue> cues) {
        this.offset = offset;
        this.cues = cues;
    }

    /**
     * Writes the cues back as SubRip with offsetMillis milliseconds in place of the parse offset;
     * a time shifted below zero becomes zero.
     */
    public void writeWithOffset(BufferedWriter writer, long offsetMillis) throws IOException {
        long shift = offsetMillis * 1000L - offset;
        int index = 1;
        for (SubtitleCue cue : cues) {
            writer.write(String.valueOf(index++));
            writer.newLine();
            writer.write(time(cue.start + shift) + " --> " + time(cue.end + shift));
            writer.newLine();
            writer.write(cue.text.toString().trim());
            writer.newLine();
            writer.newLine();
        }
        writer.flush();
    }

    private static String time(long micros) {
        long ms = Math.max(0, micros / 1000L);
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d", ms / 3600000L, ms / 60000L % 60, ms / 1000L % 60, ms % 1000);
    }
}
