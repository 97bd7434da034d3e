/*
 * Plugs RSS feeds into the PlaylistParser interface: getMarkers recognises files by the opening of
 * an rss element and parse hands the file to RssFeedParser.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratavex.utils.iptv.m3uparser.PlaylistParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public class RssPlaylistParser implements PlaylistParser {

    @Override
    public Markers getMarkers() {
        final List<String> markers = Arrays.asList(new String[]{"<rss"});
        // Passes false as the flag, where the extended-info parser passes true.
        return new Markers(markers, false);
    }

    @Override
    public IptvPlaylist parse(@NonNull File file, @NonNull Charset charset, @Nullable String playlistHash) throws PlaylistParseException, IOException {
        // A new RssFeedParser is created for every call, so no state carries over between files;
        // its exceptions propagate unchanged.
        return new RssFeedParser().parseFile(file, charset, playlistHash);
    }
}
