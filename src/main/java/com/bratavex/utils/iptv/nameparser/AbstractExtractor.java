/*
 * Runs a subclass's regexes in list order against the whole input. The first pattern that matches
 * is turned into a result by the subclass, and when no pattern matches, the subclass's empty
 * result is returned.
 */
package com.bratavex.utils.iptv.nameparser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class AbstractExtractor<T extends ParseResult> implements Extractor<T>
{
    @Override
    public T parse(final String input) {
        final List<String> patterns = this.getPatterns();
        for (final String pattern : patterns) {
            final Matcher m = Pattern.compile(pattern).matcher(input);
            // matches() needs the entire string to match, so each subclass pattern pads the
            // captured part with .* on both sides.
            if (m.matches()) {
                return this.createResult(m);
            }
        }
        return this.createEmptyResult();
    }
    
    protected abstract T createResult(final Matcher matcher);
    
    protected abstract T createEmptyResult();
    
    protected abstract List<String> getPatterns();
}
