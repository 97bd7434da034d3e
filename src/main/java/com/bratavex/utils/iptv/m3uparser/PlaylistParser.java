/*
 * Contract for a single format: getMarkers feeds FormatDetector's recognition, and parse turns a
 * file in the given charset into an IptvPlaylist.
 */
package com.bratavex.utils.iptv.m3uparser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import unnamed.Markers;
import unnamed.PlaylistParseException;
import unnamed.IptvPlaylist;

public interface PlaylistParser {

    Markers getMarkers();

    IptvPlaylist parse(@NonNull File file, @NonNull Charset charset, @Nullable String str) throws PlaylistParseException, IOException;
}
