/*
 * Holds the parsed season and episode numbers and writes both into ShowMovieInfo together.
 */
package com.bratavex.utils.iptv.nameparser;

class SeasonEpisodeResult extends AbstractResult
{
    private Integer seasonNumber;
    private Integer episodeNumber;
    
    private SeasonEpisodeResult(final String matched, final Integer seasonNumber, final Integer episodeNumber) {
        super(matched);
        this.seasonNumber = seasonNumber;
        this.episodeNumber = episodeNumber;
    }
    
    static final SeasonEpisodeResult of(final String matched, final Integer seasonNumber, final Integer episodeNumber) {
        return new SeasonEpisodeResult(matched, seasonNumber, episodeNumber);
    }
    
    static final SeasonEpisodeResult empty() {
        // All fields are null: not found, and no numbers to apply.
        return new SeasonEpisodeResult(null, null, null);
    }
    
    @Override
    public void applyTo(final ShowMovieInfo showMovieInfo) {
        // The two are set as a pair; getTitle only takes season/episode into account when both are
        // non-null.
        showMovieInfo.setSeasonNumber(this.seasonNumber);
        showMovieInfo.setEpisodeNumber(this.episodeNumber);
    }
}
