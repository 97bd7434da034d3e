/*
 * Parses a W3U playlist, which is JSON: Gson maps the file into a W3UPlaylist tree, and
 * W3UPlaylistVisitor walks that tree into an IptvPlaylist. Its marker, a line starting with "{",
 * is what lets FormatDetector choose this parser.
 */
package com.bratavex.utils.iptv.m3uparser.w3u;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;

import com.bratavex.utils.iptv.m3uparser.PlaylistParser;

import unnamed.Markers;
import unnamed.MalformedPlaylistException;
import unnamed.PlaylistIoException;
import unnamed.PlaylistParseException;
import unnamed.IptvPlaylist;

public class W3UParser implements PlaylistParser {

    @Override
    public Markers getMarkers() {
        // The true flag makes "{" a prefix test, applied after FormatDetector trims and lowercases
        // the line.
        return new Markers(Arrays.asList(new String[]{"{"}), true);
    }

    @Override
    public IptvPlaylist parse(@NonNull File playLlist, @NonNull Charset cs, @Nullable String execId)
                throws PlaylistParseException, IOException {
            // Try-with-resources closes the reader on every path; an IOException from opening or
            // closing the file propagates directly.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(playLlist), cs)) {
                // For an empty file Gson returns null, which convert turns into an empty playlist.
                W3UPlaylist w3UPlaylist = new Gson().fromJson(reader, W3UPlaylist.class);
                // A new visitor for each parse, because the visitor accumulates state.
                W3UPlaylistVisitor visitor = new W3UPlaylistVisitor(execId);
                return visitor.convert(w3UPlaylist);
            } catch (JsonSyntaxException e) {
                throw new MalformedPlaylistException(e);
            } catch (JsonIOException e2) {
                throw new PlaylistIoException(e2);
            }
        }
}
