/*
 * Recognises season/episode markers in three forms: S01E02, Season 1 Episode 2, and 1x02. Spaces,
 * dashes, underscores or dots may sit between the parts, and the parser cuts the name at the
 * marker.
 */
package com.bratavex.utils.iptv.nameparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

class SeasonEpisodeExtractor extends AbstractExtractor<SeasonEpisodeResult>
{
    @Override
    protected List<String> getPatterns() {
        final List<String> patterns = new ArrayList<String>();
        // The first pattern that fully matches wins, and its result is returned even if
        // createResult rejects the numbers, so later patterns are not tried.
        patterns.add(String.format("(?:.*?)([sS]%s([0-9]+)%s[eE]%s([0-9]+))(?:.*)", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*"));
        patterns.add(String.format("(?:.*?)([sS]eason%s([0-9]+)%s[eE]pisode%s([0-9]+))(?:.*)", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*"));
        patterns.add(String.format("(?:.*?)(([0-9]+)%s[xX]%s([0-9]+))(?:.*)", "[\\s\\-_\\.]*", "[\\s\\-_\\.]*"));
        return patterns;
    }
    
    @Override
    protected SeasonEpisodeResult createResult(final Matcher m) {
        final String matched = m.group(1);
        try {
            // Group 2 is the season and group 3 the episode; a digit run too long for int throws
            // and gives an empty result.
            final Integer season = Integer.valueOf(Integer.parseInt(m.group(2)));
            final Integer episode = Integer.valueOf(Integer.parseInt(m.group(3)));
            // Numbers above 99 count as not found; for example "S100E01" gives an empty result and
            // the name is left as it was.
            if (season.compareTo(99) > 0 || episode.compareTo(99) > 0) {
                return SeasonEpisodeResult.empty();
            }
            return SeasonEpisodeResult.of(matched, season, episode);
        }
        catch (NumberFormatException e) {
            return SeasonEpisodeResult.empty();
        }
    }
    
    @Override
    protected SeasonEpisodeResult createEmptyResult() {
        return SeasonEpisodeResult.empty();
    }
    
    @Override
    public boolean truncatesInput() {
        return true;
    }
    
    @Override
    public String toString() {
        return "SeasonEpisodeExtractor";
    }
}
