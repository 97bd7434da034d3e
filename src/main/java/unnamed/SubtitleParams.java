package unnamed;

/**
 * What a legacy subtitle search looks for. Each criterion that is set adds one search: the local
 * video file (by hash), the video URL (by hash), name with season, episode and year, the IMDb id
 * (negative for none) and a free title.
 */
public class SubtitleParams {
    private final String filePath;
    private final String fileUrl;
    private final String language;
    private final String name;
    private final String season;
    private final String episode;
    private final String year;
    private final long movieId;
    private final String title;

    public SubtitleParams(String filePath, String fileUrl, String language, String name, String season,
                          String episode, String year, long movieId, String title) {
        this.filePath = filePath;
        this.fileUrl = fileUrl;
        this.language = language;
        this.name = name;
        this.season = season;
        this.episode = episode;
        this.year = year;
        this.movieId = movieId;
        this.title = title;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public String getSeason() {
        return season;
    }

    public String getEpisode() {
        return episode;
    }

    public String getYear() {
        return year;
    }

    public long getMovieId() {
        return movieId;
    }

    public String getTitle() {
        return title;
    }
}
