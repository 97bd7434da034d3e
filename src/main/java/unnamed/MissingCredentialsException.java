package unnamed;

/**
 * Thrown when a search lacks its connections, criteria or a configured provider.
 */
public class MissingCredentialsException extends SubtitleException {
    public MissingCredentialsException(String message) {
        super(message);
    }
}
