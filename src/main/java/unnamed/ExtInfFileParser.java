package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratavex.android.utils.FileUtils;
import com.bratavex.utils.iptv.m3uparser.ContentType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an extended M3U file: an optional #EXTM3U header, then per channel a line
 * {@code #EXTINF:<duration> key="value" ...,<name>} followed by the channel's URL line. Other
 * # lines are skipped. group-title puts the channel into the top-level group of that name and
 * tvg-logo gives its icon. The address's extension tells a nested list or a web page from a stream.
 */
class ExtInfFileParser {
    private static final String HEADER = "#EXTM3U";
    private static final String EXTINF = "#EXTINF";
    private static final Pattern attributePattern = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    IptvPlaylist parseFile(@NonNull File file, @NonNull Charset charset, @Nullable String playlistHash)
            throws PlaylistParseException, IOException {
        IptvPlaylist playlist = new IptvPlaylist(playlistHash);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
            boolean started = false;
            String extInf = null;
            int extInfLine = 0;
            int lineNumber = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                line = line.replace("\uFEFF", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Anything else first (an error page, say) means this is no M3U list.
                if (!started && !startsWith(line, HEADER) && !startsWith(line, EXTINF)) {
                    throw new PlaylistParseException("Not an M3U playlist, line " + lineNumber);
                }
                started = true;
                if (startsWith(line, EXTINF)) {
                    extInf = line;
                    extInfLine = lineNumber;
                } else if (!line.startsWith("#") && extInf != null) {
                    addChannel(playlist, extInf, line, extInfLine);
                    extInf = null;
                }
            }
        }
        return playlist;
    }

    private void addChannel(IptvPlaylist playlist, String extInf, String url, int line) {
        int comma = nameSeparator(extInf);
        String name = comma < 0 ? "" : extInf.substring(comma + 1).trim();
        String logo = null;
        String groupTitle = null;
        Matcher m = attributePattern.matcher(comma < 0 ? extInf : extInf.substring(0, comma));
        while (m.find()) {
            String key = m.group(1).toLowerCase();
            if (key.equals("tvg-logo")) {
                logo = m.group(2).trim();
            } else if (key.equals("group-title")) {
                groupTitle = m.group(2).trim();
            }
        }
        ChannelContainer owner = groupTitle == null || groupTitle.isEmpty() ? playlist : playlist.getGroup(groupTitle);
        ChannelIcon icon = logo == null || logo.isEmpty() ? null : new ChannelIcon(playlist.getId(), logo);
        Channel channel = new Channel(name, url, owner, null, icon, new LineLocation(line));
        channel.setType(contentType(url));
        owner.addChannel(channel);
    }

    /** An entry that points to another list is opened as one, and a web page in the browser; anything else plays. */
    private static ContentType contentType(String url) {
        String extension = FileUtils.getFileExtension(url);
        extension = extension == null ? "" : extension.toLowerCase();
        switch (extension) {
            case "m3u":
            case "w3u":
            case "rss":
            case "xml":
                return ContentType.PLAYLIST_RSS;
            case "htm":
            case "html":
                return ContentType.HTML;
            default:
                return ContentType.UNKNOWN;
        }
    }

    /** The first comma outside double quotes: attribute values may hold commas, the name follows it. */
    private static int nameSeparator(String extInf) {
        boolean quoted = false;
        for (int i = 0; i < extInf.length(); i++) {
            char c = extInf.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWith(String line, String tag) {
        return line.regionMatches(true, 0, tag, 0, tag.length());
    }
}
