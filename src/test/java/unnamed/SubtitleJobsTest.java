/*
 * Runs the subtitle menu of an IPTV channel against a MockWebServer. Its dispatcher answers for
 * the channel list, the subtitle search and release pages, a zipped download and plain subtitle
 * files. Most tests open the menu through openMenu and pick a source, then assertStartedOnceAfter
 * checks that the menu closed and exactly one not-connected dialog appeared. Other tests feed page
 * subtitles through SubtitleRegistry, or hand a zip back through the system picker by way of the
 * Documents provider. The last test starts the media server with only the subtitle servlet, to
 * check conversion and timing offsets.
 */
package unnamed;

import static com.bratavex.mirroring.bigscreen.iptv.IptvJobsTest.findList;
import static com.bratavex.mirroring.bigscreen.iptv.IptvJobsTest.openChannels;
import static com.bratavex.mirroring.bigscreen.iptv.IptvJobsTest.pickMenuItem;
import static com.bratavex.mirroring.bigscreen.iptv.IptvJobsTest.row;
import static com.bratavex.mirroring.bigscreen.iptv.IptvJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.iptv.IPTVChannelActivity;
import com.bratavex.mirroring.util.connectsdkhelper.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The subtitle jobs, from the subtitle menu an IPTV channel opens before it plays; lists, pages,
 * search answers and subtitle files come from 127.0.0.1. With no device connected, the video
 * then starts at the app's not-connected dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleJobsTest {
    /**
     * Two cues, the second with two text lines. Downloaded files are compared byte for byte
     * against this text.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:02,500\nHello\n\n2\n00:00:03,000 --> 00:00:04,000\nA\nB\n";
    private final MockWebServer server = new MockWebServer();
    private IPTVChannelActivity channels;

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    @Before
    public void start() throws Exception {
        // Answers by path. The release and .srt checks match on prefix and suffix, so their order
        // matters, and anything unmatched gets a one-byte video/mp4 body.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/tv.m3u")) {
                    // Two channels, Movie and Other, each pointing back at this server.
                    return new MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Movie\n" + url("/movie.mp4") + "\n"
                            + "#EXTINF:-1,Other\n" + url("/other.mp4") + "\n");
                }
                if (path.startsWith("/search/")) {
                    // The search path returns an empty JSON array, so it adds no results.
                    return new MockResponse().setBody("[]");
                }
                if (path.startsWith("/subtitles/release")) {
                    // One release entry whose second span, Movie.2020, is the title the results
                    // list is expected to show. Its link leads to the detail page below.
                    return new MockResponse().setBody("<html><body><div id=\"content\"><div class=\"subtitles\"><div class=\"box\"><div class=\"content\">"
                            + "<table><tbody><tr><td class=\"a1\"><a href=\"/subtitles/movie/en\"><span class=\"l\">English</span><span>Movie.2020</span>"
                            + "</a></td><td class=\"a3\">d</td></tr></tbody></table></div></div></div></div></body></html>");
                }
                if (path.equals("/subtitles/movie/en")) {
                    // The detail page's download link points at /dl/en.zip.
                    return new MockResponse().setBody("<html><body><div id=\"content\"><div class=\"subtitle\"><div class=\"box\"><div class=\"left\">"
                            + "<div class=\"header\"><ul><li class=\"clearfix\"><div class=\"download\"><a href=\"/dl/en.zip\">Download</a></div></li></ul></div>"
                            + "<div class=\"details\"><ul><li><strong>Files:</strong> 1</li><li><strong>Downloads:</strong> 1,234</li></ul></div>"
                            + "</div></div></div></div></body></html>");
                }
                if (path.equals("/dl/en.zip")) {
                    // A zip holding a single found.srt entry with the SRT text.
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(zipped)) {
                        zip.putNextEntry(new java.util.zip.ZipEntry("found.srt"));
                        zip.write(SRT.getBytes(StandardCharsets.UTF_8));
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                    return new MockResponse().setBody(new Buffer().write(zipped.toByteArray()));
                }
                if (path.endsWith(".srt")) {
                    return new MockResponse().setBody(SRT);
                }
                return new MockResponse().setHeader("Content-Type", "video/mp4").setBody("x");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        OpenSubtitlesProvider.baseUrl = url("/search/");
        SubsceneParser.baseUrl = url("");
    }

    @After
    public void stop() throws Exception {
        // The app keeps its not-connected dialog across screens while it shows
        for (Dialog shown : ShadowDialog.getShownDialogs()) shown.dismiss();
        server.shutdown();
    }

    /** The channel row's menu, "Subtitles": the subtitle menu opens before the video plays. */
    private VideoSubtitlesDialog openMenu() throws Exception {
        // Loads the two-channel list served above.
        channels = openChannels(url("/tv.m3u"), 2);
        RecyclerView list = channels.findViewById(com.bratavex.mirroring.bigscreen.R.id.iptv_channel_list);
        // The first row's menu button, followed by the subtitles item.
        row(list, 0).findViewById(com.bratavex.mirroring.bigscreen.R.id.channel_menu_button).performClick();
        pickMenuItem(com.bratavex.mirroring.bigscreen.R.id.channel_subtitles);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VideoSubtitlesDialog && ShadowDialog.getLatestDialog().isShowing());
        return (VideoSubtitlesDialog) ShadowDialog.getLatestDialog();
    }

    /** The menu closed after the pick and the video started, once. */
    private static void assertStartedOnceAfter(Dialog menu) throws InterruptedException {
        // The wait ends when the menu is gone and a different dialog containing not_connected_play
        // is on top.
        waitFor(() -> !menu.isShowing() && ShadowDialog.getLatestDialog() != menu && ShadowDialog.getLatestDialog()
                .findViewById(com.bratavex.mirroring.bigscreen.R.id.not_connected_play) != null);
        // Counting every shown dialog catches a second start, which the wait alone would miss.
        int started = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(com.bratavex.mirroring.bigscreen.R.id.not_connected_play) != null) started++;
        }
        assertEquals(1, started);
    }

    @Test
    public void menuBeforePlaybackTakesASubtitleUrlAndClosesOnThePick() throws Exception {
        VideoSubtitlesDialog menu = openMenu();
        // K0 opens a URL prompt. The .srt address entered there must end up in the subtitle cache
        // under its file name, en.srt, with the exact SRT content.
        menu.findViewById(R.id.K0).performClick();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText(url("/en.srt"));
        input.getActionButton(DialogAction.POSITIVE).performClick();
        assertStartedOnceAfter(menu);
        assertEquals(SRT, new String(Files.readAllBytes(new File(SubtitlesManager.getSubtitleCacheDir(), "en.srt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void onlineSearchIsReachableFirstAndItsPickIsDownloaded() throws Exception {
        VideoSubtitlesDialog menu = openMenu();
        View searchRow = menu.findViewById(R.id.H1);
        assertEquals(View.VISIBLE, searchRow.getVisibility());
        searchRow.performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((CheckBox) search.findViewById(R.id.J1)).setChecked(false);
        ((CheckBox) search.findViewById(R.id.Z2)).setChecked(true);
        ((EditText) search.findViewById(R.id.z4)).setText("Movie");
        // The one result expected is the entry from the release page the dispatcher serves, titled
        // by its second span.
        search.findViewById(R.id.G2).performClick();
        RecyclerView results = search.findViewById(R.id.d3);
        // Waits until the adapter holds exactly one result.
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);
        assertEquals("Movie.2020", ((TextView) row(results, 0).findViewById(R.id.b4)).getText().toString());
        // Picking the result downloads the zip, and found.srt must land in the download directory
        // holding the SRT text.
        row(results, 0).performClick();
        assertStartedOnceAfter(menu);
        assertEquals(SRT, new String(Files.readAllBytes(new File(SubtitlesManager.getDownloadDir(), "found.srt").toPath()), StandardCharsets.UTF_8));
    }

    /** The phone's documents app, as the system picker hands its files on: their names and sizes. */
    public static class Documents extends android.content.ContentProvider {
        /**
         * Sizes by display name, filled by a test before the provider is registered; a name that
         * was never put gives a null size.
         */
        static final java.util.Map<String, Integer> files = new java.util.HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row for any query, whatever the projection: the URI's last path segment
            // as the display name and the size registered for it.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), files.get(uri.getLastPathSegment())});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void zipFromTheSystemPickerComesBackThroughTheScreenAndItsSubtitleIsChosen() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // readme.txt is empty and c.srt holds the SRT text, so the entry list has to let the test
        // pick the subtitle out from other files.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("readme.txt"));
            out.putNextEntry(new java.util.zip.ZipEntry("c.srt"));
            out.write(SRT.getBytes(StandardCharsets.UTF_8));
        }
        Uri picked = Uri.parse("content://docs.test/document/b.zip");
        // The zip stream is closed by now, so size() is the complete zip length for the provider
        // to report.
        Documents.files.put("b.zip", zip.size());
        org.robolectric.Robolectric.setupContentProvider(Documents.class, "docs.test");
        VideoSubtitlesDialog menu = openMenu();
        // The content resolver will return the zip bytes for the picked URI.
        shadowOf(channels.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(zip.toByteArray()));
        // U0 starts the picker for a result. The shadow then delivers RESULT_OK with the picked
        // URI, as the system picker would.
        menu.findViewById(R.id.U0).performClick();
        Intent picker = shadowOf(channels).getNextStartedActivityForResult().intent;
        shadowOf(channels).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.S0) != null
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.S0)).getAdapter().getCount() > 0);
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.S0);
        // ListView creates no child rows until it is measured and laid out, so a 1080x2000 pass is
        // forced before the rows are searched.
        files.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 1080, 2000);
        View entry = null;
        for (int i = 0; i < files.getChildCount(); i++) {
            // Keeps the row whose b3 text is c.srt and passes over any other entry.
            if ("c.srt".contentEquals(((TextView) files.getChildAt(i).findViewById(R.id.b3)).getText())) entry = files.getChildAt(i);
        }
        entry.performClick();
        assertStartedOnceAfter(menu);
    }

    @Test
    public void pageSubtitlesAreOfferedWithTheirLanguage() throws Exception {
        // The test waits until the URL is the registry's first entry before opening the menu, so
        // the menu finds it.
        SubtitleRegistry.addSubtitle(url("/page/de.srt"), "German");
        waitFor(() -> !SubtitleRegistry.getUnmodifiableSubtitles().isEmpty()
                && url("/page/de.srt").equals(SubtitleRegistry.getUnmodifiableSubtitles().get(0).getUrl()));
        VideoSubtitlesDialog menu = openMenu();
        // With a page subtitle registered, C1 must be visible.
        View pageRow = menu.findViewById(R.id.C1);
        assertEquals(View.VISIBLE, pageRow.getVisibility());
        pageRow.performClick();
        // The offered list is found in the dialog's views and laid out so its rows exist; the
        // first row must show German in S4.
        ListView offered = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        offered.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        offered.layout(0, 0, 1080, 2000);
        assertEquals("German", ((TextView) offered.getChildAt(0).findViewById(R.id.S4)).getText().toString());
        offered.getChildAt(0).performClick();
        assertStartedOnceAfter(menu);
    }

    @Test
    public void pageSubtitleFetchedBeforePlaybackKeepsItsLanguage() throws Exception {
        String page = url("/page/fr.srt");
        SubtitleRegistry.addSubtitle(page, "French");
        waitFor(() -> !SubtitleRegistry.getUnmodifiableSubtitles().isEmpty()
                && page.equals(SubtitleRegistry.getUnmodifiableSubtitles().get(0).getUrl()));
        // A home screen activity gives downloadSubtitle its context.
        Activity activity = org.robolectric.Robolectric.buildActivity(com.sollano.adsforcast.HomeMainActivity.class).setup().get();
        String[] chosen = new String[2];
        // Downloads the page subtitle for the movie; the callback records the URL and language it
        // selects and ignores errors.
        SubtitlesManager.getInstance().downloadSubtitle(activity, page, new ExtraInfoMediaInfo(new com.connectsdk.core.MediaInfo(
                url("/movie.mp4"), "video/mp4", com.connectsdk.core.MediaInfo.MediaType.VIDEO, "Movie", null, null, null)),
                new SubtitlesManager.Callback() {
                    @Override
                    public void onSubtitleSelected(String url, String language, boolean isLocalFile) {
                        chosen[0] = url;
                        chosen[1] = language;
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public com.connectsdk.core.MediaInfo getMediaInfo() {
                        return null;
                    }
                });
        waitFor(() -> chosen[0] != null);
        // The language given at registration must come back with the selection.
        assertEquals("French", chosen[1]);
    }

    @Test
    public void chosenSubtitleIsConvertedAndServedOnTheSubtitlePathWithTheTimingOffset() throws Exception {
        // Robolectric starts the app anew for each test in one process and its servers pile up on the app's
        // ports: the media server is started here on a free port, with the app's subtitle servlet on its path
        int port;
        // ServerSocket(0) gets a free port and is closed at once so the media server can bind that
        // port.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MediaProxy.startOnPort(port);
        MediaProxy.startServer(java.util.Collections.singletonMap("/subtitle/*", new org.eclipse.jetty.servlet.ServletHolder(new SubtitleServlet())), new java.util.HashMap<>());
        File chosen = new File(SubtitlesManager.getSubtitleCacheDir(), "chosen.vtt");
        // WebVTT with accented letters, written in windows-1252. The served text must decode
        // correctly with the response charset, with the dot before the milliseconds turned into
        // the SRT comma.
        Files.write(chosen.toPath(), "WEBVTT\n\n00:00:01.000 --> 00:00:02.500\nCaf\u00e9 cr\u00e8me br\u00fbl\u00e9e\n".getBytes("windows-1252"));
        // The address built for the file, with null as the second argument. Only its path and
        // query are used, against the bound port.
        java.net.URL served = new java.net.URL(SubtitleServlet.buildSubtitleUrl(chosen.getAbsolutePath(), null));
        String[] body = new String[2];
        // An IOException means the server is not answering yet, so the wait tries again.
        waitFor(() -> {
            try {
                // getFile keeps both the path and the query.
                body[1] = "http://127.0.0.1:" + port + served.getFile();
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(body[1]).openConnection();
                // Decodes with the charset named in Content-Type, by stripping everything up to
                // "charset=".
                body[0] = new String(c.getInputStream().readAllBytes(), c.getContentType().replaceAll(".*charset=", ""));
                return true;
            } catch (java.io.IOException notYet) {
                return false;
            }
        });
        assertTrue(served.getPath(), served.getPath().startsWith("/subtitle/") && served.getPath().endsWith(".srt"));
        // Carriage returns are removed so that CRLF and LF line ends both match.
        assertTrue(body[0], body[0].replace("\r", "").contains("00:00:01,000 --> 00:00:02,500\nCaf\u00e9 cr\u00e8me br\u00fbl\u00e9e\n"));
        // ?t=1500 shifts the 1.000-2.500 cue to 2.500-4.000.
        java.net.HttpURLConnection later = (java.net.HttpURLConnection) new java.net.URL(body[1] + "?t=1500").openConnection();
        assertTrue(new String(later.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("00:00:02,500 --> 00:00:04,000"));
    }
}
