package unnamed;

/**
 * One subtitle file found by the OpenSubtitles XML-RPC search. The token is the session the
 * search ran in; the download of the file needs it.
 */
public class SubtitleTrack {
    private final String id;
    private final String title;
    private final String fileName;
    private final String format;
    private final String language;
    private final String rating;
    private final long duration;
    private String token;

    public SubtitleTrack(String id, String title, String fileName, String format, String language, String rating, long duration) {
        this.id = id;
        this.title = title;
        this.fileName = fileName;
        this.format = format == null ? "" : format;
        this.language = language;
        this.rating = rating;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFormat() {
        return format;
    }

    public String getLanguage() {
        return language;
    }

    public String getRating() {
        return rating;
    }

    /** The length of the video the subtitle was made for, in milliseconds; 0 when unknown. */
    public long getDuration() {
        return duration;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "SubtitleTrack{id='" + id + "', title='" + title + "', fileName='" + fileName + "', format='" + format
                + "', language='" + language + "', rating='" + rating + "', duration=" + duration + "}";
    }
}
