package unnamed;

/** An RSS item description: either the image path found in it, or its plain text. */
class DescriptionValue {
    private final String value;
    private final boolean image;

    private DescriptionValue(String value, boolean image) {
        this.value = value;
        this.image = image;
    }

    static DescriptionValue withImage(String imagePath) {
        return new DescriptionValue(imagePath, true);
    }

    static DescriptionValue withText(String text) {
        return new DescriptionValue(text, false);
    }

    boolean hasImage() {
        return image;
    }

    String getValue() {
        return value;
    }
}
