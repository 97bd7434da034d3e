/*
 * Maps each PlaylistFormat to a new parser instance on every call; FormatDetector uses these
 * parsers for their markers and PlaylistLoader for parsing.
 */
package com.bratavex.utils.iptv.m3uparser;

import androidx.annotation.NonNull;

import com.bratavex.utils.iptv.m3uparser.w3u.W3UParser;

import unnamed.ExtInfPlaylistParser;
import unnamed.RssPlaylistParser;
import unnamed.UnsupportedFormatException;

class PlaylistParserFactory {

    static PlaylistParser createParser(@NonNull PlaylistFormat format) throws UnsupportedFormatException {
        // A null format makes this enum switch throw NullPointerException.
        switch (format) {
            case M3U:
                return new ExtInfPlaylistParser();
            case RSS:
                return new RssPlaylistParser();
            case W3U:
                return new W3UParser();
            // Reached only for an enum constant that has no case above.
            default:
                throw new UnsupportedFormatException(format);
        }
    }
}
