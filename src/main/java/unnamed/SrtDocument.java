package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;

/**
 * Parsed cues that write as SubRip, or as WebVTT: the "WEBVTT" header and dots in place of the
 * commas before the milliseconds ("00:00:01,500" becomes "00:00:01.500").
 */
public class SrtDocument {
    private final VttDocument document;
    private final boolean srt;

    SrtDocument(VttDocument document, boolean srt) {
        this.document = document;
        this.srt = srt;
    }

    public void writeWithOffset(BufferedWriter writer, long offsetMillis) throws IOException {
        if (srt) {
            document.writeWithOffset(writer, offsetMillis);
            return;
        }
        StringWriter subRip = new StringWriter();
        document.writeWithOffset(new BufferedWriter(subRip), offsetMillis);
        writer.write("WEBVTT\n\n");
        writer.write(subRip.toString().replaceAll("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})", "$1.$2"));
        writer.flush();
    }
}
