package unnamed;

import android.text.TextUtils;
import android.util.Log;

/**
 * What a subtitle search looks for: a title, optionally a season and episode, a language, and the
 * size and OpenSubtitles hash of the video file when they are known.
 */
public class SearchQuery {
    private static final String TAG = "SearchQuery";

    private String title;
    private String season;
    private String episode;
    private LanguageSettings language;
    private long movieByteSize;
    private String movieHash;

    public void setName(String name) {
        this.title = name;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setEpisode(String episode) {
        this.episode = episode;
    }

    public void setLanguage(LanguageSettings language) {
        this.language = language;
    }

    public void setMovieByteSize(long movieByteSize) {
        this.movieByteSize = movieByteSize;
    }

    public void setMovieHash(String movieHash) {
        this.movieHash = movieHash;
    }

    public String getTitle() {
        return title;
    }

    public String getSeason() {
        return season;
    }

    public String getEpisode() {
        return episode;
    }

    /**
     * A query names an episode only when both the season and the episode are given.
     */
    public boolean isEpisode() {
        return !TextUtils.isEmpty(season) && !TextUtils.isEmpty(episode);
    }

    /**
     * No language, or the undefined one, means results of every language are wanted.
     */
    public boolean isFilterByLanguage() {
        return language != null && language != LanguageSettings.undefined;
    }

    public LanguageSettings getLanguageSettings() {
        return language;
    }

    public boolean hasMovieHash() {
        return !TextUtils.isEmpty(movieHash);
    }

    public String getMovieHash() {
        return movieHash;
    }

    /**
     * An unreadable file gives a length of 0, which counts as an unknown size.
     */
    public boolean hasMovieByteSize() {
        return movieByteSize > 0;
    }

    public long getMovieByteSize() {
        return movieByteSize;
    }

    public void logQuery() {
        Log.d(TAG, "Query: " + this);
    }

    @Override
    public String toString() {
        return "SearchQuery{title='" + title + "', season='" + season + "', episode='" + episode
                + "', language=" + language + ", movieByteSize=" + movieByteSize
                + ", movieHash='" + movieHash + "'}";
    }
}
