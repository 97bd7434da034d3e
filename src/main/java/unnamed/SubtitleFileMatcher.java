package unnamed;

import com.bratavex.media.subtitlesapi.SubtitleFormat;

import java.util.ArrayList;
import java.util.List;

class SubtitleFileMatcher {
    private static final List<String> SUBTITLE_EXTENSIONS;

    static {
        // This static block causes the compiler to create a static constructor
        // that runs once when the vm first loads the class, regardless of
        // how many instances of it will be created later.
        SUBTITLE_EXTENSIONS = new ArrayList<String>();
        // Every SubtitleFormat extension is stored with a leading dot, for example ".srt".
        for (SubtitleFormat format : SubtitleFormat.values()) {
            SUBTITLE_EXTENSIONS.add("." + format.getExtension());
        }
    }

    /**
     * Matches ignoring case and surrounding whitespace; oneFile must not be null.
     */
    final static boolean isSubtitleFile(String oneFile) {
        for (String extension : SUBTITLE_EXTENSIONS) {
            if (oneFile.trim().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
