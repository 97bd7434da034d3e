package unnamed;

import com.google.gson.JsonIOException;

/** A W3U file that could not be read while parsing it. */
@SuppressWarnings("serial")
public class PlaylistIoException extends PlaylistParseException {
    public PlaylistIoException(JsonIOException cause) {
        super(cause);
    }
}
