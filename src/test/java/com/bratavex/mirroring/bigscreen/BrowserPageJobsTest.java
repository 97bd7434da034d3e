package com.bratavex.mirroring.bigscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;
import com.bratavex.mirroring.bigscreen.videolist.VideoListActivity;
import com.sollano.adsforcast.ExtendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.EncryptionKeyStore;
import unnamed.PrefsHelper;
import unnamed.VideoManager;
import unnamed.WebVideo;

/** Pages from 127.0.0.1 in the browser, and the videos found in them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPageJobsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and its own
     * recorded requests.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Base address with the port and no trailing slash, set in serve; the dispatcher reads it at
     * request time, so the bodies it builds embed the right port.
     */
    private String site;

    @Before
    public void serve() throws Exception {
        // Routes by path prefix, then by exact path; order matters because a G5 watch path also
        // starts with /crunchyroll.com/watch/, so the G5 branch must be checked first.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Any /get path answers with headers only, as a 1000-byte mp4, for HEAD and GET
                // alike; the download test expects this type and size to be listed.
                if (path.startsWith("/get")) {
                    return new MockResponse().setHeader("Content-Type", "video/mp4").setHeader("Content-Length", "1000");
                }
                MockResponse page = new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8");
                // HEAD requests for other paths get the HTML content type with no body, ahead of
                // the 404 fallback.
                if ("HEAD".equals(request.getMethod())) {
                    return page;
                }
                if (path.endsWith(".html")) {
                    return page.setBody("<html><head><title>A</title></head><body><video src=\"v.mp4\"></video></body></html>");
                }
                // This config is written with no spaces around the equals sign, the one below with
                // spaces; the two tests that use them expect both forms to be read.
                if (path.startsWith("/crunchyroll.com/watch/G5/")) {
                    return page.setBody("<script>vilos.config.media={\"metadata\":{\"title\":\"Ep 2\"},\"streams\":[{\"format\":\"adaptive_hls\","
                            + "\"audio_lang\":\"jaJP\",\"hardsub_lang\":\"\",\"url\":\"" + site + "/cr.m3u8\",\"resolution\":\"1080\"}]};</script>");
                }
                if (path.startsWith("/crunchyroll.com/watch/")) {
                    return page.setBody("<script>vilos.config.media = {\"metadata\":{\"title\":\"Ep 1\"},\"streams\":[{\"format\":\"adaptive_hls\","
                            + "\"audio_lang\":\"jaJP\",\"hardsub_lang\":\"\",\"url\":\"" + site + "/cr.m3u8\",\"resolution\":\"1080\"}]};</script>");
                }
                if (path.equals("/freeplayervideo.com/payload")) {
                    // The payload is base64 of a JSON object with a total duration, a folder name
                    // f1 and one segment s0.ts; the test expects it to become a playlist naming
                    // the earlier intercepted segment URL under folder f1.
                    return page.setBody("<div data-payload=\"" + base64("{\"td\":10,\"fl\":\"f1\",\"sg\":[{\"d\":10,\"u\":\"s0.ts\"}]}") + "\"></div>");
                }
                if (path.equals("/freeplayervideo.com/list")) {
                    // The body is a base64-encoded HLS playlist whose single segment is s1.ts on
                    // this server.
                    return page.setBody(base64("#EXTM3U\n#EXTINF:10,\n" + site + "/s1.ts\n#EXT-X-ENDLIST\n"));
                }
                // Reached once the test points the vimeo_player_base property at this server; the
                // config holds one progressive mp4 at 640 by 360.
                if (path.equals("/video/76979871/config")) {
                    return page.setBody("{\"video\":{\"title\":\"V\"},\"request\":{\"files\":{\"progressive\":[{\"url\":\"" + site
                            + "/vimeo.mp4\",\"width\":640,\"height\":360,\"mime\":\"video/mp4\"}]}}}");
                }
                if (path.equals("/player/metadata/video/x7y")) {
                    return page.setBody("{\"qualities\":{\"auto\":[{\"type\":\"application/x-mpegURL\",\"url\":\"" + site + "/dm.m3u8\"}]}}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system pick a free port; site is built from the port actually bound.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        site = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** The browser as ExtendActivity opens it for an address. */
    private ActivityController<WebBrowser> open(String url) {
        // setup runs the activity through create, start and resume, and the Intent ExtendActivity
        // then started is the one the browser is built with.
        ExtendActivity extend = Robolectric.buildActivity(ExtendActivity.class, new Intent().putExtra("extra_url", url)).setup().get();
        return Robolectric.buildActivity(WebBrowser.class, shadowOf(extend).getNextStartedActivity()).setup();
    }

    private static WebView currentView(WebBrowser browser) {
        return browser.getCurrentTab().getWebView();
    }

    /**
     * Polls up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
     * results posted from workers are delivered; on timeout it returns quietly and the following
     * assertions fail instead.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Minimal request stub: it counts as a main-frame request only when an Accept header is
     * present, which is how the tests tell page navigations from subresource fetches.
     */
    private static WebResourceRequest get(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return headers.containsKey("Accept"); }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Copies in 8 KB chunks until read returns -1 at end of stream, then decodes the bytes as
     * UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer, 0, buffer.length)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static String base64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The WebView's tag is the VideoTag the browser gave that tab, and VideoManager keys found
     * videos by it.
     */
    private static List<WebVideo> pageVideos(WebView view) {
        return VideoManager.getInstance().getPageVideos((VideoManager.VideoTag) view.getTag());
    }

    @Test
    public void pageLoadsInTheCurrentTabAndTheTabsComeBackAfterARestart() throws Exception {
        ActivityController<WebBrowser> controller = open(site + "/a.html");
        WebBrowser browser = controller.get();
        WebView view = currentView(browser);
        // The address is loaded right at setup, before any client callback runs.
        assertEquals(site + "/a.html", shadowOf(view).getLastLoadedUrl());
        // The address bar follows onPageStarted, which a Robolectric WebView never fires by
        // itself, so it is called by hand.
        shadowOf(view).getWebViewClient().onPageStarted(view, site + "/a.html", null);
        AutoCompleteTextView bar = browser.findViewById(R.id.address_bar);
        assertEquals(site + "/a.html", bar.getText().toString());

        bar.setText(site + "/b.html");
        // The GO action on the bar loads its text in the same WebView rather than in a new tab.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(site + "/b.html", shadowOf(view).getLastLoadedUrl());
        // With history available, back goes back in the page instead of leaving the activity.
        shadowOf(view).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        FrameLayout fullscreen = browser.findViewById(R.id.fullscreen_container);
        // Showing a custom view makes the full-screen container visible, and the next back press
        // hides it again.
        shadowOf(view).getWebChromeClient().onShowCustomView(new FrameLayout(browser), () -> { });
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        browser.onBackPressed();
        assertEquals(View.GONE, fullscreen.getVisibility());
        // The browser is expected to start the chooser's own createIntent for a result, so its
        // action is what the assertion below sees.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> { }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(browser).getNextStartedActivityForResult().intent.getAction());
        shadowOf(browser).clickMenuItem(R.id.browser_history);
        assertEquals(HistoryActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        // Destroying the activity clears the current tab; a new browser built with no Intent
        // restores the saved tabs and reloads b.html, the last address loaded.
        controller.pause().stop().destroy();
        assertNull(browser.getCurrentTab());
        WebBrowser again = Robolectric.buildActivity(WebBrowser.class).setup().get();
        assertEquals(site + "/b.html", shadowOf(currentView(again)).getLastLoadedUrl());
    }

    @Test
    public void closingAllTabsFromTheTabSwitcherOpensNoNewTab() {
        WebBrowser browser = open(site + "/a.html").get();
        // With the always-close preference set, the switcher's neutral button closes every tab,
        // and with none left the activity finishes instead of opening a blank tab.
        PrefsHelper.putBoolean(browser, "pref.always_close_tabs", true);
        browser.findViewById(R.id.tabs_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        assertNull(browser.getCurrentTab());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void pageScriptMessagesListTheTabsVideosAndShowTheIndicator() throws Exception {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // The intercepted segment lies under folder f2, the same folder name the m3u8Segments
        // message below carries.
        shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get("https://storage.googleapis.com/b2/f2/s0.ts", Collections.emptyMap()));
        String from = "\"from\":\"" + site + "/a.html\",";
        // Each message is JSON as the page script logs it, and from names the page it came from;
        // the test expects three videos, from videoList, videoPlaying and m3u8Segments.
        for (String message : new String[]{"{\"ibMessage\":true,\"type\":\"functionsLoaded\"}",
                "{\"type\":\"log\"," + from + "\"message\":\"started\"}",
                "{\"type\":\"pageInfo\"," + from + "\"title\":\"Page A\",\"poster\":\"p.jpg\"}",
                "{\"type\":\"videoList\"," + from + "\"videoList\":[{\"sources\":[{\"source\":\"v.mp4\",\"mimeType\":\"video/mp4\"}]}]}",
                "{\"type\":\"videoPlaying\"," + from + "\"video\":\"" + site + "/played.mp4\"}",
                "{\"type\":\"m3u8Segments\"," + from + "\"segments\":{\"fl\":\"f2\",\"sg\":[{\"d\":10,\"u\":\"s0.ts\"}]}}"}) {
            // ibjslib is the source name given with every message, as for the page script's own
            // console output.
            chrome.onConsoleMessage(new ConsoleMessage(message, "ibjslib", 1, ConsoleMessage.MessageLevel.LOG));
        }
        View indicator = browser.findViewById(R.id.found_videos);
        waitFor(() -> pageVideos(view).size() == 3);

        assertEquals(View.VISIBLE, indicator.getVisibility());
        List<String> sources = new java.util.ArrayList<>();
        for (WebVideo video : pageVideos(view)) {
            sources.add(video.getOther(0).getSourceUrl());
        }
        // The asserted order is segment playlist first, then the played video, then the page's own
        // list, which is not the order the messages came in; v.mp4 resolves against the from
        // address.
        assertEquals(site + "/played.mp4", sources.get(1));
        assertEquals(site + "/v.mp4", sources.get(2));
        assertTrue(sources.get(0).endsWith(".m3u8"));
        assertTrue(browser.getCurrentTab().isFunctionsLoaded());
        assertEquals("Page A", browser.getCurrentTab().getTitle(true));
        // The relative poster p.jpg resolves against the page address, and that result is what
        // getReferer returns.
        assertEquals(site + "/p.jpg", browser.getCurrentTab().getReferer());
        indicator.performClick();
        Intent list = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), list.getComponent().getClassName());
        // The list screen is handed the tag's name so it can find this page's videos.
        assertEquals(((VideoManager.VideoTag) view.getTag()).getName(), list.getStringExtra("key.page.tag"));
    }

    @Test
    public void thePageScriptIsMadeSureOfAtHalfAndAtEightyPercentOfEveryLoad() {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // Two passes: progress 0 starts a load, 60 and 85 each load the ensure script again, and
        // the loadUrl in between replaces it so the 85 check sees a fresh load of it.
        for (int load = 0; load < 2; load++) {
            chrome.onProgressChanged(view, 0);
            chrome.onProgressChanged(view, 60);
            assertEquals("javascript:" + BrowserWebClient.ensureFunctionScript, shadowOf(view).getLastLoadedUrl());
            view.loadUrl(site + "/a.html");
            chrome.onProgressChanged(view, 85);
            assertEquals("javascript:" + BrowserWebClient.ensureFunctionScript, shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void aPageIsNotGivenTheLocationWhileTheAppMayNotReadIt() {
        WebBrowser browser = open(site + "/a.html").get();
        // Starts as {not called, allowed}, so the asserts prove the callback ran and was passed
        // false.
        boolean[] answer = {false, true};
        shadowOf(currentView(browser)).getWebChromeClient().onGeolocationPermissionsShowPrompt(site,
                (origin, allow, retain) -> { answer[0] = true; answer[1] = allow; });
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Even after the positive button, the answer arrives through the main looper, denying the
        // location while the app holds no location permission.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer[0]);
        assertFalse(answer[1]);
    }

    @Test
    public void interceptedPagesGetThePageScriptAndMediaRequestsAreListed() throws Exception {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A main-frame HTML request is fetched from the server and rewritten, with the script tag
        // inserted right after head and before the page's own title.
        WebResourceResponse page = client.shouldInterceptRequest(view, get(site + "/a.html", Collections.singletonMap("Accept", "text/html")));
        assertTrue(read(page.getData()).startsWith("<html><head>" + EncryptionKeyStore.scriptTag + "<title>A</title>"));
        // Addresses under ibPathPrefix are answered with the app's own script rather than fetched.
        WebResourceResponse script = client.shouldInterceptRequest(view, get(WebBrowser.ibPathPrefix + "ibfunctions.js", Collections.emptyMap()));
        assertTrue(read(script.getData()).contains("window.ibFindAllVideos"));

        // A media request returns null so the WebView loads it itself, while the address is
        // recorded as a page video off the main thread.
        assertNull(client.shouldInterceptRequest(view, get(site + "/media/v.mp4", Collections.emptyMap())));
        waitFor(() -> !pageVideos(view).isEmpty());
        assertEquals(site + "/media/v.mp4", pageVideos(view).get(0).getOther(0).getSourceUrl());
    }

    @Test
    public void segmentPayloadsAndBase64PlaylistsOfPlayerPagesBecomePlaylists() throws Exception {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Seeds a segment address under folder f1 for the payload's fl value to match.
        client.shouldInterceptRequest(view, get("https://storage.googleapis.com/b1/f1/s0.ts", Collections.emptyMap()));
        for (String player : new String[]{"/freeplayervideo.com/payload", "/freeplayervideo.com/list"}) {
            // Both player pages are fetched as main-frame pages, and each is expected to yield one
            // video.
            client.shouldInterceptRequest(view, get(site + player, Collections.singletonMap("Accept", "text/html")));
        }
        waitFor(() -> pageVideos(view).size() == 2);

        StringBuilder playlists = new StringBuilder();
        for (WebVideo video : pageVideos(view)) {
            // Each video's source is a path to a local playlist file, read here from disk.
            playlists.append(new String(java.nio.file.Files.readAllBytes(new java.io.File(video.getOther(0).getSourceUrl()).toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(playlists.toString(), playlists.indexOf("\nhttps://storage.googleapis.com/b1/f1/s0.ts") > 0);
        assertTrue(playlists.toString(), playlists.indexOf("\n" + site + "/s1.ts") > 0);
    }

    @Test
    public void aDownloadLinkThatServesAVideoIsListedForThePage() throws Exception {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        // The given type is octet-stream, so the browser probes the address with HEAD; the mock
        // answers video/mp4 and 1000 bytes, which become the listed type and size.
        shadowOf(view).getDownloadListener().onDownloadStart(site + "/get?id=7", "UA", null, "application/octet-stream", 1000);
        waitFor(() -> !pageVideos(view).isEmpty());

        WebVideo.OtherSource source = pageVideos(view).get(0).getOther(0);
        assertEquals(site + "/get?id=7", source.getSourceUrl());
        assertEquals("video/mp4", source.getContentType());
        assertEquals(1000, source.getFileSize());
        // The first request the server recorded must be that HEAD probe.
        assertEquals("HEAD", server.takeRequest().getMethod());
    }

    @Test
    public void aCrunchyrollPageWrittenWithoutSpacesListsItsVideo() throws Exception {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        // Starting a watch page makes the browser fetch its HTML and read the stream config from
        // it; G5 is served in the no-spaces form.
        shadowOf(view).getWebViewClient().onPageStarted(view, site + "/crunchyroll.com/watch/G5/ep-2", null);
        waitFor(() -> pageVideos(view).size() == 1);
        assertEquals(1, pageVideos(view).size());
        assertEquals(site + "/cr.m3u8", pageVideos(view).get(0).getOther(0).getSourceUrl());
    }

    @Test
    public void siteExtractorsListTheVideosOfVimeoDailymotionAndCrunchyrollPages() throws Exception {
        // The extractors take their base addresses from these system properties; they are cleared
        // in finally so later tests see the defaults.
        System.setProperty("vimeo_player_base", site);
        System.setProperty("dailymotion_base", site);
        try {
            WebBrowser browser = open(site + "/a.html").get();
            WebView view = currentView(browser);
            WebChromeClient chrome = shadowOf(view).getWebChromeClient();
            for (String from : new String[]{"/video/76979871?player=vimeo", "/video/x7y?player=dailymotion"}) {
                // Each listed source is a blob address, and the test expects the videos to carry
                // the addresses read from the mock config and metadata paths instead.
                chrome.onConsoleMessage(new ConsoleMessage("{\"type\":\"videoList\",\"from\":\"" + site + from
                        + "\",\"videoList\":[{\"sources\":[{\"source\":\"blob:" + site + "/b\"}]}]}", "ibjslib", 1, ConsoleMessage.MessageLevel.LOG));
            }
            shadowOf(view).getWebViewClient().onPageStarted(view, site + "/crunchyroll.com/watch/G4/ep-1", null);
            waitFor(() -> pageVideos(view).size() == 3);

            List<String> sources = new java.util.ArrayList<>();
            for (WebVideo video : pageVideos(view)) {
                sources.add(video.getOther(0).getSourceUrl());
            }
            // Sorted because the three lookups finish in no fixed order.
            Collections.sort(sources);
            assertEquals(java.util.Arrays.asList(site + "/cr.m3u8", site + "/dm.m3u8", site + "/vimeo.mp4"), sources);
        } finally {
            System.clearProperty("vimeo_player_base");
            System.clearProperty("dailymotion_base");
        }
    }

    @Test
    public void requestsToAListedHostAreBlocked() throws Exception {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        // The block list loads in the background, so the test waits until the host is listed
        // before intercepting.
        waitFor(() -> AdBlockList.isBlocked("doubleclick.net"));
        BrowserWebClient client = (BrowserWebClient) shadowOf(view).getWebViewClient();
        WebResourceResponse blocked = client.shouldInterceptRequest(view, get("http://doubleclick.net/ad.js", Collections.emptyMap()));
        // A blocked request gets an empty response instead of null, so the WebView never contacts
        // the host.
        assertEquals("", read(blocked.getData()));
        assertEquals(1, client.getNavCount());
    }
}
