/*
 * Gson fills the private fields from the JSON keys named in @SerializedName, and the getters
 * return them, parsing the download count, movie byte size and file size from text. toNumber maps
 * an absent or malformed number to 0, so a missing value and a real zero read the same.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * One subtitle file in an OpenSubtitles REST search answer. Numbers come as strings.
 */
public class OpenSubtitlesResult {
    @SerializedName("IDSubtitleFile")
    private String subtitleId;
    @SerializedName("SubFileName")
    private String fileName;
    @SerializedName("MovieReleaseName")
    private String releaseName;
    @SerializedName("MovieName")
    private String movieName;
    @SerializedName("LanguageName")
    private String language;
    @SerializedName("SubLanguageID")
    private String languageCode;
    @SerializedName("SubDownloadLink")
    private String downloadLink;
    @SerializedName("SubFormat")
    private String format;
    @SerializedName("SubDownloadsCnt")
    private String downloadCount;
    @SerializedName("MovieYear")
    private String movieYear;
    @SerializedName("MovieKind")
    private String movieKind;
    @SerializedName("MovieHash")
    private String movieHash;
    /**
     * getMovieByteSize parses this to a long, since video sizes can pass the int range.
     */
    @SerializedName("MovieByteSize")
    private String movieByteSize;
    @SerializedName("SeriesSeason")
    private String seriesSeason;
    @SerializedName("SeriesEpisode")
    private String seriesEpisode;
    @SerializedName("SubSize")
    private String size;

    public String getFileName() {
        return fileName;
    }

    public String getReleaseName() {
        return releaseName;
    }

    public String getMovieName() {
        return movieName;
    }

    public String getLanguage() {
        return language;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getFormat() {
        return format;
    }

    /**
     * toNumber returns a long, which is narrowed to int here, so "1520" gives 1520.
     */
    public int getDownloadCount() {
        return (int) toNumber(downloadCount);
    }

    public String getMovieYear() {
        return movieYear;
    }

    public String getMovieKind() {
        return movieKind;
    }

    public String getMovieHash() {
        return movieHash;
    }

    /**
     * Kept as a long: "734003200" gives 734003200, and null gives 0.
     */
    public long getMovieByteSize() {
        return toNumber(movieByteSize);
    }

    public String getSeriesSeason() {
        return seriesSeason;
    }

    public String getSeriesEpisode() {
        return seriesEpisode;
    }

    public int getSize() {
        return (int) toNumber(size);
    }

    /** A missing or malformed number counts as 0. */
    private static long toNumber(String value) {
        try {
            // A null value gives 0 before any parsing, and trim lets " 42 " parse as 42.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // Text such as "" or "n/a" throws NumberFormatException and ends up as 0.
            return 0;
        }
    }
}
