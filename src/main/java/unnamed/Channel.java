package unnamed;

import androidx.annotation.NonNull;

import com.bratavex.utils.iptv.m3uparser.ContentType;

/**
 * A playable (or openable) entry of a playlist. The type stays UNKNOWN unless the parser knows it;
 * the location is the playlist line the entry starts on, when the parser records it.
 */
public class Channel extends MediaItem {
    private final String url;
    private final ItemContainer owner;
    private final String subtitleUrl;
    private final LineLocation location;
    private ContentType type = ContentType.UNKNOWN;

    public Channel(String name, String url, ItemContainer owner) {
        this(name, url, owner, null, null, null);
    }

    public Channel(String name, String url, ItemContainer owner, String subtitleUrl, ChannelIcon icon, LineLocation location) {
        super(name, icon);
        this.url = url;
        this.owner = owner;
        this.subtitleUrl = subtitleUrl;
        this.location = location;
    }

    public String getUrl() {
        return url;
    }

    public String getSubtitleUrl() {
        return subtitleUrl;
    }

    public ContentType getType() {
        return type;
    }

    public void setType(ContentType type) {
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {
        return "Channel [name=" + getName() + ", url=" + url + ", type=" + type
                + (location == null ? "" : ", line=" + location.getLine()) + "]";
    }
}
