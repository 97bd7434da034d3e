/*
 * Playlist parse error for an unsupported format, whose message is built on each call from the
 * stored format's name().
 */
package unnamed;

import com.bratavex.utils.iptv.m3uparser.PlaylistFormat;

public class UnsupportedFormatException extends PlaylistParseException {

    private final PlaylistFormat format;

    public UnsupportedFormatException(PlaylistFormat format) {
        this.format = format;
    }

    @Override
    public String getMessage() {
        return "Format not supported: " + format.name();
    }
}
