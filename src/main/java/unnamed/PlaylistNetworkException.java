package unnamed;

/** A playlist that failed to parse after the server answered with an error code. */
@SuppressWarnings("serial")
public class PlaylistNetworkException extends PlaylistParseException {
    private final int code;

    public PlaylistNetworkException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
