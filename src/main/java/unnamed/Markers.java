package unnamed;

import java.util.List;

/**
 * The line patterns FormatDetector looks for: at the start of a line when startsWith is set,
 * anywhere in it otherwise.
 */
public class Markers {
    private final List<String> patterns;
    private final boolean startsWith;

    public Markers(List<String> patterns, boolean startsWith) {
        this.patterns = patterns;
        this.startsWith = startsWith;
    }

    public List<String> getPatterns() {
        return patterns;
    }

    public boolean isStartsWith() {
        return startsWith;
    }
}
