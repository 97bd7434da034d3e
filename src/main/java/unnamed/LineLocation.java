package unnamed;

/**
 * The 1-based line of the playlist file an entry starts on.
 */
public class LineLocation {
    private final int line;

    public LineLocation(int line) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }
}
