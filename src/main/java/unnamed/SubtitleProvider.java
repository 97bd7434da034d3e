/*
 * Contract for a subtitle source: search() returns matching options or throws SubtitleException,
 * and accepts() answers yes or no for a credentials object.
 */
package unnamed;

import com.bratavex.media.subtitlesapi.SubtitleOption;

import java.util.List;

/**
 * Different subtitles providers
 */
public interface SubtitleProvider {
    List<SubtitleOption> search(SearchQuery query) throws SubtitleException;

    boolean accepts(OpenSubtitlesCredentials credentials);
}
