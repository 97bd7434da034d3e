/*
 * Robolectric tests of the downloads screen and of a download run end to end. Before and after
 * each test the WorkManager and stores are cleared, so the rows and files one test seeds never
 * reach another. The first test seeds rows with file, drives each row's overflow actions through
 * overflow, and reads results back with download. The second serves a clip from a loopback
 * HttpServer that stalls after 1000 bytes until a latch opens. That stall holds the job in
 * DOWNLOADING long enough to see its notification before it is let through to completion.
 */
package com.bratavex.mirroring.bigscreen.download;

import static com.bratavex.mirroring.bigscreen.Screens.dao;
import static com.bratavex.mirroring.bigscreen.Screens.idle;
import static com.bratavex.mirroring.bigscreen.Screens.idleUntil;
import static com.bratavex.mirroring.bigscreen.Screens.openFromHome;
import static com.bratavex.mirroring.bigscreen.Screens.popupClick;
import static com.bratavex.mirroring.bigscreen.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.bigscreen.R;
import com.bratavex.mirroring.bigscreen.Screens;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;
import com.bratavex.mirroring.bigscreen.recentvideos.RecentVideosActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.DownloadItem;
import unnamed.PlaybackProgress;

@RunWith(RobolectricTestRunner.class)
public class DownloadsJobsTest {
    /**
     * Carrying both annotations, it runs at both ends of every test, so each test starts from
     * empty stores and leaves none of its rows behind.
     */
    @Before
    @After
    public void clearStores() throws Exception {
        Screens.dropWorkManager();
        Screens.clearStores();
    }

    /**
     * Reads every download row through the DAO and returns the first whose file path ends with
     * name, or null when none does. The suffix match lets tests pass "gone.mp4" while rows hold
     * full paths. It is polled inside idleUntil, so each call reads the store afresh.
     */
    static DownloadItem download(String name) throws InterruptedException {
        List<DownloadItem> all = dao(cont -> WebVideoCasterApplication.getDao().getDownloadItemsAsync(cont));
        for (DownloadItem item : all) {
            if (item.getFile().endsWith(name)) return item;
        }
        return null;
    }

    /**
     * Writes 10 zero bytes into the public Downloads folder and inserts a row for it. The row's
     * address ends with the same name and its two size fields are also 10, matching the file. The
     * added value fills two of the row's arguments.
     */
    private static File file(String name, DownloadStatus status, long added) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[10]);
        }
        DownloadItem item = new DownloadItem(0, f.getPath(), "http://127.0.0.1:1/" + name, DownloadMediaType.VIDEO,
                null, null, status, null, 10, 10L, added, added);
        dao(cont -> WebVideoCasterApplication.getDao().insertDownloadItems(new DownloadItem[]{item}, cont));
        return f;
    }

    /**
     * Opens the overflow menu of the row at position and picks item from the popup. It then
     * advances the main looper by five seconds so any delayed work the action posts has run before
     * idle() settles the rest.
     */
    private static void overflow(RecyclerView list, int position, int item) throws Exception {
        row(list, position).findViewById(R.id.download_complete_overflow_menu).performClick();
        popupClick(item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idle();
    }

    @Test
    public void downloadsListPlaysOpensRemovesAndDeletesTheFile() throws Exception {
        File kept = file("kept.mp4", DownloadStatus.COMPLETE, 10);
        File gone = file("gone.mp4", DownloadStatus.COMPLETE, 20);
        file("paused.mp4", DownloadStatus.PAUSED, 5);
        DownloadsActivity screen = openFromHome(com.sollano.adsforcast.R.id.nova_btn_download, DownloadsActivity.class);
        RecyclerView list = screen.findViewById(R.id.drawer_list_view);
        // The three seeded items show as four adapter rows, and positions below count in that
        // list. Row 2 holds gone.mp4 at first and kept.mp4 once gone.mp4 is deleted.
        assertEquals(4, list.getAdapter().getItemCount());

        row(list, 2).findViewById(R.id.downloaded_container_view).performClick();
        Screens.assertPlayDialog();

        // The started activity wraps the view intent in EXTRA_INTENT. The file is offered as
        // video/mp4 at an http address, not as a file path.
        overflow(list, 2, R.id.open_external_item);
        Intent view = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("http", view.getData().getScheme());

        // Picking audio_player_item on this row is expected to delete gone.mp4 from disk and its
        // row from the store.
        overflow(list, 2, R.id.audio_player_item);
        // the file goes on an IO coroutine and the row on the database's thread
        idleUntil(() -> !gone.exists() && download("gone.mp4") == null);
        assertFalse(gone.exists());
        assertNull(download("gone.mp4"));

        // remove_item drops only the row: kept.mp4 stays on disk and the paused row is untouched.
        overflow(list, 2, R.id.remove_item);
        idleUntil(() -> download("kept.mp4") == null);
        assertTrue(kept.exists());
        assertNull(download("kept.mp4"));
        assertNotNull(download("paused.mp4"));

    }

    @Test
    public void aFileServedOnLoopbackDownloadsWithItsNotificationAndStatus() throws Exception {
        // Each byte is i cast to byte, so the bytes cycle 0 to 255. The total, 300,000, is what
        // both the saved file length and the stored total bytes must match.
        byte[] body = new byte[300_000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Declares the full length, sends the first 1000 bytes and flushes them, then blocks on
        // release for up to 20 seconds before sending the remaining 299,000. If the latch never
        // opens, the rest is sent when the wait times out.
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
            // A recent-play entry whose address is the served clip. It becomes row 0 of the recent
            // videos screen, so it can be downloaded from that row's menu.
            dao(cont -> WebVideoCasterApplication.getDao().insertPlayedMediaAsync(new PlaybackProgress[]{new PlaybackProgress(0, "Clip", url,
                    "video/mp4", null, false, null, "Page", null, 1000, 60000, 5, null, 1, 1)}, cont));
            RecentVideosActivity recent = openFromHome(com.sollano.adsforcast.R.id.nova_btn_recentplay, RecentVideosActivity.class);
            row(recent.findViewById(R.id.recent_list), 0).findViewById(R.id.moreButton).performClick();
            // The download menu item brings up a confirmation dialog, and its positive button
            // starts the download.
            popupClick(R.id.download_menu);
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // While the server stalls, the job should both post notification 23426 and mark the
            // row DOWNLOADING.
            idleUntil(() -> shadowOf(notifications).getNotification(23426) != null
                    && download("clip.mp4").getStatus() == DownloadStatus.DOWNLOADING);
            assertEquals(DownloadStatus.DOWNLOADING, download("clip.mp4").getStatus());
            // Opening the latch lets the handler send the rest of the body.
            release.countDown();
            // Completion means the row reaches COMPLETE and that notification is removed.
            idleUntil(() -> download("clip.mp4").getStatus() == DownloadStatus.COMPLETE
                    && shadowOf(notifications).getNotification(23426) == null);
            DownloadItem done = download("clip.mp4");
            assertEquals(DownloadStatus.COMPLETE, done.getStatus());
            assertEquals(body.length, new File(done.getFile()).length());
            assertEquals(Long.valueOf(body.length), done.getTotalBytes());
            assertNull(shadowOf(notifications).getNotification(23426));
        } finally {
            // A second countDown does nothing once the count is zero. It keeps the handler thread
            // from waiting out its 20 seconds when the test failed before the first one. stop(0)
            // closes the server with no grace delay.
            release.countDown();
            server.stop(0);
        }
    }
}
