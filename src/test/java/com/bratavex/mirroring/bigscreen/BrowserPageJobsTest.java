package com.bratavex.mirroring.bigscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;
import com.bratavex.mirroring.bigscreen.db.UserAgentPreset;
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

import com.bratavex.mirroring.bigscreen.videolist.VideoListActivity;
import com.sollano.adsforcast.ExtendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.AppSettings;
import unnamed.BrowserPreferences;
import android.preference.PreferenceManager;

/**
 * The browser's page jobs on pages served from 127.0.0.1: user agents, tabs and popups, address-bar
 * suggestions and the search engine, the long-press menu, page dialogs and SSL errors. A WebView runs
 * no script here, so the tests feed the clients what a page would produce.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserPageJobsTest {
    private MockWebServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/complete/search")) {
                    return new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8")
                            .setBody("[\"tv\",[\"tv show\",\"tv guide\"]]");
                }
                return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><head><title>T</title></head></html>");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(BrowserPreferences.PREF_SERVICE_HOST, base.substring(0, base.length() - 1)).commit();
        UserAgentManager.setCachedUserAgent(null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static WebBrowser open(String url) {
        WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        ShadowLooper.idleMainLooper();
        return browser;
    }

    static WebView page(WebBrowser browser) {
        return (WebView) ((ViewGroup) browser.findViewById(R.id.web_view_container)).getChildAt(0);
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView tv : find(list.getChildAt(i), TextView.class)) {
                if (text.contentEquals(tv.getText())) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    static int tabCount(WebBrowser browser) {
        return Integer.parseInt(((TextView) browser.findViewById(R.id.tabs_button)).getText().toString());
    }

    @Test
    public void userAgentChosenInTheMenuDialogIsAppliedToThePage() {
        WebBrowser browser = open(base + "a.html");
        WebView view = page(browser);
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        String own = view.getSettings().getUserAgentString();

        assertTrue(shadowOf(browser).clickMenuItem(R.id.browser_user_agent));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.user_agent_list);
        layout(list);
        rowWithText(list, UserAgentPreset.IPAD_IOS12.getLabel()).findViewById(R.id.agent_row).performClick();
        ShadowLooper.idleMainLooper();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(UserAgentPreset.IPAD_IOS12.getUserAgentString(), view.getSettings().getUserAgentString());
        assertFalse(own.equals(view.getSettings().getUserAgentString()));
    }

    @Test
    public void pageWithoutCastSupportPromptsToSwitchTheUserAgent() {
        WebBrowser browser = open(base + "a.html");
        WebView view = page(browser);
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ShadowLooper.idleMainLooper();
        shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "Uncaught TypeError: Cannot read property 'cast' of undefined", base + "a.html", 3, ConsoleMessage.MessageLevel.ERROR));
        ShadowLooper.idleMainLooper();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(view).getWebViewClient().onPageStarted(view, base + "a.html", null);
        assertEquals(UserAgentPreset.IPAD_IOS12.getUserAgentString(), view.getSettings().getUserAgentString());

        // a site listed for a preset gets it unless the user chose an agent; transparent mode turns presets off
        UserAgentManager.setCachedUserAgent(null);
        assertEquals(UserAgentPreset.IPAD_IOS12.getUserAgentString(), UserAgentManager.getUserAgentForUrl("https://www.hgtv.com/shows"));
        assertNull(UserAgentManager.getUserAgentForUrl(base + "a.html"));
    }

    @Test
    public void popupsBecomeTabsAndTheTabSwitcherSelectsClosesAndAdds() {
        WebBrowser browser = open(base + "a.html");
        WebView view = page(browser);
        assertEquals(1, tabCount(browser));

        // a popup opened by a tap becomes a tab at once; one without a tap is refused
        WebView.WebViewTransport transport = view.new WebViewTransport();
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabCount(browser));
        assertEquals(transport.getWebView(), page(browser));
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, view.new WebViewTransport()));
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabCount(browser));

        // in popup-tab mode the popup is offered with a snackbar, whose action keeps it as a tab
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putBoolean(BrowserPreferences.PREF_POPUP_TAB_MODE, true).commit();
        WebView.WebViewTransport offered = view.new WebViewTransport();
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, offered));
        ShadowLooper.idleMainLooper();
        WebView popup = offered.getWebView();
        shadowOf(popup).getWebViewClient().onPageStarted(popup, base + "pop.html", null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabCount(browser));
        browser.findViewById(R.id.snackbar_action).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, tabCount(browser));
        assertEquals(popup, page(browser));

        browser.findViewById(R.id.tabs_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog switcher = ShadowDialog.getLatestDialog();
        ListView rows = find(switcher.getWindow().getDecorView(), ListView.class).get(0);
        layout(rows);
        assertEquals(4, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.tab_close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabCount(browser));
        layout(rows);
        rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.tab_row).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, tabCount(browser));
    }

    @Test
    public void addressBarSuggestsFromTheServiceAndSearchesWithTheChosenEngine() throws Exception {
        AppSettings.putStringPref(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.search_engine), "BING");
        WebBrowser browser = open(base + "a.html");
        AutoCompleteTextView address = browser.findViewById(R.id.address_bar);
        // typing filters on a worker thread in Android; Robolectric's Filter runs on the caller's thread
        Thread typing = new Thread(() -> ((android.widget.Filterable) address.getAdapter()).getFilter().filter("tv"));
        typing.start();
        typing.join();
        ShadowLooper.idleMainLooper();
        assertEquals("requests " + server.getRequestCount(), 2, address.getAdapter().getCount());
        assertEquals("tv show", address.getAdapter().getItem(0));
        assertTrue(server.takeRequest().getPath().startsWith("/complete/search?client=chrome&q=tv"));

        View row = address.getAdapter().getView(0, null, (ViewGroup) address.getParent());
        row.findViewById(R.id.url_item_add_to_playlist).performClick();
        assertEquals("https://www.bing.com/search?q=tv+show", shadowOf(page(browser)).getLastLoadedUrl());
    }

    static void longPressAndChoose(WebView view, int type, String extra, int item) {
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        assertTrue(view.showContextMenu());
        ShadowLooper.idleMainLooper();
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        layout(items);
        assertEquals(2, items.getCount());
        items.performItemClick(items.getChildAt(item), item, items.getItemIdAtPosition(item));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressOnLinkOpensTabOrPopupAndOnImageCastsOrDownloads() throws Exception {
        WebBrowser browser = open(base + "a.html");
        WebView view = page(browser);
        longPressAndChoose(page(browser), WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "b.html", 0);
        assertEquals(2, tabCount(browser));
        assertEquals(base + "b.html", shadowOf(page(browser)).getLastLoadedUrl());
        longPressAndChoose(page(browser), WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "c.html", 1);
        assertEquals(3, tabCount(browser));
        assertEquals(base + "c.html", shadowOf(page(browser)).getLastLoadedUrl());

        // one image source is cast at once: with no device connected the connect dialog offers to connect
        longPressAndChoose(page(browser), WebView.HitTestResult.IMAGE_TYPE, base + "i.png", 0);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(2131362117) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(2131362117));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        longPressAndChoose(page(browser), WebView.HitTestResult.IMAGE_TYPE, base + "i.png", 1);
        java.io.File file = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "i.png");
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(file.exists());
    }

    @Test
    public void pageConfirmDialogAnswersThePageAndSslErrorsCanBeRemembered() {
        WebBrowser browser = open(base + "a.html");
        WebView view = page(browser);
        JsResult answer = new JsResult(r -> { });
        assertTrue(shadowOf(view).getWebChromeClient().onJsConfirm(view, base + "a.html", "Leave?", answer));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(2131361995).performClick();
        assertTrue(((android.widget.CheckBox) dialog.findViewById(2131361994)).isChecked());
        dialog.findViewById(2131362426).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(answer.getResult());
        assertTrue(AppSettings.isForceLandscape());
        // "don't show again": later confirms are answered no, with a snackbar
        JsResult later = new JsResult(r -> { });
        shadowOf(view).getWebChromeClient().onJsConfirm(view, base + "a.html", "Again?", later);
        assertTrue(shadowOf(later).wasCancelled());
        ShadowLooper.idleMainLooper();
        assertNotNull(browser.findViewById(R.id.snackbar_text));

        final int[] proceeded = {0};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0]++;
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("127.0.0.1", "test", "20200101000000Z", "20300101000000Z"), "https://127.0.0.1:8443/");
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, error);
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        assertEquals(1, proceeded[0]);
        assertTrue(AppDatabase.isSslIgnored("127.0.0.1"));
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, error);
        ShadowLooper.idleMainLooper();
        assertEquals(2, proceeded[0]);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingsOfferTheBrowserChoices() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        androidx.preference.PreferenceFragmentCompat screen = (androidx.preference.PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        for (String key : new String[]{"pref.browser_background_videos", BrowserPreferences.PREF_NO_USER_AGENT_PROMPT,
                BrowserPreferences.PREF_POPUP_WITHOUT_GESTURE, BrowserPreferences.PREF_POPUP_TAB_MODE}) {
            assertNotNull(key, screen.findPreference(key));
        }
    }
import org.robolectric.android.controller.ActivityController;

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
import unnamed.VideoManager;
import unnamed.WebVideo;

/** Jobs of issue 12 (1-6): pages from 127.0.0.1 in the browser, and the videos found in them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPageJobsTest {
    private final MockWebServer server = new MockWebServer();
    private String site;

    @Before
    public void serve() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/get")) {
                    return new MockResponse().setHeader("Content-Type", "video/mp4").setHeader("Content-Length", "1000");
                }
                MockResponse page = new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8");
                if ("HEAD".equals(request.getMethod())) {
                    return page;
                }
                if (path.endsWith(".html")) {
                    return page.setBody("<html><head><title>A</title></head><body><video src=\"v.mp4\"></video></body></html>");
                }
                if (path.startsWith("/crunchyroll.com/watch/")) {
                    return page.setBody("<script>vilos.config.media = {\"metadata\":{\"title\":\"Ep 1\"},\"streams\":[{\"format\":\"adaptive_hls\","
                            + "\"audio_lang\":\"jaJP\",\"hardsub_lang\":\"\",\"url\":\"" + site + "/cr.m3u8\",\"resolution\":\"1080\"}]};</script>");
                }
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
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        site = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** The browser as ExtendActivity opens it for an address. */
    private ActivityController<WebBrowser> open(String url) {
        ExtendActivity extend = Robolectric.buildActivity(ExtendActivity.class, new Intent().putExtra("extra_url", url)).setup().get();
        return Robolectric.buildActivity(WebBrowser.class, shadowOf(extend).getNextStartedActivity()).setup();
    }

    private static WebView currentView(WebBrowser browser) {
        return browser.getCurrentTab().getWebView();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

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

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer, 0, buffer.length)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static List<WebVideo> pageVideos(WebView view) {
        return VideoManager.getInstance().getPageVideos((VideoManager.VideoTag) view.getTag());
    }

    @Test
    public void pageLoadsInTheCurrentTabAndTheTabsComeBackAfterARestart() throws Exception {
        ActivityController<WebBrowser> controller = open(site + "/a.html");
        WebBrowser browser = controller.get();
        WebView view = currentView(browser);
        assertEquals(site + "/a.html", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).getWebViewClient().onPageStarted(view, site + "/a.html", null);
        AutoCompleteTextView bar = browser.findViewById(R.id.address_bar);
        assertEquals(site + "/a.html", bar.getText().toString());

        bar.setText(site + "/b.html");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(site + "/b.html", shadowOf(view).getLastLoadedUrl());
        shadowOf(view).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        FrameLayout fullscreen = browser.findViewById(R.id.fullscreen_container);
        shadowOf(view).getWebChromeClient().onShowCustomView(new FrameLayout(browser), () -> { });
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        browser.onBackPressed();
        assertEquals(View.GONE, fullscreen.getVisibility());

        controller.pause().stop().destroy();
        assertNull(browser.getCurrentTab());
        WebBrowser again = Robolectric.buildActivity(WebBrowser.class).setup().get();
        assertEquals(site + "/b.html", shadowOf(currentView(again)).getLastLoadedUrl());
    }

    @Test
    public void pageScriptMessagesListTheTabsVideosAndShowTheIndicator() throws Exception {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage("{\"ibMessage\":true,\"type\":\"functionsLoaded\"}", "ibjslib", 1, ConsoleMessage.MessageLevel.LOG));
        chrome.onConsoleMessage(new ConsoleMessage("{\"type\":\"pageInfo\",\"from\":\"" + site + "/a.html\",\"title\":\"Page A\",\"poster\":\"p.jpg\"}", "ibjslib", 1, ConsoleMessage.MessageLevel.LOG));
        chrome.onConsoleMessage(new ConsoleMessage("{\"type\":\"videoList\",\"from\":\"" + site + "/a.html\",\"videoList\":[{\"sources\":[{\"source\":\"v.mp4\",\"mimeType\":\"video/mp4\"}]}]}", "ibjslib", 1, ConsoleMessage.MessageLevel.LOG));
        View indicator = browser.findViewById(R.id.found_videos);
        waitFor(() -> indicator.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(site + "/v.mp4", pageVideos(view).get(0).getOther(0).getSourceUrl());
        assertTrue(browser.getCurrentTab().isFunctionsLoaded());
        assertEquals("Page A", browser.getCurrentTab().getTitle(true));
        assertEquals(site + "/p.jpg", browser.getCurrentTab().getReferer());
        indicator.performClick();
        Intent list = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(((VideoManager.VideoTag) view.getTag()).getName(), list.getStringExtra("key.page.tag"));
    }

    @Test
    public void interceptedPagesGetThePageScriptAndMediaRequestsAreListed() throws Exception {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(view, get(site + "/a.html", Collections.singletonMap("Accept", "text/html")));
        assertTrue(read(page.getData()).startsWith("<html><head>" + EncryptionKeyStore.scriptTag + "<title>A</title>"));
        WebResourceResponse script = client.shouldInterceptRequest(view, get(WebBrowser.ibPathPrefix + "ibfunctions.js", Collections.emptyMap()));
        assertTrue(read(script.getData()).contains("window.ibFindAllVideos"));

        assertNull(client.shouldInterceptRequest(view, get(site + "/media/v.mp4", Collections.emptyMap())));
        waitFor(() -> !pageVideos(view).isEmpty());
        assertEquals(site + "/media/v.mp4", pageVideos(view).get(0).getOther(0).getSourceUrl());
    }

    @Test
    public void aDownloadLinkThatServesAVideoIsListedForThePage() throws Exception {
        WebBrowser browser = open(site + "/a.html").get();
        WebView view = currentView(browser);
        shadowOf(view).getDownloadListener().onDownloadStart(site + "/get?id=7", "UA", null, "application/octet-stream", 1000);
        waitFor(() -> !pageVideos(view).isEmpty());

        WebVideo.OtherSource source = pageVideos(view).get(0).getOther(0);
        assertEquals(site + "/get?id=7", source.getSourceUrl());
        assertEquals("video/mp4", source.getContentType());
        assertEquals(1000, source.getFileSize());
        assertEquals("HEAD", server.takeRequest().getMethod());
    }

    @Test
    public void siteExtractorsListTheVideosOfVimeoDailymotionAndCrunchyrollPages() throws Exception {
        System.setProperty("vimeo_player_base", site);
        System.setProperty("dailymotion_base", site);
        try {
            WebBrowser browser = open(site + "/a.html").get();
            WebView view = currentView(browser);
            WebChromeClient chrome = shadowOf(view).getWebChromeClient();
            for (String from : new String[]{"/video/76979871?player=vimeo", "/video/x7y?player=dailymotion"}) {
                chrome.onConsoleMessage(new ConsoleMessage("{\"type\":\"videoList\",\"from\":\"" + site + from
                        + "\",\"videoList\":[{\"sources\":[{\"source\":\"blob:" + site + "/b\"}]}]}", "ibjslib", 1, ConsoleMessage.MessageLevel.LOG));
            }
            shadowOf(view).getWebViewClient().onPageStarted(view, site + "/crunchyroll.com/watch/G4/ep-1", null);
            waitFor(() -> pageVideos(view).size() == 3);

            List<String> sources = new java.util.ArrayList<>();
            for (WebVideo video : pageVideos(view)) {
                sources.add(video.getOther(0).getSourceUrl());
            }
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
        waitFor(() -> AdBlockList.isBlocked("doubleclick.net"));
        BrowserWebClient client = (BrowserWebClient) shadowOf(view).getWebViewClient();
        WebResourceResponse blocked = client.shouldInterceptRequest(view, get("http://doubleclick.net/ad.js", Collections.emptyMap()));
        assertEquals("", read(blocked.getData()));
        assertEquals(1, client.getNavCount());
    }
}
