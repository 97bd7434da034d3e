/*
 * Plugs the extended-info playlist format into the PlaylistParser interface: getMarkers supplies
 * the tag used to recognise such files and parse hands the file to ExtInfFileParser.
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

public class ExtInfPlaylistParser implements PlaylistParser {

    @Override
    public Markers getMarkers() {
        final List<String> markers = Arrays.asList(new String[]{"#EXTINF"});
        // The flag passed here is true, while the RSS parser passes false for its marker.
        return new Markers(markers, true);
    }

    @Override
    public IptvPlaylist parse(@NonNull File file, @NonNull Charset charset, @Nullable String playlistHash) throws PlaylistParseException, IOException {
        // A new ExtInfFileParser is created for every call, so no parse state carries over between
        // files; its exceptions propagate unchanged.
        return new ExtInfFileParser().parseFile(file, charset, playlistHash);
    }
}
