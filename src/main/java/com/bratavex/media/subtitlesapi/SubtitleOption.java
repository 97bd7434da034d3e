/*
 * Holds one subtitle search result from a provider: what it describes, how to find and download
 * it, and a download count for ranking. Instances come only from createBasic, which keeps a detail
 * page link, or from createFull, which keeps the hash, sizes, download link and format. Most text
 * fields pass through trimToNull on construction. The comparator and the search service read the
 * values through the getters.
 */
package com.bratavex.media.subtitlesapi;

public class SubtitleOption {

    // basic fields
    private final ProviderType provider;
    private final String name;
    private final String language;
    private final String detailUrl;

    // identification
    private String movieHash;
    private long movieByteSize;

    // to search by
    private String kind;
    private String year;

    private String episode;
    private String season;

    // download
    private String downloadUrl;

    // additional
    private final String fileName;
    private int size;

    // hint
    private int downloadCount;


    private SubtitleFormat format;

    /**
     * fileName is stored as given, while the other strings are trimmed. The format string is
     * parsed, so an unknown or null format becomes SubtitleFormat.UNKNOWN.
     */
    private SubtitleOption(ProviderType source, String movieHash, long movieByteSize, String name,
                           String type, String year, String episode, String season,
                           String language, String downloadUrl, String detailUrl, String fileName, String format, int fileSize,
                           int downloadCount) {

        this.provider = source;

        this.movieHash = trimToNull(movieHash);
        this.movieByteSize = movieByteSize;

        this.name = trimToNull(name);
        this.kind = trimToNull(type);
        this.year = trimToNull(year);

        this.episode = trimToNull(episode);
        this.season = trimToNull(season);

        this.language = trimToNull(language);
        this.downloadUrl = trimToNull(downloadUrl);
        this.detailUrl = trimToNull(detailUrl);

        this.fileName = fileName;
        this.format = SubtitleFormat.fromString(format);
        this.size = fileSize;

        this.downloadCount = downloadCount;
    }

    /**
     * Only null and the empty string count as empty; text made only of whitespace counts as
     * non-empty.
     */
    private boolean isNonEmpty(String s) {

        return s != null && !s.equals("");
    }

    /**
     * Trims only non-empty input, so "  en " becomes "en" and null or "" become null, but "   "
     * becomes an empty string.
     */
    private String trimToNull(String input) {

        return isNonEmpty(input) ? input.trim() : null;
    }

    /**
     * Keeps only the provider, name, language and detail page link. The hash and download link are
     * null, the sizes and count are 0, and the format is UNKNOWN.
     */
    public static final SubtitleOption createBasic(ProviderType provider, String name,
                                                   String language, String detailUrl) {

        return new SubtitleOption(provider, null,
                0, name, null,
                null, null, null,
                language, null, detailUrl, null,
                null, 0, 0);
    }

    /**
     * Sets every field except detailUrl, which stays null.
     */
    public static final SubtitleOption createFull(ProviderType source, String movieHash, long movieByteSize, String name,
                                                  String type, String year, String episode, String season,
                                                  String language, String downloadUrl, String fileName, String format, int fileSize, int downloadCount) {

        return new SubtitleOption(source, movieHash, movieByteSize, name, type, year, episode, season, language, downloadUrl, null, fileName, format, fileSize, downloadCount);
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public SubtitleFormat getFormat() {
        return format;
    }

    public String getLanguage() {
        return language;
    }

    public long getMovieByteSize() {
        return movieByteSize;
    }

    public String getMovieHash() {
        return movieHash;
    }

    public String getName() {
        return name;
    }

    public ProviderType getProvider() {
        return provider;
    }

    public int getSize() {
        return size;
    }

    /**
     * A size of 0, as set by createBasic, or any negative value means the size is unknown.
     */
    public boolean isMovieSizeKnown() {

        return movieByteSize > 0;
    }

    /**
     * Checks the trimmed hash, so a hash given as spaces counts as missing.
     */
    public  boolean hasMovieHash() {

        return isNonEmpty(movieHash);
    }


    @Override
    public String toString() {
        // Lists every field; strings that were never set print as null.
        return "SubtitlesOption{" +
                "providerType=" + provider +
                ", movieHash='" + movieHash + '\'' +
                ", movieByteSize=" + movieByteSize +
                ", name='" + name + '\'' +
                ", kind='" + kind + '\'' +
                ", year='" + year + '\'' +
                ", episode='" + episode + '\'' +
                ", season='" + season + '\'' +
                ", language='" + language + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", detailUrl='" + detailUrl + '\'' +
                ", fileName=" + fileName +
                ", format=" + format +
                ", size='" + size + '\'' +
                ", downloadCount=" + downloadCount +
                '}';
    }

}
