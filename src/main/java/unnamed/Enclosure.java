package unnamed;

/** An RSS <enclosure>: its url and MIME type attributes, either of them null when absent. */
class Enclosure {
    private final String type;
    private final String url;

    Enclosure(String type, String url) {
        this.type = type;
        this.url = url;
    }

    String getUrl() {
        return url;
    }

    String getType() {
        return type;
    }

    boolean hasType() {
        return type != null;
    }
}
