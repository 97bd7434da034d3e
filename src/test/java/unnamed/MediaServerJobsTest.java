/*
 * Drives the app's embedded media server end to end. setUp starts a local upstream HttpServer
 * whose replies come from the answers map, then restarts the app's servers. Each test asks the
 * server for addresses the app builds, rewritten by local onto the bound port. The upstream
 * records every exchange in seen, so tests can check which headers reached it and whether a repeat
 * request went upstream at all. The helpers open connections without following redirects, read
 * bodies from the input or the error stream, and write throwaway files for the file, subtitle and
 * image jobs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.bratavex.mirroring.bigscreen.ConvertToTsCoroutineKt;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The embedded media server's jobs, through the servlet map WebVideoCasterApplication.startMediaServers
 * registers at the app's start. Upstreams are servers on 127.0.0.1 that the tests start; the LAN address
 * in built URLs is swapped for 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerJobsTest {
    private WebVideoCasterApplication app;
    /**
     * Upstream on a port the system picks; base is the scheme, host and port prefix that every
     * upstream URL in the tests starts with.
     */
    private HttpServer upstream;
    private String base;
    /** Upstream answers by path: status, body, extra headers as name/value pairs. */
    private final Map<String, Object[]> answers = new HashMap<>();
    /**
     * Every exchange the upstream handles is added before it answers. The list is copy-on-write
     * because the server's handler thread adds to it while the test thread reads it.
     */
    private final List<HttpExchange> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back on the next line.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + upstream.getAddress().getPort();
        upstream.createContext("/", ex -> {
            seen.add(ex);
            // Answers are keyed on the path alone, so a query string does not change which reply
            // is sent.
            Object[] a = answers.get(ex.getRequestURI().getPath());
            // A path that was never registered gets 404 with an empty body.
            if (a == null) a = new Object[]{404, new byte[0]};
            // Elements after status and body are name/value pairs, added as response headers
            // before any range slicing.
            for (int i = 2; i < a.length; i += 2) ex.getResponseHeaders().add((String) a[i], (String) a[i + 1]);
            byte[] body = (byte[]) a[1];
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only a 200 answer is sliced; a 302 or an error ignores the Range header.
            if (range != null && (int) a[0] == 200) {
                // substring(6) drops the "bytes=" prefix, so only a closed range "s-e" is handled.
                // For "bytes=0-9" on a 100-byte body, s is 0 and e is 9, giving a 10-byte part and
                // "Content-Range: bytes 0-9/100".
                String[] se = range.substring(6).split("-");
                int s = Integer.parseInt(se[0]), e = Integer.parseInt(se[1]);
                ex.getResponseHeaders().add("Content-Range", "bytes " + s + "-" + e + "/" + body.length);
                byte[] part = new byte[e - s + 1];
                System.arraycopy(body, s, part, 0, part.length);
                body = part;
                // After this only a[0] is read, so the array is swapped for one holding 206; the
                // headers already added stay on the response.
                a = new Object[]{206};
            }
            boolean head = ex.getRequestMethod().equals("HEAD");
            // A length of -1 tells HttpServer there is no body, which covers HEAD and empty
            // answers such as the 302. A length of 0 would mean a chunked body.
            ex.sendResponseHeaders((int) a[0], head || body.length == 0 ? -1 : body.length);
            if (!head) ex.getResponseBody().write(body);
            ex.close();
        });
        upstream.start();
        // Robolectric starts the app anew for each test in one process and nothing exits it: the last
        // server is stopped as exitApp does, and the app's servers start again.
        awaitServerThread();
        MediaProxy.stopServer();
        app.startMediaServers();
        // Waiting again means each test begins only after the new start thread has finished.
        awaitServerThread();
    }

    /** The server binds on its own thread, which names itself once it runs, after startMediaServers returns. */
    private static void awaitServerThread() throws InterruptedException {
        // Polls up to 20 times at 50 ms (one second) for the start thread to appear, then up to
        // 400 times (twenty seconds) for it to end. If it never appears, the second loop exits at
        // once.
        for (int i = 0; i < 20 && !serverThreadRunning(); i++) Thread.sleep(50);
        for (int i = 0; i < 400 && serverThreadRunning(); i++) Thread.sleep(50);
    }

    private static boolean serverThreadRunning() {
        // Scans every live thread, matching either the start thread's name or a thread class whose
        // name ends in ServerThread.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("start_media_servers")
                || t.getClass().getName().endsWith("ServerThread"));
    }

    @After
    public void tearDown() throws Exception {
        // stop(0) closes the upstream without waiting for open exchanges. The media server is
        // stopped as well, so the next setUp has no running server to stop.
        upstream.stop(0);
        MediaProxy.stopServer();
    }

    private void serve(String path, int status, String body, String... headers) {
        serve(path, status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    private void serve(String path, int status, byte[] body, String... headers) {
        // Builds the layout the upstream handler reads: [status, body, name1, value1, ...]. A
        // later call for the same path replaces the earlier answer.
        Object[] a = new Object[2 + headers.length];
        a[0] = status;
        a[1] = body;
        System.arraycopy(headers, 0, a, 2, headers.length);
        answers.put(path, a);
    }

    /** A URL the app built, asked of the server on 127.0.0.1 at the port it bound. */
    private static String local(String builtUrl) {
        Uri u = Uri.parse(builtUrl);
        // Keeps the encoded path and query, so percent-escapes the app put into the URL reach the
        // server unchanged.
        return "http://127.0.0.1:" + MediaProxy.getActivePort() + u.getEncodedPath() + (u.getEncodedQuery() == null ? "" : "?" + u.getEncodedQuery());
    }

    private static HttpURLConnection open(String url, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed here, so a 200 after an upstream 302 shows that the server
        // followed it, not the client.
        c.setInstanceFollowRedirects(false);
        c.setReadTimeout(20000);
        // headers are name/value pairs, as in serve.
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        return c;
    }

    private static int code(String url) {
        try {
            // Any connection failure becomes -1 instead of an exception.
            return open(url).getResponseCode();
        } catch (Exception notYet) {
            return -1;
        }
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        // getInputStream throws for status 400 and above, so error bodies come from
        // getErrorStream. That can be null when there is no body, and then an empty array is
        // returned.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String text(HttpURLConnection c) throws Exception {
        return new String(read(c), StandardCharsets.UTF_8);
    }

    private static File tempFile(byte[] content, String suffix) throws Exception {
        File f = File.createTempFile("media", suffix);
        // deleteOnExit removes the file when the JVM ends, not when the test ends.
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Each byte is i*7 truncated to a byte, so slices taken at different offsets differ. Index
        // 100 holds 700 mod 256 = 188.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    @Test
    public void serverBindsPreferredOrNextPortAndHandsOutThatAddress() throws Exception {
        int port = MediaProxy.getActivePort();
        // The bound port may be later than the preferred one. An unknown path answers 404, and
        // both the server URL and file URLs must carry the bound port.
        assertTrue(port >= MediaProxy.getPort());
        assertEquals(404, code("http://127.0.0.1:" + port + "/nope"));
        assertTrue(MediaProxy.getServerUrl().endsWith(":" + port));
        assertTrue(app.getFileUrl("/sdcard/a.mp4").contains(":" + port + "/file/"));
    }

    @Test
    public void proxyRewritesPlaylistAndPassesHeadersRangesAndRedirects() throws Exception {
        // The key URI is root-relative and the segment is relative to /live/, so both have to be
        // resolved against the playlist address before they are rewritten.
        serve("/live/i.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-KEY:METHOD=AES-128,URI=\"/k.bin\"\n#EXTINF:10,\ns1.ts\n#EXT-X-ENDLIST\n",
                "Content-Type", "application/vnd.apple.mpegurl");
        serve("/live/s1.ts", 200, bytes(100), "Content-Type", "video/mp2t");
        serve("/k.bin", 200, "0123456789abcdef");
        // The 302 points at the segment, so following it yields the segment's 100 bytes.
        serve("/r", 302, "", "Location", base + "/live/s1.ts");
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "http://page/");
        // The Referer passed to buildUrl must reach the upstream on the playlist fetch, which is
        // the first exchange recorded.
        HttpURLConnection c = open(local(app.buildUrl(base + "/live/i.m3u8", headers)));
        assertEquals(200, c.getResponseCode());
        String list = text(c);
        assertEquals("http://page/", seen.get(0).getRequestHeaders().getFirst("Referer"));
        String segment = null;
        for (String line : list.split("\n")) {
            if (line.startsWith("#EXT-X-KEY")) {
                // The quoted URI is cut out and fetched through the server; it must return the key
                // file's 16 characters.
                String key = line.substring(line.indexOf("URI=\"") + 5, line.lastIndexOf('"'));
                assertEquals("0123456789abcdef", text(open(local(key))));
            } else if (!line.startsWith("#") && !line.isEmpty()) {
                segment = line;
            }
        }
        assertTrue(list, segment.contains("/proxy/"));
        // The client's Range goes through the proxy to the upstream, and the upstream's 10-byte
        // slice comes back as 206.
        c = open(local(segment), "Range", "bytes=0-9");
        assertEquals(206, c.getResponseCode());
        assertEquals(10, read(c).length);
        // No headers are given here; the server has to follow the upstream 302 itself.
        c = open(local(app.buildUrl(base + "/r", null)));
        assertEquals(200, c.getResponseCode());
        assertEquals(100, read(c).length);
    }

    @Test
    public void localFileServedWithRangesAndHead() throws Exception {
        byte[] content = bytes(1000);
        String url = local(app.getFileUrl(tempFile(content, ".mp4").getPath()));
        // The range is inclusive: 100 bytes starting at offset 100.
        HttpURLConnection c = open(url, "Range", "bytes=100-199");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
        byte[] part = new byte[100];
        System.arraycopy(content, 100, part, 0, 100);
        assertArrayEquals(part, read(c));
        c = open(url);
        // HEAD must report the full length of 1000 while sending no body.
        c.setRequestMethod("HEAD");
        assertEquals(200, c.getResponseCode());
        assertEquals("1000", c.getHeaderField("Content-Length"));
        assertEquals(0, read(c).length);
    }

    @Test
    public void hlsListBecomesOneDecryptedTransportStreamAsPlaybackRoutesIt() throws Exception {
        // A 16-byte ASCII key and an IV that is zero except for its last byte, which is 1. This
        // matches the IV attribute written into the playlist.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII), iv = new byte[16];
        iv[15] = 1;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // The key tag comes after the first segment, so s1 is sent in the clear and only s2 is
        // encrypted with AES-128-CBC.
        serve("/m.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + base + "/s1.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + base
                + "/k\",IV=0x00000000000000000000000000000001\n#EXTINF:10,\n" + base + "/s2.ts\n#EXT-X-ENDLIST\n");
        serve("/s1.ts", 200, bytes(188));
        // PKCS5 padding turns the 6-byte text into one 16-byte block. The expected output holds
        // the plain text, so the server has to decrypt it and strip the padding.
        serve("/s2.ts", 200, cipher.doFinal("second".getBytes(StandardCharsets.UTF_8)));
        serve("/k", 200, key);
        ExtraInfoMediaInfo info = new ExtraInfoMediaInfo(new MediaInfo(base + "/m.m3u8", "application/x-mpegurl", MediaInfo.MediaType.VIDEO, "t", null, null, null));
        // runBlocking runs the suspending conversion from Java, with the continuation passed as
        // the last argument. The result is an address on the media server.
        String ts = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> ConvertToTsCoroutineKt.convertToTsCoroutine(base + "/m.m3u8", info, cont));
        HttpURLConnection c = open(local(ts), "User-Agent", "wvc_download_UA");
        assertEquals(200, c.getResponseCode());
        assertEquals("video/mpeg", c.getContentType());
        // The expected stream is s1's 188 bytes followed by the decrypted text, in playlist order.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(bytes(188));
        expected.write("second".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected.toByteArray(), read(c));
        // Once an analysis is set on the media info, the built address must end with
        // stream.ts?l=true.
        info.setHlsAnalysis(new HlsPlaylistProxy.PlaylistInfo(true, false, null));
        ts = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> ConvertToTsCoroutineKt.convertToTsCoroutine(base + "/m.m3u8", info, cont));
        assertTrue(ts, ts.endsWith("stream.ts?l=true"));
    }

    @Test
    public void remoteImageThumbnailIsServedAndCached() throws Exception {
        // A blank 400x300 image, encoded as PNG in memory for the upstream to serve.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        serve("/i.png", 200, png.toByteArray(), "Content-Type", "image/png");
        String url = local(ThumbnailServlet.buildThumbnailUrl(base + "/i.png", 100, false));
        HttpURLConnection c = open(url, "User-Agent", "ibthumbnailrequest");
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
        assertTrue(read(c).length > 0);
        // Records the upstream exchange count after the first fetch. The repeated request must
        // leave it unchanged, so the second thumbnail is served without a new download.
        int fetched = seen.size();
        assertEquals(200, open(url, "User-Agent", "ibthumbnailrequest").getResponseCode());
        assertEquals(fetched, seen.size());
    }

    @Test
    public void subtitleShiftsAddUpAndIsServedByGeneratedAddress() throws Exception {
        // One cue, from 1 s to 2 s.
        File srt = tempFile("1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(StandardCharsets.UTF_8), ".srt");
        String url = app.getSubtitleProxyUrl(srt.getPath());
        HttpURLConnection c = open(local(url));
        assertEquals(200, c.getResponseCode());
        assertEquals("text/srt", c.getContentType().split(";")[0]);
        assertTrue(text(c).contains("Hi"));
        // Each ?t=1000 request adds 1000 ms on top of the earlier ones. The first turns 1-2 s into
        // 2-3 s, and the second turns it into 3-4 s.
        assertTrue(text(open(local(url) + "?t=1000")).contains("00:00:02,000 --> 00:00:03,000"));
        assertTrue(text(open(local(url) + "?t=1000")).contains("00:00:03,000 --> 00:00:04,000"));
        c = open(local(url));
        c.setRequestMethod("HEAD");
        assertEquals(200, c.getResponseCode());
        // After a subtitle is selected, a file request carrying getCaptionInfo.sec gets a
        // CaptionInfo.sec header pointing at a generated subtitle, which still serves the cue
        // text.
        app.selectSubtitle(new SubtitleInfo.Builder(url).build());
        c = open(local(app.getFileUrl(tempFile(bytes(10), ".mp4").getPath())), "getCaptionInfo.sec", "1");
        assertEquals(200, c.getResponseCode());
        String caption = c.getHeaderField("CaptionInfo.sec");
        assertTrue(caption, caption.contains("/gensubtitle.srt"));
        assertTrue(text(open(local(caption))).contains("Hi"));
    }

    @Test
    public void corsRelayAnswersAndGivesUpOnUpstream405() throws Exception {
        serve("/a.txt", 200, "hello");
        serve("/no", 405, "");
        MediaInfo info = new MediaInfo(base + "/a.txt", "text/plain", MediaInfo.MediaType.VIDEO, "t", null, null, null);
        // withZeroedUrl gives an address through the relay, which must return the upstream body
        // with Access-Control-Allow-Origin set to *.
        String url = WebVideoCasterApplication.withZeroedUrl(info).getUrl();
        HttpURLConnection c = open(local(url));
        assertEquals(200, c.getResponseCode());
        assertEquals("*", c.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("hello", text(c));
        // The upstream answers this HEAD with 405, and the relay must answer 503 instead of
        // passing the 405 on.
        c = open(local(CorsProxyServlet.toProxyUrl(base + "/no")));
        c.setRequestMethod("HEAD");
        assertEquals(503, c.getResponseCode());
    }

    @Test
    public void receiverPageHandlesEveryCommandTheAppSends() throws Exception {
        // The receiver script is fetched straight from the server, and each command the app sends
        // must appear in it as a case label.
        String js = text(open("http://127.0.0.1:" + MediaProxy.getActivePort() + "/web-receiver/receiver.js"));
        for (String cmd : new String[]{"loadMedia", "play", "pause", "stop", "positionSet", "positionGet", "volumeSet", "volumeGet",
                "speedSet", "getMedia", "subtitlesSet", "subtitlesStop", "subtitlesStyleSet", "rotateCW", "rotateCCW", "disconnect",
                "zoom", "audioTrackSet", "textTrackSet"}) {
            assertTrue(cmd, js.contains("case '" + cmd + "'"));
        }
    }

    @Test
    public void pageRequestHeadersGoWithTheProxiedUrl() throws Exception {
        serve("/v.mp4", 200, bytes(50));
        Map<String, String> headers = new HashMap<>();
        headers.put("referer", "http://page/");
        // The interceptor gets the page request with a lower-case referer header, and the server
        // then holds it for that URL.
        new com.bratavex.mirroring.bigscreen.WebInterceptor().shouldInterceptRequest(null, null, "test", null, null, base + "/v.mp4", headers);
        assertEquals("http://page/", VideoProxyServlet.getReferer(base + "/v.mp4"));
        // buildUrl gets no headers, so the Referer on the last upstream exchange must come from
        // what the interceptor recorded.
        assertEquals(200, open(local(app.buildUrl(base + "/v.mp4", null))).getResponseCode());
        assertEquals("http://page/", seen.get(seen.size() - 1).getRequestHeaders().getFirst("Referer"));
    }

    @Test
    public void slipsInServletRules() throws Exception {
        // A range that starts past the 1000-byte end cannot be satisfied: the answer is 416, with
        // the total size in Content-Range.
        HttpURLConnection c = open(local(app.getFileUrl(tempFile(bytes(1000), ".mp4").getPath())), "Range", "bytes=2000-");
        assertEquals(416, c.getResponseCode());
        assertEquals("bytes */1000", c.getHeaderField("Content-Range"));
        // HEAD on a subtitle address must also answer 200.
        c = open(local(app.getSubtitleProxyUrl(tempFile("1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(StandardCharsets.UTF_8), ".srt").getPath())));
        c.setRequestMethod("HEAD");
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void rangePastTheEndOfALocalFileStopsAtItsLastByte() throws Exception {
        byte[] content = bytes(1000);
        // An end past the file is clipped to the last byte: 900-1999 on 1000 bytes gives 900-999,
        // which is 100 bytes.
        HttpURLConnection c = open(local(app.getFileUrl(tempFile(content, ".mp4").getPath())), "Range", "bytes=900-1999");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 900-999/1000", c.getHeaderField("Content-Range"));
        assertEquals("100", c.getHeaderField("Content-Length"));
        byte[] part = new byte[100];
        System.arraycopy(content, 900, part, 0, 100);
        assertArrayEquals(part, read(c));
    }

    @Test
    public void imageRotatedForCastingIntoTheCacheAndMediaTypesKnown() throws Exception {
        // With no MIME type given, the .m3u8 extension alone must mark the address as HLS.
        assertTrue(MediaTypeUtils.isHls(null, "http://h/live/a.m3u8"));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        serve("/p.png", 200, png.toByteArray(), "Content-Type", "image/png");
        // editImage with 90 writes its result into imageCastCache under the app's cache dir. The
        // address resolved for that file must end in /image.jpg.
        String path = com.bratavex.android.utils.ImageUtils.editImage(base + "/p.png", 90, null);
        assertEquals(new File(app.getCacheDir(), "imageCastCache"), new File(path).getParentFile());
        assertTrue(new File(path).length() > 0);
        assertTrue(app.resolveRemoteUrl(path).endsWith("/image.jpg"));
    }

    @Test
    public void convertPromptConvertsAndRemembersTheChoice() throws Exception {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        List<String> calls = new java.util.ArrayList<>();
        ConvertChoiceListener listener = new ConvertChoiceListener() {
            @Override
            public void onConvert() {
                calls.add("convert");
            }

            @Override
            public void onDontConvert() {
                calls.add("dont");
            }
        };
        ConvertPreferences.showConvertDialog(activity, listener);
        com.afollestad.materialdialogs.MaterialDialog dialog = (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.getCustomView().findViewById(com.bratavex.android.utils.R.id.a)).setChecked(true);
        // Ticking the box at id a and then pressing the positive button must store the choice,
        // which isAlwaysConvertSet then reports.
        android.view.View convert = dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        assertEquals(activity.getString(com.bratavex.mirroring.util.connectsdkhelper.R.string.convert_dialog_convert_button), ((android.widget.TextView) convert).getText().toString());
        convert.performClick();
        assertTrue(ConvertPreferences.isAlwaysConvertSet(activity));
        // With the choice stored, a second call reports convert again without any click, so the
        // list holds two entries.
        ConvertPreferences.showConvertDialog(activity, listener);
        assertEquals(java.util.Arrays.asList("convert", "convert"), calls);
    }

    @Test
    public void failedPlaylistInspectionStillContinuesTheCast() throws Exception {
        androidx.appcompat.app.AppCompatActivity activity = org.robolectric.Robolectric.buildActivity(com.bratavex.mirroring.bigscreen.SettingsActivity.class).setup().get();
        // A stream.ts address under the HLS prefix, with an id the server does not know, so
        // inspecting its playlist fails.
        ExtraInfoMediaInfo info = new ExtraInfoMediaInfo(new MediaInfo(HlsProxyServlet.getServerPlusPrefix() + "unknown/stream.ts",
                "application/x-mpegurl", MediaInfo.MediaType.VIDEO, "t", null, null, null));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> com.bratavex.mirroring.bigscreen.RouteThroughPhoneCoroutineKt.routeThroughPhoneCoroutine(activity, info, 0L, 0L, false, cont));
        android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Polls for up to ten seconds, running the main looper each time so main-thread work
        // queued by the cast can run and close the progress dialog.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertTrue(!progress.isShowing());
    }
}
