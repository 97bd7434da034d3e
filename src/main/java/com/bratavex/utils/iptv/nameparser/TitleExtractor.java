/*
 * Treats the remaining text as the title and turns separators into single spaces. The matched text
 * stays raw, so the parser removes exactly what was there.
 */
package com.bratavex.utils.iptv.nameparser;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

class TitleExtractor extends AbstractExtractor<TitleResult>
{
    @Override
    protected List<String> getPatterns() {
        // (.+) under matches() fails only on an empty string or on one containing a line break.
        return Collections.singletonList("(.+)");
    }
    
    @Override
    protected TitleResult createResult(final Matcher m) {
        final String matched = m.group(1);
        final String cleaned = matched.replaceAll("[\\.\\-_]", " ");
        // For example "Show.Name_-." becomes "Show Name": dots, dashes and underscores turn into
        // spaces, runs of spaces collapse, and the ends are trimmed.
        final String clean1 = cleaned.replaceAll("[\\s]+", " ").trim();
        return TitleResult.of(matched, clean1);
    }
    
    @Override
    protected TitleResult createEmptyResult() {
        return TitleResult.empty();
    }
    
    @Override
    public boolean truncatesInput() {
        return false;
    }
    
    @Override
    public String toString() {
        return "TitleExtractor";
    }
}
