/*
 * Fixed order: resolution and season/episode cut off the tail first, and title runs last on
 * whatever is left.
 */
package com.bratavex.utils.iptv.nameparser;

public class DefaultExtractorSequence extends ExtractorSequence
{
    public DefaultExtractorSequence() {
        super(new ResolutionExtractor(), new SeasonEpisodeExtractor(), new YearExtractor(), new TitleExtractor());
    }
}
