package com.bratavex.utils.iptv.m3uparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import unnamed.Channel;
import unnamed.FormatNotDetectedException;
import unnamed.ChannelGroup;
import unnamed.MalformedPlaylistException;
import unnamed.MediaItem;
import unnamed.IptvPlaylist;
import unnamed.PlaylistParseException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a new file in the temporary folder, and the rule removes these files after
     * each test.
     */
    private File write(String text) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private IptvPlaylist parse(String text, PlaylistFormat format) throws Exception {
        return new PlaylistLoader().parse(write(text), StandardCharsets.UTF_8, format, "http://127.0.0.1/lists/tv");
    }

    @Test
    public void parsesDetectedW3u() throws Exception {
        // Station "N" has no url, and the test expects it to be dropped, which leaves the group
        // "G" with a count of 1.
        IptvPlaylist p = parse("{\"name\":\"L\",\"stations\":[{\"name\":\"A\",\"url\":\"http://127.0.0.1/a.m3u8\",\"image\":\"a.png\"}],"
                + "\"groups\":[{\"name\":\"G\",\"stations\":[{\"name\":\"B\",\"url\":\"http://127.0.0.1/b.ts\"},{\"name\":\"N\"}]}]}", null);
        List<MediaItem> items = p.getContainedItems();
        assertEquals(2, items.size());
        assertEquals("http://127.0.0.1/lists/a.png", items.get(0).getImageUrl());
        ChannelGroup g = (ChannelGroup) items.get(1);
        assertEquals(1, g.getCount());
        assertEquals("http://127.0.0.1/b.ts", ((Channel) g.getContainedItems().get(0)).getUrl());
    }

    @Test
    public void parsesDetectedM3u() throws Exception {
        // The quoted group-title contains a comma, but the name is still expected to be "BBC One".
        // An #EXTVLCOPT line between #EXTINF and the url, and the blank line, must not break the
        // pairing of an entry with its url. CNN joins the existing "News, World" group, and "Free"
        // has no group, so it stays at the top level.
        IptvPlaylist p = parse("#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://127.0.0.1/bbc.png\" group-title=\"News, World\",BBC One\n"
                + "#EXTVLCOPT:http-user-agent=x\nhttp://127.0.0.1/bbc.m3u8\n\n#EXTINF:-1,Free\nhttp://127.0.0.1/f.ts\n"
                + "#EXTINF:-1 group-title=\"News, World\",CNN\nhttp://127.0.0.1/cnn.ts\n", null);
        List<MediaItem> items = p.getContainedItems();
        assertEquals(2, items.size());
        ChannelGroup news = (ChannelGroup) items.get(0);
        assertEquals("News, World", news.getName());
        assertEquals(2, news.getCount());
        Channel bbc = (Channel) news.getContainedItems().get(0);
        assertEquals("BBC One", bbc.getName());
        assertEquals("http://127.0.0.1/bbc.m3u8", bbc.getUrl());
        assertEquals("http://127.0.0.1/bbc.png", bbc.getImageUrl());
        Channel free = (Channel) items.get(1);
        assertEquals("Free", free.getName());
        // The entry has no tvg-logo, so no image url is expected.
        assertNull(free.getImageUrl());
    }

    @Test
    public void parsesDetectedRss() throws Exception {
        // The image comes from the src of the escaped img tag in the description and resolves
        // against the base address. Item "X" has no enclosure, so the count of 1 shows that it is
        // dropped.
        IptvPlaylist p = parse("<?xml version=\"1.0\"?>\n<rss><channel><title>T</title>"
                + "<item><title>I</title><description>&lt;img src='i.png'&gt;</description>"
                + "<enclosure url=\"http://127.0.0.1/v.mp4\" type=\"video/mp4\"/></item>"
                + "<item><title>X</title></item></channel></rss>", null);
        ChannelGroup t = (ChannelGroup) p.getContainedItems().get(0);
        assertEquals(1, t.getCount());
        Channel i = (Channel) t.getContainedItems().get(0);
        assertEquals(ContentType.VIDEO, i.getType());
        assertEquals("http://127.0.0.1/lists/i.png", i.getImageUrl());
    }

    @Test
    public void rssSkipsAnElementBeforeItsChannel() throws Exception {
        // The generator element comes before the channel and is expected to be skipped, not taken
        // as the channel.
        IptvPlaylist p = parse("<?xml version=\"1.0\"?>\n<rss><generator>g</generator><channel><title>T</title>"
                + "<item><title>I</title><enclosure url=\"http://127.0.0.1/v.mp4\" type=\"video/mp4\"/></item></channel></rss>", null);
        ChannelGroup t = (ChannelGroup) p.getContainedItems().get(0);
        assertEquals(1, t.getCount());
        assertEquals("http://127.0.0.1/v.mp4", ((Channel) t.getContainedItems().get(0)).getUrl());
    }

    @Test
    public void rejectsWhatIsNotAPlaylist() {
        assertThrows(FormatNotDetectedException.class, () -> parse("hello\n", null));
        // The JSON is recognised as a playlist, but "stations" is not an array, so the expected
        // error is malformed rather than not detected.
        assertThrows(MalformedPlaylistException.class, () -> parse("{\"stations\": 5}", null));
        // A format taken from the address, with an error page for content.
        assertThrows(PlaylistParseException.class, () -> parse("<html>Not found</html>", PlaylistFormat.M3U));
    }
}
