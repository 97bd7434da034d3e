package unnamed;

/**
 * Reads the counts of a Subscene detail list item, whose own text follows its label: ": 3" for
 * "Files", ": 12,345" for "Downloads".
 */
final class SubsceneSizeParser {
    private SubsceneSizeParser() {
    }

    static int parseFileCount(String text) {
        return parseCount(text);
    }

    static int parseDownloadCount(String text) {
        return parseCount(text);
    }

    /**
     * Takes the first run of digits, ignoring thousands separators; no digits give 0.
     */
    private static int parseCount(String text) {
        if (text == null) {
            return 0;
        }
        String digits = text.replace(",", "").replace(".", "").replaceAll("^\\D*(\\d*).*$", "$1");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
