package unnamed;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Builds the path of an OpenSubtitles REST search. The service wants its criteria in alphabetical
 * order, values lower case and URL-encoded: "episode-2/query-show%20name/season-1/sublanguageid-eng".
 * The title, season and episode are searched; the hash and size of the file only when there is no
 * title, as the results are ranked by them afterwards.
 */
final class OpenSubtitlesQuery {
    private OpenSubtitlesQuery() {
    }

    static String buildQuery(SearchQuery query) throws UnsupportedEncodingException {
        StringBuilder path = new StringBuilder();
        if (TextUtils.isEmpty(query.getTitle()) && query.hasMovieHash() && query.hasMovieByteSize()) {
            append(path, "moviebytesize", String.valueOf(query.getMovieByteSize()));
            append(path, "moviehash", query.getMovieHash());
        } else {
            if (query.isEpisode()) {
                append(path, "episode", query.getEpisode());
            }
            append(path, "query", query.getTitle());
            if (query.isEpisode()) {
                append(path, "season", query.getSeason());
            }
        }
        if (query.isFilterByLanguage()) {
            append(path, "sublanguageid", query.getLanguageSettings().getCode());
        }
        return path.toString();
    }

    private static void append(StringBuilder path, String key, String value) throws UnsupportedEncodingException {
        if (value == null) {
            return;
        }
        if (path.length() > 0) {
            path.append('/');
        }
        path.append(key).append('-').append(URLEncoder.encode(value.trim().toLowerCase(Locale.ROOT), "UTF-8").replace("+", "%20"));
    }
}
