/*
 * Entry point that parses a playlist file, either as a format chosen by the caller or, when none
 * is given, as the format FormatDetector guesses. Both paths get a fresh parser from
 * PlaylistParserFactory and pass the file, charset and execId through unchanged.
 */
package com.bratavex.utils.iptv.m3uparser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import unnamed.FormatNotDetectedException;
import unnamed.PlaylistParseException;
import unnamed.IptvPlaylist;

public class PlaylistLoader {

    private IptvPlaylist parseDetected(@NonNull File playlistFile, @NonNull Charset cs, @Nullable String execId)
            throws IOException, PlaylistParseException {
        try {
            // Detection reads the file once, and parsing opens it again from the start.
            return parseAs(playlistFile, cs, execId, FormatDetector.detectFormat(playlistFile, cs));
        } catch (ParserException e) {
            throw new FormatNotDetectedException();
        }
    }

    private IptvPlaylist parseAs(@NonNull File playlistFile, @NonNull Charset cs, @Nullable String execId,
            @NonNull PlaylistFormat format) throws PlaylistParseException, IOException {
        return PlaylistParserFactory.createParser(format).parse(playlistFile, cs, execId);
    }

    public IptvPlaylist parse(@NonNull File playlistFile, @NonNull Charset playlistCharset,
            @Nullable PlaylistFormat playlistFormat, @Nullable String execId) throws PlaylistParseException, IOException {
        // A known format skips detection entirely, so the file is read only once.
        if (playlistFormat != null) {
            return parseAs(playlistFile, playlistCharset, execId, playlistFormat);
        }

        return parseDetected(playlistFile, playlistCharset, execId);
    }
}
