/*
 * Carries the matched text and the four-digit year string, and copies only the year into
 * ShowMovieInfo.
 */
package com.bratavex.utils.iptv.nameparser;

class YearResult extends AbstractResult
{
    private String year;
    
    private YearResult(final String matched, final String year) {
        super(matched);
        this.year = year;
    }
    
    static final YearResult of(final String matched, final String year) {
        return new YearResult(matched, year);
    }
    
    static final YearResult empty() {
        return new YearResult(null, null);
    }
    
    @Override
    public void applyTo(final ShowMovieInfo showMovieInfo) {
        // The year stays a string; ShowMovieInfo reports it only when a title was also parsed.
        showMovieInfo.setYear(this.year);
    }
}
