package unnamed;

import java.net.URI;

/**
 * A channel's image as the playlist gives it, with the id (address) of the playlist it came from.
 */
public class ChannelIcon {
    private final String rootId;
    private final String path;

    public ChannelIcon(String rootId, String path) {
        this.rootId = rootId;
        this.path = path;
    }

    /** A relative path is resolved against the playlist's address; without one it is kept as given. */
    public String getUrl() {
        if (rootId == null) {
            return path;
        }
        try {
            return URI.create(rootId).resolve(path).toString();
        } catch (IllegalArgumentException e) {
            return path;
        }
    }
}
