package unnamed;

/**
 * What an OpenSubtitles backend is built from, taken from the SubtitleContext of a search.
 */
public class OpenSubtitlesCredentials {
    private final SubtitleContext context;

    public OpenSubtitlesCredentials(SubtitleContext context) {
        this.context = context;
    }

    /**
     * A search without a context uses the default agent.
     */
    public String getUserAgent() {
        return (context != null ? context : SubtitleContext.create()).getUserAgent();
    }
}
