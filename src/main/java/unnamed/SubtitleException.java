package unnamed;

/**
 * Root of the checked exceptions the subtitle search and download calls throw.
 */
public class SubtitleException extends Exception {
    public SubtitleException() {
    }

    public SubtitleException(String message) {
        super(message);
    }

    public SubtitleException(Throwable cause) {
        super(cause);
    }
}
