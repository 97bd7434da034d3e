package unnamed;

/**
 * Wraps a failure raised while a provider searches or resolves a download.
 */
public class SubtitleSearchException extends SubtitleException {
    public SubtitleSearchException(Throwable cause) {
        super(cause);
    }
}
