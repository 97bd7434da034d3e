package unnamed;

/**
 * Thrown when a subtitle file cannot be downloaded, unpacked or written.
 */
public class SubtitleFileException extends SubtitleException {
    public SubtitleFileException(String message) {
        super(message);
    }

    public SubtitleFileException(Throwable cause) {
        super(cause);
    }
}
