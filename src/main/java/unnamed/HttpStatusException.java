package unnamed;

/**
 * A provider answered with a status other than the one expected.
 */
public class HttpStatusException extends SubtitleException {
    public HttpStatusException(int statusCode, String message) {
        super("HTTP " + statusCode + ": " + message);
    }
}
