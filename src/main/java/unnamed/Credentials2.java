package unnamed;

/**
 * What an OpenSubtitles backend is built from, taken from the SubtitleContext of a search.
 */
public class Credentials2 {
    private final SubtitleContext context;

    public Credentials2(SubtitleContext context) {
        this.context = context;
    }

    /**
     * A search without a context uses the default agent.
     */
    public String getUserAgent() {
        return (context != null ? context : SubtitleContext.create()).getUserAgent();
    }
}
