/*
 * Finds a resolution tag such as 720p. Because truncatesInput is true, the parser then drops the
 * tag and everything after it.
 */
package com.bratavex.utils.iptv.nameparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

class ResolutionExtractor extends AbstractExtractor<ResolutionResult>
{
    @Override
    protected List<String> getPatterns() {
        final List<String> patterns = new ArrayList<String>();
        // A lazy prefix and a greedy tail let matches() cover the whole name; for
        // "Film.2010.720p.x264", group 1 is "720p".
        patterns.add("(?:.*?)((?:1080|720|576|540|480|468)[pP])(?:.*)");
        return patterns;
    }
    
    @Override
    protected ResolutionResult createResult(final Matcher m) {
        final String resolution = m.group(1);
        // The matched text and the stored resolution are the same string.
        return ResolutionResult.of(resolution, resolution);
    }
    
    @Override
    protected ResolutionResult createEmptyResult() {
        return ResolutionResult.empty();
    }
    
    @Override
    public boolean truncatesInput() {
        return true;
    }
    
    @Override
    public String toString() {
        return "ResolutionExtractor";
    }
}
