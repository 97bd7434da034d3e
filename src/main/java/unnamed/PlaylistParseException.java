package unnamed;

/**
 * Base of the failures of reading a playlist's content (as opposed to reading the file).
 */
@SuppressWarnings("serial")
public class PlaylistParseException extends Exception {
    public PlaylistParseException() {
    }

    public PlaylistParseException(String message) {
        super(message);
    }

    public PlaylistParseException(Throwable cause) {
        super(cause);
    }

    public PlaylistParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
