/*
 * Keeps a private copy of a subtitle list, sorted by the given comparator, and exposes it
 * read-only; the caller's list is not reordered.
 */
package unnamed;

import com.bratavex.media.subtitlesapi.SubtitleOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedSubtitleList {
    private final List<SubtitleOption> subtitles;

    public SortedSubtitleList(List<SubtitleOption> sourceList, Comparator<SubtitleOption> subStringSort) {
        subtitles = new ArrayList<>(sourceList);
        // Collections.sort is stable, so options the comparator ranks equal keep their source
        // order.
        Collections.sort(subtitles, subStringSort);
    }

    public List<SubtitleOption> getSubtitles() {
        return Collections.unmodifiableList(subtitles);
    }
}
