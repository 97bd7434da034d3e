package unnamed;

/** The RSS <channel> being read, known by its title. */
class ChannelInfo {
    private final String title;

    private ChannelInfo(String title) {
        this.title = title;
    }

    static ChannelInfo fromTitle(String title) {
        return new ChannelInfo(title);
    }

    String getTitle() {
        return title;
    }
}
