/*
 * Collects the pieces the parser found for one name and decides, when read, what to expose. The
 * parsed title and year are reported only when other parsed data backs them up; otherwise the
 * original name stands in as the title.
 */
package com.bratavex.utils.iptv.nameparser;

public class ShowMovieInfo
{
    private Integer episodeNumber;
    private String resolution;
    private Integer seasonNumber;
    private String title;
    private String year;
    /**
     * The unparsed input, returned as the title whenever the parsed title is not accepted.
     */
    private String originalName;
    
    public ShowMovieInfo(final String originalName) {
        super();
        this.originalName = originalName;
    }
    
    private boolean hasTitle() {
        return TextUtils2.hasText(this.title);
    }
    
    private boolean hasYearValue() {
        return TextUtils2.hasText(this.year);
    }
    
    public Integer getEpisodeNumber() {
        return this.episodeNumber;
    }
    
    public String getResolution() {
        return this.resolution;
    }
    
    public Integer getSeasonNumber() {
        return this.seasonNumber;
    }
    
    public String getTitle() {
        // The parsed title is used only if it has text and either both season and episode or a
        // year are present; "Some Name" with nothing else found returns the original name.
        if (this.hasTitle() && ((this.hasSeasonNumber() && this.hasEpisodeNumber()) || this.hasYear())) {
            return this.title;
        }
        return this.originalName;
    }
    
    public String getYear() {
        // A year without a title is hidden. For input "2010" the year is stripped and no title is
        // set, so getYear returns null and getTitle returns "2010".
        if (!this.hasTitle() && this.hasYearValue()) {
            return null;
        }
        if (this.hasYearValue()) {
            return this.year;
        }
        return null;
    }
    
    public boolean hasEpisodeNumber() {
        return this.getEpisodeNumber() != null;
    }
    
    public boolean hasSeasonNumber() {
        return this.getSeasonNumber() != null;
    }
    
    /**
     * Goes through getYear, so this is false when no title is set, even if a year was parsed.
     */
    public boolean hasYear() {
        return this.getYear() != null;
    }
    
    public void setEpisodeNumber(final Integer episodeNumber) {
        this.episodeNumber = episodeNumber;
    }
    
    public void setResolution(final String resolution) {
        this.resolution = resolution;
    }
    
    public void setSeasonNumber(final Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }
    
    public void setTitle(final String title) {
        this.title = title;
    }
    
    public void setYear(final String year) {
        this.year = year;
    }
    
    @Override
    public String toString() {
        return "ShowMovieInfo [title=" + this.getTitle() + ", seasonNumber=" + this.getSeasonNumber() + ", episodeNumber=" + this.getEpisodeNumber() + ", year=" + this.getYear() + ", resolution=" + this.getResolution() + "]";
    }
}
