/*
 * Guesses a playlist file's format by reading it line by line, trimming and lowercasing each line,
 * and testing it against the marker patterns that each format's parser supplies through
 * PlaylistParserFactory. Formats are tried in the fixed order W3U, RSS, M3U, so a line that
 * matches several formats resolves to the earliest. Depending on its isStartsWith flag, a Markers
 * set matches as a line prefix or as a substring. Every failure raised inside the try, including
 * reaching end of file with no match, reaches callers as WrappedParserException.
 */
package com.bratavex.utils.iptv.m3uparser;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.Markers;
import unnamed.UnsupportedFormatException;

class FormatDetector {

    // The first non-empty line that matches a format's markers decides the format.
    static PlaylistFormat detectFormat(@NonNull File playlistFile, @NonNull Charset charset) throws ParserException, IOException {
        BufferedReader reader = null;
        try {
            // Built before the file is opened, so an unsupported format fails without reading
            // anything, and it is wrapped like any other error.
            LinkedHashMap<PlaylistFormat, Markers> markers = buildDetectors();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(playlistFile), charset));
            while (true) {
                String currentLine = reader.readLine();
                // End of file with no matching line means no format was recognised; the thrown
                // exception is caught and wrapped below.
                if (currentLine == null) {
                    throw new UnknownFormatException();
                }
                // Markers are normalised the same way below, so matching ignores case and
                // surrounding whitespace; for example, " {" becomes "{" and selects W3U.
                currentLine = currentLine.trim().toLowerCase();
                if (currentLine.equals("")) {
                    continue;
                }
                // A non-empty line that matches no format falls through to the next line, so a
                // file can be read to its end.
                for (Map.Entry<PlaylistFormat, Markers> playlistFormatMarkersEntry : markers.entrySet()) {
                    Markers currentMarkers = playlistFormatMarkersEntry.getValue();
                    Iterator<String> it = currentMarkers.getPatterns().iterator();
                    while (it.hasNext()) {
                        String currentMarker = it.next().trim().toLowerCase();
                        // In prefix mode, a line that does not start with the marker gets no
                        // substring test.
                        if (currentMarkers.isStartsWith() && currentLine.startsWith(currentMarker)) {
                            return playlistFormatMarkersEntry.getKey();
                        } else if (!(currentMarkers.isStartsWith() || !currentLine.contains(currentMarker))) {
                            return playlistFormatMarkersEntry.getKey();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The UnknownFormatException thrown above is wrapped here too; only an IOException
            // from close in the finally block escapes unwrapped.
            throw new WrappedParserException(e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private static LinkedHashMap<PlaylistFormat, Markers> buildDetectors() throws UnsupportedFormatException {
        // This order is the priority order, and the LinkedHashMap keeps it during iteration.
        List<PlaylistFormat> formats = Arrays.asList(new PlaylistFormat[]{PlaylistFormat.W3U, PlaylistFormat.RSS, PlaylistFormat.M3U});
        LinkedHashMap<PlaylistFormat, Markers> detectors = new LinkedHashMap();
        for (PlaylistFormat format : formats) {
            // The factory creates a fresh parser just to read its markers.
            detectors.put(format, PlaylistParserFactory.createParser(format).getMarkers());
        }
        return detectors;
    }
}
