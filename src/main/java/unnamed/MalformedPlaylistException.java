package unnamed;

import com.google.gson.JsonSyntaxException;

/** A W3U file that is not valid JSON or not of the W3U shape. */
@SuppressWarnings("serial")
public class MalformedPlaylistException extends PlaylistParseException {
    public MalformedPlaylistException(JsonSyntaxException cause) {
        super(cause);
    }
}
