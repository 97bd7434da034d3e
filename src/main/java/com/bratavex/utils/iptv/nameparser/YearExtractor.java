/*
 * Finds a release year, either as four bare digits or in parentheses, and returns the last valid
 * hit. Because truncatesInput is false, the parser removes that text wherever it occurs.
 */
package com.bratavex.utils.iptv.nameparser;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class YearExtractor extends AbstractExtractor<YearResult>
{
    @Override
    protected List<String> getPatterns() {
        final List<String> patterns = new ArrayList<String>();
        // Without anchors or boundaries, any four-digit run is a candidate; "12345" yields "1234",
        // which the range check then rejects.
        patterns.add("([0-9]{4})");
        // This pattern is scanned second, so a parenthesised year is added last and wins.
        patterns.add("\\(\\s*([0-9]{4})\\s*\\)");
        return patterns;
    }
    
    @Override
    protected YearResult createResult(final Matcher m) {
        // Group 0 is the whole hit, so for "( 1999 )" the brackets and spaces are removed too.
        final String matched = m.group(0);
        final String strYear = m.group(1);
        try {
            final Integer year = Integer.parseInt(strYear);
            // Field 1 is Calendar.YEAR, so years from 1900 up to next calendar year are kept.
            if (year.compareTo(1900) < 0 || year.compareTo(1 + new GregorianCalendar().get(1)) > 0) {
                return this.createEmptyResult();
            }
            return YearResult.of(matched, strYear);
        }
        catch (NumberFormatException e) {
            return this.createEmptyResult();
        }
    }
    
    @Override
    protected YearResult createEmptyResult() {
        return YearResult.empty();
    }
    
    // Collects every valid year in the input and keeps the last one
    @Override
    public YearResult parse(final String input) {
        final List<YearResult> results = new ArrayList<YearResult>();
        final List<String> patterns = this.getPatterns();
        for (final String pattern : patterns) {
            final Matcher m = Pattern.compile(pattern).matcher(input);
            // find() scans for every hit instead of requiring the full match that the inherited
            // parse uses.
            while (m.find()) {
                final YearResult r = this.createResult(m);
                if (r.isFound()) {
                    results.add(r);
                }
            }
        }
        if (!results.isEmpty()) {
            // For "Movie.2012.(1999)" the hits are 2012, 1999, then (1999); the last one wins, so
            // "(1999)" is what gets removed.
            return results.get(results.size() - 1);
        }
        return this.createEmptyResult();
    }
    
    @Override
    public boolean truncatesInput() {
        return false;
    }
    
    @Override
    public String toString() {
        return "YearExtractor";
    }
}
