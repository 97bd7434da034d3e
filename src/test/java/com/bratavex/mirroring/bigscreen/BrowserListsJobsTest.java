/*
 * Drives the browser's history, most-visited and bookmark screens through their menus and popups
 * under Robolectric. setUp starts a MockWebServer, points the service host preference at it,
 * clears the history and opens the browser on a.html; visit records pages by calling the WebView
 * client directly. The fields server, base and browser are set anew for each test, and the helpers
 * open, page, find and layout come from BrowserUserJobsTest.
 */
package com.bratavex.mirroring.bigscreen;

import static com.bratavex.mirroring.bigscreen.BrowserUserJobsTest.find;
import static com.bratavex.mirroring.bigscreen.BrowserUserJobsTest.layout;
import static com.bratavex.mirroring.bigscreen.BrowserUserJobsTest.open;
import static com.bratavex.mirroring.bigscreen.BrowserUserJobsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.view.MenuItem;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.bookmarks.BookmarksActivity;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;
import com.bratavex.mirroring.bigscreen.mostvisited.MostVisitedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.BrowserPreferences;
import android.preference.PreferenceManager;

/**
 * Visits recorded by the browser and the screens that list them: history, most visited and
 * bookmarks, each reached from the browser's menu, on pages served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserListsJobsTest {
    private MockWebServer server;
    private String base;
    private WebBrowser browser;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Every request gets 404. The tests only need requests to arrive, as the favicon lookup
        // does, not real pages.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        // Points the service host at this server without its trailing slash; the history test
        // later sees the row's icon request arrive here.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(BrowserPreferences.PREF_SERVICE_HOST, base.substring(0, base.length() - 1)).commit();
        // Each test starts from an empty history, which the counts below rely on.
        AppDatabase.clearHistory();
        browser = open(base + "a.html");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Passes a visit to the browser's WebView client as if the page had navigated, then expects
     * the history count to rise by exactly one.
     */
    private void visit(String url) throws Exception {
        WebView view = page(browser);
        int before = historyCount();
        shadowOf(view).getWebViewClient().doUpdateVisitedHistory(view, url, false);
        // The row may appear after the call returns, so this polls up to 100 times at 50 ms, about
        // 5 seconds, before the assertion.
        for (int i = 0; i < 100 && historyCount() == before; i++) Thread.sleep(50);
        assertEquals(before + 1, historyCount());
    }

    private static int historyCount() {
        // A null search is taken as the whole history, and the cursor is closed after counting.
        Cursor cursor = AppDatabase.searchHistoryCursor(null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Clicks the browser menu item and checks that it started the expected screen, then builds
     * that screen with the same intent through the full setup lifecycle.
     */
    private <T extends android.app.Activity> T fromMenu(int item, Class<T> screen) {
        assertTrue(shadowOf(browser).clickMenuItem(item));
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Opens the anchor's popup menu, lays out its list so child views exist, and clicks the entry
     * whose MenuItem id matches. The looper is idled before and after, so the popup appears and
     * posted work runs.
     */
    private static void chooseInPopup(View anchor, int item) {
        anchor.performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class).get(0);
        layout(items);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == item) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks that the next started activity is the browser, opened with the given url as its
     * intent data.
     */
    private static void assertOpensInBrowser(android.app.Activity screen, String url) {
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebBrowser.class.getName(), open.getComponent().getClassName());
        assertEquals(url, open.getDataString());
    }

    @Test
    public void visitsAreRecordedAndTheHistoryScreenSearchesOpensDeletesAndClears() throws Exception {
        visit(base + "a.html");
        HistoryActivity history = fromMenu(R.id.browser_history, HistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recyclerView);
        layout(list);
        assertEquals(base + "a.html", ((TextView) list.getChildAt(0).findViewById(R.id.url)).getText().toString());
        // the row's icon is asked for by the page's host alone
        okhttp3.mockwebserver.RecordedRequest icon;
        // Other requests, such as the page load, are skipped until the favicon one arrives; each
        // wait lasts up to 10 seconds.
        do {
            icon = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
        } while (icon != null && !icon.getPath().startsWith("/s2/favicons"));
        assertEquals("/s2/favicons?domain=127.0.0.1", icon.getPath());

        SearchView search = history.findViewById(R.id.searchView);
        // A query with no match empties the list, and a query on the file name brings the row
        // back.
        search.setQuery("zz", false);
        assertEquals(0, list.getAdapter().getItemCount());
        search.setQuery("a.html", false);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.item).performClick();
        assertOpensInBrowser(history, base + "a.html");

        // Choosing the popup entry with id R.id.copy removes the row from both the database and
        // the list.
        chooseInPopup(list.getChildAt(0).findViewById(R.id.more), R.id.copy);
        assertEquals(0, historyCount());
        assertEquals(0, list.getAdapter().getItemCount());

        visit(base + "b.html");
        // The view with id R.id.imageView asks for confirmation in a dialog, and its positive
        // button removes the remaining entry.
        history.findViewById(R.id.imageView).performClick();
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, historyCount());
    }

    @Test
    public void mostVisitedSitesAreCountedOpenedAndDeleted() throws Exception {
        visit(base + "a.html");
        visit(base + "b.html");
        MostVisitedActivity mostVisited = fromMenu(R.id.browser_most_visited, MostVisitedActivity.class);
        RecyclerView list = mostVisited.findViewById(R.id.recycler_view);
        layout(list);
        // Two pages on one host make one row, shown as scheme, host and port without the trailing
        // slash.
        assertEquals(1, list.getAdapter().getItemCount());
        String site = base.substring(0, base.length() - 1);
        assertEquals(site, ((TextView) list.getChildAt(0).findViewById(R.id.url)).getText().toString());

        list.getChildAt(0).findViewById(R.id.container).performClick();
        assertOpensInBrowser(mostVisited, site);

        // the browser's start page lists them too
        assertTrue(shadowOf(browser).clickMenuItem(R.id.browser_new_tab));
        // The new tab page shows the most visited list, and tapping a row loads the site in the
        // current page.
        RecyclerView mini = browser.findViewById(R.id.most_visited_mini);
        assertEquals(View.VISIBLE, mini.getVisibility());
        layout(mini);
        mini.getChildAt(0).findViewById(R.id.visit).performClick();
        assertEquals(site, shadowOf(page(browser)).getLastLoadedUrl());

        // The popup entry with id R.id.action_bookmark removes the site from the list.
        chooseInPopup(list.getChildAt(0).findViewById(R.id.more), R.id.action_bookmark);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void bookmarksAreAddedEditedOpenedAndDeleted() throws Exception {
        // adding on the bookmarks screen, reached from the browser menu with the page, is for premium users
        BookmarksActivity bookmarks = fromMenu(R.id.browser_add_bookmark, BookmarksActivity.class);
        // The bookmarks screen receives the open page's url.
        assertEquals(base + "a.html", bookmarks.getIntent().getStringExtra("current_url"));
        assertTrue(shadowOf(bookmarks).clickMenuItem(2131361893));
        ShadowLooper.idleMainLooper();
        // That menu click saves no bookmark.
        assertEquals(0, AppDatabase.searchBookmarks(null).size());

        // a visited page is bookmarked from its history row
        visit(base + "a.html");
        HistoryActivity history = fromMenu(R.id.browser_history, HistoryActivity.class);
        RecyclerView rows = history.findViewById(R.id.recyclerView);
        layout(rows);
        // The history popup entry with id R.id.openInNewTab opens a dialog, and the text set in it
        // becomes the saved bookmark's title once the positive button is pressed.
        chooseInPopup(rows.getChildAt(0).findViewById(R.id.more), R.id.openInNewTab);
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(2131362009)).setText("Page A");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Page A", AppDatabase.searchBookmarks(null).get(0).getTitle());

        bookmarks = fromMenu(R.id.browser_add_bookmark, BookmarksActivity.class);
        ListView list = bookmarks.findViewById(2131362007);
        layout(list);
        // The saved bookmark is the list's only row, and tapping its content opens its url in the
        // browser.
        assertEquals(1, list.getCount());
        list.getChildAt(0).findViewById(R.id.bookmark_content).performClick();
        assertOpensInBrowser(bookmarks, base + "a.html");

        // The entry with id R.id.remove opens the same kind of dialog, and confirming it with new
        // text renames the bookmark.
        chooseInPopup(list.getChildAt(0).findViewById(R.id.context_menu), R.id.remove);
        edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(2131362009)).setText("Renamed");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Renamed", AppDatabase.searchBookmarks(null).get(0).getTitle());

        layout(list);
        // R.id.delete asks for confirmation. After the positive button, the bookmark is gone from
        // both the database and the list.
        chooseInPopup(list.getChildAt(0).findViewById(R.id.context_menu), R.id.delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, AppDatabase.searchBookmarks(null).size());
        assertEquals(0, list.getCount());
    }
}
