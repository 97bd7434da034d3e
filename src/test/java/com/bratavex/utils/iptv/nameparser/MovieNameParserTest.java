/*
 * Checks that MovieNameParser splits a dotted release name into title, season, episode, year and
 * resolution, and that it leaves a plain frame size alone.
 */
package com.bratavex.utils.iptv.nameparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MovieNameParserTest {

    @Test
    public void parsesReleaseName() throws Exception {
        // The dots in the title are expected to become spaces, and the title is expected to end
        // before the year.
        ShowMovieInfo info = new MovieNameParser().parse("Show.Name.2010.S01E02.720p.HDTV.x264");
        assertEquals("Show Name", info.getTitle());
        assertEquals(Integer.valueOf(1), info.getSeasonNumber());
        assertEquals(Integer.valueOf(2), info.getEpisodeNumber());
        assertEquals("2010", info.getYear());
        assertEquals("720p", info.getResolution());
    }

    @Test
    public void frameSizeIsNoEpisodeAndNameStaysWhole() throws Exception {
        // "640x480" has the digits-x-digits shape, but the test expects no season to be read from
        // it and the name to be kept exactly as it is.
        ShowMovieInfo info = new MovieNameParser().parse("Clip.640x480");
        assertNull(info.getSeasonNumber());
        assertEquals("Clip.640x480", info.getTitle());
    }
}
