/*
 * Robolectric tests of the IPTV lists screen and channel browser against a MockWebServer bound to
 * 127.0.0.1. The dispatcher records each request path and answers by prefix. /tv.m3u gives an M3U
 * with three News channels, an entry pointing at a nested /sport.w3u list and one pointing at
 * /guide.html; /sport.w3u gives a JSON list with one station; anything else gives a one-line M3U
 * typed video/mp2t. Tests drive real views, then poll with waitFor, because list loads finish on
 * other threads and post back to the main looper. openChannels saves a list, opens it and waits
 * for its rows, so each channel test starts from the same three top-level rows.
 */
package com.bratavex.mirroring.bigscreen.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.R;
import com.bratavex.mirroring.bigscreen.bookmarks.BookmarksActivity;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;
import com.google.android.material.navigation.NavigationView;
import com.sollano.adsforcast.HomeMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.IptvItem;

/** The IPTV jobs, from the lists screen to the channel browser, on lists served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class IptvJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and an empty
     * paths list.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Every path the server was asked for, in arrival order. A test checks it to prove the nested
     * list was fetched over HTTP.
     */
    private final List<String> paths = new ArrayList<>();

    /**
     * Usable only after start() has bound the server, since the port is chosen then.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                paths.add(request.getPath());
                String path = request.getPath();
                // startsWith rather than equals lets a query string follow the path. In the
                // browser this list yields three top-level rows: the News group holding BBC, CNN
                // and DW, then Sport lists, then Guide.
                if (path.startsWith("/tv.m3u")) {
                    return new MockResponse().setHeader("Content-Type", "application/x-mpegurl").setBody("#EXTM3U\n"
                            + "#EXTINF:-1 group-title=\"News\",BBC\n" + url("/bbc.ts") + "\n"
                            + "#EXTINF:-1 group-title=\"News\",CNN\n" + url("/cnn.ts") + "\n"
                            + "#EXTINF:-1 group-title=\"News\",DW\n" + url("/dw.ts") + "\n"
                            + "#EXTINF:-1,Sport lists\n" + url("/sport.w3u") + "\n"
                            + "#EXTINF:-1,Guide\n" + url("/guide.html") + "\n");
                }
                if (path.startsWith("/sport.w3u")) {
                    return new MockResponse().setBody("{\"name\":\"S\",\"stations\":[{\"name\":\"Match\",\"url\":\"" + url("/m.ts") + "\"}]}");
                }
                // The default answer, also served for the .ts channel addresses, /guide.html and
                // the get.php address.
                return new MockResponse().setHeader("Content-Type", "video/mp2t").setBody("#EXTM3U\n");
            }
        });
        // Port 0 asks the system for any free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        // The app keeps its not-connected dialog across screens while it shows
        for (Dialog shown : ShadowDialog.getShownDialogs()) shown.dismiss();
        server.shutdown();
    }

    /**
     * Checks the condition before each round, so it returns at once when it already holds.
     * Otherwise it runs up to 1000 rounds of a 10 ms sleep, which gives background threads time,
     * followed by the main looper's pending tasks: about ten seconds of sleeping in all. The final
     * assert fails the test on timeout.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A RecyclerView binds no view holders until it is measured and laid out. An exact 1080 by
     * 4000 size is tall enough for every row of these short lists, so the holder for position is
     * bound when looked up.
     */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns null rather than failing when the TextView has no text.
     */
    public static String rowTitle(RecyclerView list, int position, int titleId) {
        CharSequence text = ((TextView) row(list, position).findViewById(titleId)).getText();
        return text == null ? null : text.toString();
    }

    /** Picks an item of the popup menu on screen by its id. */
    public static void pickMenuItem(int itemId) {
        // Searches the latest popup window's content for its ListView and compares each adapter
        // item's MenuItem id with itemId. It clicks the first match with a null view and idles the
        // main looper so the click's handler has run before returning. Throws AssertionError when
        // no item has the id.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * Depth-first search returning the first ListView at or below view, or null.
     */
    public static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fills the latest dialog and presses its positive button. A null address leaves the address
     * field as it is, for cases where a file picker or an edit already filled it. The name and the
     * keep-address box are set every time.
     */
    private static MaterialDialog saveInEditDialog(String address, String name, boolean keepAddress) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (address != null) ((EditText) dialog.findViewById(R.id.iptv_address)).setText(address);
        ((EditText) dialog.findViewById(R.id.iptv_name)).setText(name);
        ((CheckBox) dialog.findViewById(R.id.iptv_keep_address)).setChecked(keepAddress);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /** Saves the list, opens it from the lists screen and waits for its rows. */
    public static IPTVChannelActivity openChannels(String address, int count) throws Exception {
        // Saves the list straight to the database under the name "TV", then waits for exactly one
        // row on the lists screen, so it expects no other list to be saved. Tapping the row only
        // records a started intent, which is replayed into a built IPTVChannelActivity. The wait
        // ends when the channel list holds count rows.
        AppDatabase.saveIptvItem(address, "TV");
        IPTVListsActivity lists = Robolectric.buildActivity(IPTVListsActivity.class).setup().get();
        RecyclerView rows = lists.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        row(rows, 0).findViewById(R.id.iptv_item).performClick();
        IPTVChannelActivity channels = Robolectric.buildActivity(IPTVChannelActivity.class,
                shadowOf(lists).getNextStartedActivity()).setup().get();
        RecyclerView list = channels.findViewById(R.id.iptv_channel_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return channels;
    }

    @Test
    public void listsAreAddedEditedDeletedAndOpenedFromHomeAndDrawer() throws Exception {
        // Both entry points are checked: the home button's started intent, which then opens the
        // lists screen, and the drawer item on another screen.
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
        home.findViewById(com.sollano.adsforcast.R.id.nova_btn_iptv).performClick();
        Intent fromHome = shadowOf(home).getNextStartedActivity();
        BookmarksActivity other = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        ((NavigationView) other.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_iptv, 0);
        assertEquals(IPTVListsActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        IPTVListsActivity lists = Robolectric.buildActivity(IPTVListsActivity.class, fromHome).setup().get();
        RecyclerView rows = lists.findViewById(R.id.list);

        // close_button opens the add-list dialog here. The web address is saved with keep-address
        // checked.
        lists.findViewById(R.id.close_button).performClick();
        saveInEditDialog(url("/tv.m3u"), "Web list", true);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);

        lists.findViewById(R.id.close_button).performClick();
        // Adds a list from a file: the picker intent is answered with a content URI, and the
        // dialog fills its address field on its own. Saving with an empty name titles the row by
        // the URI's last segment, phone.m3u.
        ShadowDialog.getLatestDialog().findViewById(R.id.iptv_select_file).performClick();
        Intent picker = shadowOf(lists).getNextStartedActivityForResult().intent;
        shadowOf(lists).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/phone.m3u")));
        Dialog addFile = ShadowDialog.getLatestDialog();
        waitFor(() -> "content://docs/phone.m3u".equals(((EditText) addFile.findViewById(R.id.iptv_address)).getText().toString()));
        saveInEditDialog(null, "", true);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("phone.m3u", rowTitle(rows, 1, R.id.playlist_title));

        // Edit opens the dialog pre-filled with the saved name, and renaming to News updates row
        // 0.
        row(rows, 0).findViewById(R.id.iptv_item_more).performClick();
        pickMenuItem(R.id.edit_item);
        assertEquals("Web list", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.iptv_name)).getText().toString());
        saveInEditDialog(null, "News", true);
        waitFor(() -> "News".equals(rowTitle(rows, 0, R.id.playlist_title)));

        row(rows, 1).findViewById(R.id.iptv_item_more).performClick();
        pickMenuItem(R.id.remove_item);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);

        // Opening a list passes its database id as LIST_ID; with -1 as the default, a missing
        // extra fails the assert.
        row(rows, 0).findViewById(R.id.iptv_item).performClick();
        Intent open = shadowOf(lists).getNextStartedActivity();
        assertEquals(IPTVChannelActivity.class.getName(), open.getComponent().getClassName());
        IptvItem saved = AppDatabase.getIptvList().get(0);
        assertEquals(saved.getId(), open.getLongExtra("LIST_ID", -1));
        assertEquals(url("/tv.m3u"), saved.getAddress());
    }

    @Test
    public void xtreamAddressIsSavedAsItsTsAndHlsLists() throws Exception {
        IPTVListsActivity lists = Robolectric.buildActivity(IPTVListsActivity.class).setup().get();
        lists.findViewById(R.id.close_button).performClick();
        saveInEditDialog(url("/get.php?username=u&password=p&type=m3u&output=ts"), "X", false);
        waitFor(() -> AppDatabase.getIptvList().size() == 2);
        List<String> addresses = new ArrayList<>();
        for (IptvItem item : AppDatabase.getIptvList()) addresses.add(item.getAddress());
        assertTrue(addresses.toString(), addresses.contains(url("/get.php?username=u&password=p&type=m3u_plus&output=ts")));
        assertTrue(addresses.toString(), addresses.contains(url("/get.php?username=u&password=p&type=m3u_plus&output=m3u8")));
    }

    @Test
    public void channelBrowserShowsGroupsOpensNestedListsAndSearches() throws Exception {
        IPTVChannelActivity channels = openChannels(url("/tv.m3u"), 3);
        RecyclerView list = channels.findViewById(R.id.iptv_channel_list);
        // The top level has three rows, with the News group first.
        assertEquals("News", rowTitle(list, 0, R.id.title));

        // Opening the News group gives four rows with CNN at position 2, and going back returns to
        // the three top rows.
        row(list, 0).findViewById(R.id.channel_item_layout).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("CNN", rowTitle(list, 2, R.id.title));
        channels.onBackPressed();
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        SearchView search = channels.findViewById(R.id.search_view);
        // The search view is expanded, and the whole window measured and laid out at 1080 by 1920,
        // before querying. Lower-case "cnn" is expected to leave CNN as the only row. Clearing and
        // collapsing restore the top rows for the next step.
        search.setIconified(false);
        View screen = channels.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        search.setQuery("cnn", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("CNN", rowTitle(list, 0, R.id.title));
        search.setQuery("", false);
        search.setIconified(true);

        // Row 1 is the nested Sport list. Opening it fetches /sport.w3u and shows two rows, with
        // Match at position 1.
        row(list, 1).findViewById(R.id.channel_item_layout).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Match", rowTitle(list, 1, R.id.title));
        assertTrue(paths.contains("/sport.w3u"));
    }

    /**
     * True when the latest dialog is showing and holds the not_connected_play view, which marks
     * the not-connected dialog.
     */
    private static boolean notConnectedDialogShown() {
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown != null && shown.isShowing() && shown.findViewById(R.id.not_connected_play) != null;
    }

    @Test
    public void channelIsPlayedQueuedOpenedInTheBrowserAndAskedSubtitlesFor() throws Exception {
        IPTVChannelActivity channels = openChannels(url("/tv.m3u"), 3);
        RecyclerView list = channels.findViewById(R.id.iptv_channel_list);
        // Row 2 at the top level, Guide, points at an HTML page and opens in a browser instead of
        // playing.
        row(list, 2).findViewById(R.id.channel_item_layout).performClick();
        assertEquals(url("/guide.html"), shadowOf(channels).getNextStartedActivity().getDataString());

        row(list, 0).findViewById(R.id.channel_item_layout).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Tapping CNN shows the not-connected dialog, and its copy button puts the stream address
        // on the clipboard. The clipboard is polled because the clip may arrive after the click.
        row(list, 2).findViewById(R.id.channel_item_layout).performClick();
        waitFor(IptvJobsTest::notConnectedDialogShown);
        ShadowDialog.getLatestDialog().findViewById(R.id.not_connected_copy).performClick();
        waitFor(() -> {
            android.content.ClipboardManager clips = channels.getSystemService(android.content.ClipboardManager.class);
            return clips.hasPrimaryClip() && url("/cnn.ts").contentEquals(clips.getPrimaryClip().getItemAt(0).getText());
        });

        // Row 3 of the News group is DW. Its menu opens the stream in a browser, shows a list
        // dialog for live play (dismissed here), and opens the subtitles dialog.
        row(list, 3).findViewById(R.id.channel_menu_button).performClick();
        pickMenuItem(R.id.channel_open_browser);
        assertEquals(url("/dw.ts"), shadowOf(channels).getNextStartedActivity().getDataString());
        row(list, 3).findViewById(R.id.channel_menu_button).performClick();
        pickMenuItem(R.id.play_live_stream);
        waitFor(() -> ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() instanceof RecyclerView);
        ShadowDialog.getLatestDialog().dismiss();
        row(list, 3).findViewById(R.id.channel_menu_button).performClick();
        pickMenuItem(R.id.channel_subtitles);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof unnamed.VideoSubtitlesDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wholeListIsAddedToANewPlaylist() throws Exception {
        IPTVChannelActivity channels = openChannels(url("/tv.m3u"), 3);
        RecyclerView list = channels.findViewById(R.id.iptv_channel_list);
        row(list, 0).findViewById(R.id.channel_item_layout).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Inside a group, iptv_back_button asks about adding the group, and confirming shows a
        // playlist chooser whose custom view is a RecyclerView. Its row 0 leads to a name prompt,
        // answered here with Evening.
        channels.findViewById(R.id.iptv_back_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView() instanceof RecyclerView);
        RecyclerView playlists = (RecyclerView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        waitFor(() -> playlists.getAdapter() != null);
        row(playlists, 0).performClick();
        MaterialDialog name = (MaterialDialog) ShadowDialog.getLatestDialog();
        name.getInputEditText().setText("Evening");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        // The DAO's LiveData is observed with observeForever because the test has no lifecycle
        // owner. Emissions arrive as waitFor idles the main looper.
        com.bratavex.mirroring.bigscreen.db.AppDao dao = com.bratavex.mirroring.bigscreen.WebVideoCasterApplication.getDao();
        List<unnamed.Playlist> made = new ArrayList<>();
        // Each change of the tables emits the whole list again
        dao.getPlaylistsLiveData().observeForever(now -> { made.clear(); made.addAll(now); });
        waitFor(() -> made.size() == 1);
        List<unnamed.PlaylistItem> items = new ArrayList<>();
        dao.getPlaylistItemsLiveData(made.get(0).getId()).observeForever(now -> { items.clear(); items.addAll(now); });
        // One item per News channel, three in all, with BBC first.
        waitFor(() -> items.size() == 3);
        assertEquals("Evening", made.get(0).getTitle());
        assertEquals(url("/bbc.ts"), items.get(0).getVideoAddress());
        // The delete runs on its own thread and is joined before the test ends, keeping the
        // database call off the main thread.
        Thread cleanup = new Thread(() -> dao.deletePlaylist(made.get(0).getId()));
        cleanup.start();
        cleanup.join();
    }
}
