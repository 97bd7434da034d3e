package com.bratavex.mirroring.bigscreen;

import static org.junit.Assert.assertArrayEquals;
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
public class BrowserUserJobsTest {
    private MockWebServer server;
    /**
     * Server root with a trailing slash, so page names are appended directly.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Suggestions use the array form of the query followed by its list; the test
                // expects both entries in the address bar.
                if (request.getPath().startsWith("/complete/search")) {
                    return new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8")
                            .setBody("[\"tv\",[\"tv show\",\"tv guide\"]]");
                }
                return new MockResponse().setHeader("Content-Type", "text/html").setBody("<html><head><title>T</title></head></html>");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        // Stored without the trailing slash; commit writes synchronously, so the browser sees the
        // host when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(BrowserPreferences.PREF_SERVICE_HOST, base.substring(0, base.length() - 1)).commit();
        // The cached agent is static and would otherwise carry a choice over from an earlier test.
        UserAgentManager.setCachedUserAgent(null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Opens the browser as an outside VIEW link would, then idles the main looper so work posted
     * during setup has run.
     */
    static WebBrowser open(String url) {
        // The app's media router outlives Robolectric's reset of the framework router's statics between tests
        RuntimeEnvironment.getApplication().getSystemService(android.content.Context.MEDIA_ROUTER_SERVICE);
        WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        ShadowLooper.idleMainLooper();
        return browser;
    }

    static WebView page(WebBrowser browser) {
        // The current tab's WebView is the container's first child, so after a tab switch this
        // returns the new page.
        return (WebView) ((ViewGroup) browser.findViewById(R.id.web_view_container)).getChildAt(0);
    }

    /**
     * Measures at exactly 1080 px wide and up to 5000 px tall, then lays out, so list and recycler
     * views create their row views for lookup.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /**
     * Depth-first collection in child order, the root included when it matches.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Returns the direct child of list that holds a TextView with exactly that text; throwing
     * AssertionError gives a readable test failure.
     */
    static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView tv : find(list.getChildAt(i), TextView.class)) {
                if (text.contentEquals(tv.getText())) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The tabs button shows the tab count as its text.
     */
    static int tabCount(WebBrowser browser) {
        return Integer.parseInt(((TextView) browser.findViewById(R.id.tabs_button)).getText().toString());
    }

    @Test
    public void userAgentChosenInTheMenuDialogIsAppliedToThePage() {
        WebBrowser browser = open(base + "a.html");
        WebView view = page(browser);
        // Runs the page-load callbacks first so the page's own agent is in place before it is
        // read.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        String own = view.getSettings().getUserAgentString();

        assertTrue(shadowOf(browser).clickMenuItem(R.id.browser_user_agent));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.user_agent_list);
        layout(list);
        // Rows exist only after layout; clicking a row selects that preset, and the positive
        // button applies it.
        rowWithText(list, UserAgentPreset.IPAD_IOS12.getLabel()).findViewById(R.id.agent_row).performClick();
        ShadowLooper.idleMainLooper();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(UserAgentPreset.IPAD_IOS12.getUserAgentString(), view.getSettings().getUserAgentString());
        assertFalse(own.equals(view.getSettings().getUserAgentString()));

        // an own agent chosen and then deleted in the same dialog is no longer applied
        AppDatabase.addUserAgent("Mine", "Mine/1.0", true);
        assertTrue(shadowOf(browser).clickMenuItem(R.id.browser_user_agent));
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView agents = (RecyclerView) dialog.findViewById(R.id.user_agent_list);
        layout(agents);
        rowWithText(agents, "Mine").findViewById(R.id.agent_row).performClick();
        ShadowLooper.idleMainLooper();
        // Laid out again because the selection click rebinds the rows.
        layout(agents);
        rowWithText(agents, "Mine").findViewById(R.id.agent_delete).performClick();
        ShadowLooper.idleMainLooper();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("Mine/1.0".equals(view.getSettings().getUserAgentString()));
    }

    @Test
    public void pageWithoutCastSupportPromptsToSwitchTheUserAgent() {
        WebBrowser browser = open(base + "a.html");
        WebView view = page(browser);
        AutoCompleteTextView address = browser.findViewById(R.id.address_bar);
        address.setText(base + "b.html");
        // Moves to b.html so the cast error below comes from the current page.
        address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        ShadowLooper.idleMainLooper();
        // A console error reading cast of undefined, at ERROR level from the loaded page, is what
        // triggers the switch prompt.
        shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "Uncaught TypeError: Cannot read property 'cast' of undefined", base + "b.html", 3, ConsoleMessage.MessageLevel.ERROR));
        ShadowLooper.idleMainLooper();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        // Advances the clock one second so delayed work runs; the page then reloads b.html with
        // the iPad preset.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(base + "b.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(UserAgentPreset.IPAD_IOS12.getUserAgentString(), view.getSettings().getUserAgentString());

        // a site listed for a preset gets it unless the user chose an agent; transparent mode turns presets off
        UserAgentManager.setCachedUserAgent(null);
        assertEquals(UserAgentPreset.IPAD_IOS12.getUserAgentString(), UserAgentManager.getUserAgentForUrl("https://www.hgtv.com/shows"));
        // The mock server's page matches no preset listing, so no agent is returned for it.
        assertNull(UserAgentManager.getUserAgentForUrl(base + "a.html"));
    }

    @Test
    public void popupsBecomeTabsAndTheTabSwitcherSelectsClosesAndAdds() {
        WebBrowser browser = open(base + "a.html");
        WebView view = page(browser);
        assertEquals(1, tabCount(browser));

        // a popup opened by a tap becomes a tab at once; one without a tap is refused
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // Not a dialog, with a user gesture; the Message carries the transport the new WebView is
        // put into, and that WebView becomes the current page.
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabCount(browser));
        assertEquals(transport.getWebView(), page(browser));
        // The same call without a gesture leaves the count at 2.
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, view.new WebViewTransport()));
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabCount(browser));

        // in popup-tab mode the popup is offered with a snackbar, whose action keeps it as a tab
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putBoolean(BrowserPreferences.PREF_POPUP_TAB_MODE, true).commit();
        WebView.WebViewTransport offered = view.new WebViewTransport();
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, offered));
        ShadowLooper.idleMainLooper();
        // In this mode the popup WebView exists but is not yet a tab; its first page start brings
        // up the snackbar.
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
        // The switcher's list is found by type inside the dialog's window.
        ListView rows = find(switcher.getWindow().getDecorView(), ListView.class).get(0);
        layout(rows);
        // Four rows for three tabs; closing the first row drops the count to 2, and the last row
        // is the one that adds a tab.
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
        // the app's start tasks load the settings of their own Application (an earlier test's too, when its
        // task waited on the shared executor): they finish first, then the engine is chosen in the settings screen
        WebVideoCasterApplication.mainExecutor.submit(() -> { }).get();
        // The engine is set through the settings screen's ListPreference, as a user would set it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container))
                .<androidx.preference.ListPreference>findPreference(settings.getString(R.string.search_engine)).setValue("BING");
        WebBrowser browser = open(base + "a.html");
        AutoCompleteTextView address = browser.findViewById(R.id.address_bar);
        // typing filters on a worker thread in Android; Robolectric's Filter runs on the caller's thread
        android.widget.Filter filter = ((android.widget.Filterable) address.getAdapter()).getFilter();
        // Running the filter on another thread lets its results be published back to the main
        // looper, which the idle below then runs.
        Thread typing = new Thread(() -> filter.filter("tv"));
        typing.start();
        typing.join();
        ShadowLooper.idleMainLooper();
        // Two suggestions come from the one query; the request count in the message tells a
        // missing request apart from a bad parse.
        assertEquals("requests " + server.getRequestCount(), 2, address.getAdapter().getCount());
        assertEquals("tv show", address.getAdapter().getItem(0));
        // The first recorded request must be the suggestion query for the typed text.
        assertTrue(server.takeRequest().getPath().startsWith("/complete/search?client=chrome&q=tv"));

        // Clicking this control in the first row loads the suggestion as a search with the chosen
        // engine, its space encoded as a plus.
        View row = address.getAdapter().getView(0, null, (ViewGroup) address.getParent());
        row.findViewById(R.id.url_item_add_to_playlist).performClick();
        assertEquals("https://www.bing.com/search?q=tv+show", shadowOf(page(browser)).getLastLoadedUrl());
    }

    /**
     * Sets what the long press hits, opens the context menu dialog, checks that it holds two
     * entries and clicks entry number item.
     */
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
        // Entry 0 on a link and entry 1 on the next link each add a tab that loads the link and
        // becomes current.
        longPressAndChoose(page(browser), WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "b.html", 0);
        assertEquals(2, tabCount(browser));
        assertEquals(base + "b.html", shadowOf(page(browser)).getLastLoadedUrl());
        longPressAndChoose(page(browser), WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "c.html", 1);
        assertEquals(3, tabCount(browser));
        assertEquals(base + "c.html", shadowOf(page(browser)).getLastLoadedUrl());

        // one image source is cast at once: with no device connected the connect dialog offers to connect
        longPressAndChoose(page(browser), WebView.HitTestResult.IMAGE_TYPE, base + "i.png", 0);
        // Polls up to 100 times, 50 ms apart, because the connect dialog appears only after
        // background work.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(2131362117) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(2131362117));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // Entry 1 on an image downloads it; the second download comes from a data URI holding the
        // seven bytes in held.
        longPressAndChoose(page(browser), WebView.HitTestResult.IMAGE_TYPE, base + "i.png", 1);
        byte[] held = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        longPressAndChoose(page(browser), WebView.HitTestResult.IMAGE_TYPE,
                "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(held), 1);
        List<unnamed.DownloadItem> done = new ArrayList<>();
        // Waits until both downloads are stored with COMPLETE status.
        Screens.idleUntil(() -> {
            done.clear();
            for (unnamed.DownloadItem item : Screens.<List<unnamed.DownloadItem>>dao(cont -> WebVideoCasterApplication.getDao().getDownloadItemsAsync(cont))) {
                if (item.getStatus() == com.bratavex.mirroring.bigscreen.download.DownloadStatus.COMPLETE) done.add(item);
            }
            return done.size() == 2;
        });
        // The item whose stored url starts with a slash is taken as the data URI download.
        unnamed.DownloadItem data = done.get(0).getUrl().startsWith("/") ? done.get(0) : done.get(1);
        // Its byte count and its file's contents must match the decoded payload.
        assertEquals(held.length, data.getDownloadedBytes());
        assertArrayEquals(held, java.nio.file.Files.readAllBytes(new java.io.File(data.getFile()).toPath()));
    }

    @Test
    public void pageConfirmDialogAnswersThePageAndSslErrorsCanBeRemembered() {
        WebBrowser browser = open(base + "a.html");
        WebView view = page(browser);
        // The no-op receiver lets the result be read back below.
        JsResult answer = new JsResult(r -> { });
        assertTrue(shadowOf(view).getWebChromeClient().onJsConfirm(view, base + "a.html", "Leave?", answer));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's views are found by raw ids; clicking the first one checks the box found by
        // the second.
        dialog.findViewById(2131361995).performClick();
        assertTrue(((android.widget.CheckBox) dialog.findViewById(2131361994)).isChecked());
        dialog.findViewById(2131362426).performClick();
        ShadowLooper.idleMainLooper();
        // The page is answered true, and the checked option also leaves forced landscape on.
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
        // A second error for the same host proceeds at once, and the latest dialog staying the
        // same proves no new dialog was shown.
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
        // Each key must exist on the settings screen for the browser choices to be offered.
        for (String key : new String[]{"pref.browser_background_videos", BrowserPreferences.PREF_NO_USER_AGENT_PROMPT,
                BrowserPreferences.PREF_POPUP_WITHOUT_GESTURE, BrowserPreferences.PREF_POPUP_TAB_MODE}) {
            assertNotNull(key, screen.findPreference(key));
        }
    }
}
