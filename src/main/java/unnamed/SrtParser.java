package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads SubRip or WebVTT cues (SubtitleParser understands both time styles) into a document that
 * writes them back in one format: SubRip when srt is set, WebVTT otherwise.
 */
public class SrtParser {
    private final boolean srt;

    public SrtParser(boolean srt) {
        this.srt = srt;
    }

    public SrtDocument parse(InputStream inputStream, String encoding, long timeOffset) throws IOException {
        return new SrtDocument(new SubtitleParser().parse(inputStream, encoding, timeOffset), srt);
    }
}
