package unnamed;

/** No format was given and none could be told from the file's lines. */
@SuppressWarnings("serial")
public class FormatNotDetectedException extends PlaylistParseException {
    public FormatNotDetectedException() {
        super("Playlist format was not detected");
    }
}
