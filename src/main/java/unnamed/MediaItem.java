package unnamed;

/**
 * An entry of a parsed IPTV playlist tree: a Channel or a ChannelGroup. Only channels get an icon.
 */
public abstract class MediaItem {
    private final String name;
    private ChannelIcon icon;

    protected MediaItem(String name, ChannelIcon icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return icon == null ? null : icon.getUrl();
    }

    public void setIcon(ChannelIcon icon) {
        this.icon = icon;
    }
}
