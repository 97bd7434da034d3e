/*
 * Runs subtitle searches against a local MockWebServer. Before each test the OpenSubtitles and
 * Subscene base addresses, both static fields, are pointed at it. Each test queues responses in
 * the order the code will request them. The tests cover result parsing and ranking, the Subscene
 * flow from search to detail page to zip download, the comparator's order and language code
 * lookup.
 */
package com.bratavex.media.subtitlesapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import unnamed.LanguageSettings;
import unnamed.OpenSubtitlesProvider;
import unnamed.SearchContext;
import unnamed.SubtitleSearchConnection;
import unnamed.SearchQuery;
import unnamed.SubsceneParser;
import unnamed.SubtitleContext;
import unnamed.SubtitlesDownloadInfo;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void start() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        OpenSubtitlesProvider.baseUrl = server.url("/search/").toString();
        // The trailing slash is stripped, so paths such as /subtitles/... join without a double
        // slash.
        SubsceneParser.baseUrl = server.url("").toString().replaceAll("/$", "");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Builds an OpenSubtitles option with the given hash and download count, named after the
     * count: option("h", 9) is named n9.
     */
    private static SubtitleOption option(String hash, int downloads) {
        return SubtitleOption.createFull(ProviderType.OPENSUBTITLES, hash, 0, "n" + downloads, null, null, null,
                null, "English", null, null, "srt", 0, downloads);
    }

    @Test
    public void openSubtitlesSearchIsParsedAndRankedByHashThenDownloads() throws Exception {
        // The first result has more downloads (5) but no hash. The second has 1 download but
        // matches the query's hash 00ff.
        server.enqueue(new MockResponse().setBody("[{\"SubFileName\":\"a.srt\",\"MovieReleaseName\":\"Rel.A\","
                + "\"LanguageName\":\"English\",\"SubFormat\":\"srt\",\"SubDownloadsCnt\":\"5\",\"SubDownloadLink\":\"http://127.0.0.1/a.gz\"},"
                + "{\"SubFileName\":\"b.srt\",\"MovieName\":\"Movie\",\"MovieHash\":\"00ff\",\"MovieByteSize\":\"1234\","
                + "\"LanguageName\":\"English\",\"SubFormat\":\"srt\",\"SubDownloadsCnt\":\"1\"}]"));
        SearchQuery query = new SearchQuery();
        query.setName("Movie");
        query.setMovieHash("00ff");
        query.setMovieByteSize(1234);
        query.setLanguage(LanguageSettings.eng);

        List<SubtitleOption> found = SubtitleSearchService.search(Collections.singleton(
                new SubtitleSearchConnection(ProviderType.OPENSUBTITLES, SubtitleContext.create())), query).blockingGet().getSubtitles();

        RecordedRequest request = server.takeRequest();
        // The search path carries the name in lower case and the three-letter language code, and
        // the request sends the fixed X-User-Agent value.
        assertEquals("/search/query-movie/sublanguageid-eng", request.getPath());
        assertEquals("TemporaryUserAgent", request.getHeader("X-User-Agent"));
        assertEquals(2, found.size());
        // The hash match ranks first despite 1 download against 5, and the other result is named
        // by its release name, Rel.A.
        assertEquals("Movie", found.get(0).getName());
        assertEquals("Rel.A", found.get(1).getName());
        assertEquals(SubtitleFormat.SRT, found.get(1).getFormat());
        assertEquals("http://127.0.0.1/a.gz", found.get(1).getDownloadUrl());
    }

    @Test
    public void subsceneSearchKeepsTheLanguageResolvesTheLinkAndUnzipsTheDownload() throws Exception {
        // Each row links to a detail page and holds a language span and a release name. One
        // English and one French row are served.
        String row = "<tr><td class=\"a1\"><a href=\"/subtitles/x/%s\"><span class=\"l\">%s</span><span>Show.S01E02</span></a></td>"
                + "<td class=\"a3\">d</td></tr>";
        // Responses queue in call order: the search page, then the detail page with the zip link,
        // then the zip itself.
        server.enqueue(new MockResponse().setBody("<html><body><div id=\"content\"><div class=\"subtitles\"><div class=\"box\">"
                + "<div class=\"content\"><table><tbody>" + String.format(row, "en", "English") + String.format(row, "fr", "French")
                + "</tbody></table></div></div></div></div></body></html>"));
        server.enqueue(new MockResponse().setBody("<html><body><div id=\"content\"><div class=\"subtitle\"><div class=\"box\"><div class=\"left\">"
                + "<div class=\"header\"><ul><li class=\"clearfix\"><div class=\"download\"><a href=\"/dl/en.zip\">Download</a></div></li></ul></div>"
                + "<div class=\"details\"><ul><li><strong>Files:</strong> 1</li><li><strong>Downloads:</strong> 1,234</li></ul></div>"
                + "</div></div></div></div></body></html>"));
        // The zip holds a text file before the subtitle, and the subtitle sits inside a folder.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("x".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("dir/show.srt"));
            zip.write("1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(StandardCharsets.UTF_8));
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(zipped.toByteArray())));
        SearchQuery query = new SearchQuery();
        query.setName("Show");
        query.setSeason("1");
        query.setEpisode("2");
        query.setLanguage(LanguageSettings.eng);
        SearchContext session = new SearchContext();
        session.addHeader("Cookie", "a=1; b=2");

        List<SubtitleOption> found = SubtitleSearchService.search(new HashSet<>(Arrays.asList(
                new SubtitleSearchConnection(ProviderType.SUBSCENE, SubtitleContext.create(), session))), query).blockingGet().getSubtitles();
        // Only the English row is returned, and its relative href is resolved against the server.
        assertEquals(1, found.size());
        assertEquals("Show.S01E02", found.get(0).getName());
        assertEquals(server.url("/subtitles/x/en").toString(), found.get(0).getDetailUrl());
        // The name, season 1 and episode 2 become Show+S1E2 in the q parameter.
        assertEquals("/subtitles/release?q=Show+S1E2&r=true", server.takeRequest().getPath());

        SubtitlesDownloadInfo link = SubtitleSearchService.requestDownloadLink(session, found.get(0)).blockingGet();
        // The second recorded request is the detail page, sent with the session's cookie.
        assertEquals("a=1; b=2", server.takeRequest().getHeader("Cookie"));
        assertEquals(server.url("/dl/en.zip").toString(), link.getDownloadUrl());

        File written = SubtitleSearchService.download(session, link, tmp.getRoot()).blockingGet();
        // The returned file is the subtitle entry, not the text entry before it, saved under its
        // name without the folder and matching byte for byte.
        assertEquals(new File(tmp.getRoot(), "show.srt"), written);
        assertArrayEquals("1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(written.toPath()));
    }

    @Test
    public void optionsMatchingTheSameHashAreOrderedByDownloadsBothWays() {
        SearchQuery query = new SearchQuery();
        query.setMovieHash("h");
        // other has the most downloads but a different hash.
        SubtitleOption low = option("h", 1), high = option("h", 9), other = option("x", 50);
        // Both input orders give the same result, so the order comes from the comparator and not
        // the input: hash matches by downloads descending, then the rest.
        for (List<SubtitleOption> input : Arrays.asList(Arrays.asList(low, other, high), Arrays.asList(high, other, low))) {
            List<SubtitleOption> sorted = new unnamed.SortedSubtitleList(input, new SubtitleOptionComparator(query)).getSubtitles();
            assertEquals(Arrays.asList(high, low, other), sorted);
        }
    }

    @Test
    public void languageCodesOfServicesAndLocalesMeetOnOneLanguage() {
        // Both three-letter codes for French, fra and fre, give the same entry; the lookup trims
        // and ignores case.
        assertEquals(LanguageSettings.fre, LanguageSettings.fromCode("fra", false));
        assertEquals(LanguageSettings.fre, LanguageSettings.fromCode(" FRE ", false));
        // An unknown code gives null when the second argument is false, and a null code gives
        // undefined when it is true.
        assertEquals(null, LanguageSettings.fromCode("xx1", false));
        assertEquals(LanguageSettings.undefined, LanguageSettings.fromCode(null, true));
    }
}
