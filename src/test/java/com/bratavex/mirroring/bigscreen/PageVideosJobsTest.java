/*
 * Robolectric tests of the videos the app gathers for a page, served by a MockWebServer on the
 * loopback address. setUp routes requests by path: /m.m3u8 returns an HLS master playlist with
 * three variants, paths starting /r redirect with 302 to /v.bin, and every other path returns a
 * ten-byte video/mp4 body. The app's network work finishes off the main thread, so the tests poll
 * with await, which sleeps and drains the main looper between checks. They reuse the open, page,
 * find and layout helpers from BrowserUserJobsTest.
 */
package com.bratavex.mirroring.bigscreen;

import static com.bratavex.mirroring.bigscreen.BrowserUserJobsTest.find;
import static com.bratavex.mirroring.bigscreen.BrowserUserJobsTest.layout;
import static com.bratavex.mirroring.bigscreen.BrowserUserJobsTest.open;
import static com.bratavex.mirroring.bigscreen.BrowserUserJobsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.bratavex.mirroring.bigscreen.db.AppDatabase;
import com.bratavex.mirroring.bigscreen.videolist.VideoListActivity;
import com.connectsdk.core.MediaInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import unnamed.VideoManager;
import unnamed.WebVideo;

/**
 * The videos found on a page: the list opened from the browser's indicator (cast, queue, download),
 * the registry's HLS master expansion and the mime discovery through redirects, on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PageVideosJobsTest {
    /**
     * A fresh server for each test, shut down in tearDown.
     */
    private MockWebServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The master lists a 640x360 variant, a 1280x720 variant and a 100000-bandwidth
                // variant with no RESOLUTION.
                if (path.startsWith("/m.m3u8")) {
                    return new MockResponse().setHeader("Content-Type", "application/x-mpegurl").setBody("#EXTM3U\n"
                            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n"
                            + "#EXT-X-STREAM-INF:BANDWIDTH=100000\nchild.m3u8\n");
                }
                // Any path starting /r redirects, including /r itself; the target /v.bin falls
                // through to the default response.
                if (path.startsWith("/r")) {
                    return new MockResponse().setResponseCode(302).setHeader("Location", "/v.bin");
                }
                // The ten-byte body is the file size later expected at the end of the redirect.
                return new MockResponse().setHeader("Content-Type", "video/mp4").setBody("0123456789");
            }
        });
        // Port 0 lets the system pick a free port, which base then reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Up to 200 rounds of 50 ms (about ten seconds). The final assert evaluates the condition
     * again, so a timeout fails the test instead of returning quietly.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private WebVideo video(String page, String... sources) {
        // The same page string is passed for both page arguments.
        WebVideo video = new WebVideo(MediaInfo.MediaType.VIDEO, null, false, page, page, "test");
        // Each source is marked video/mp4 with size -1, which is unknown.
        for (String source : sources) video.addSource(base + source, "video/mp4", -1L);
        return video;
    }

    @Test
    public void indicatorOpensThePageVideoListToCastQueueAndDownload() throws Exception {
        WebBrowser browser = open(base + "a.html");
        // The page view's tag is the VideoTag that keys this page's videos in VideoManager.
        VideoManager.VideoTag tag = (VideoManager.VideoTag) page(browser).getTag();
        VideoManager.getInstance().addVideos(tag, Collections.singletonList(video(base + "a.html", "one.mp4", "two.mp4")));
        ShadowLooper.idleMainLooper();

        browser.findViewById(R.id.found_videos).performClick();
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView rows = find(list.getWindow().getDecorView(), RecyclerView.class).get(0);
        // The one video with two sources must show as two rows.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // Laying the list out creates its child views, which getChildAt below depends on.
        layout(rows);

        // a tap casts the source: with no device connected, the connect dialog offers to connect first
        rows.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        // Waits until the latest dialog contains the view with this id.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(2131362117) != null);
        Dialog connect = ShadowDialog.getLatestDialog();
        // Dismissed so the next wait can tell a new dialog apart from this one by identity.
        connect.dismiss();

        rows.getChildAt(0).findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the cast item, as a menu tap would call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_cast));
        // Passes once a different dialog that holds a RecyclerView is showing.
        await(() -> ShadowDialog.getLatestDialog() != connect && !find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class).isEmpty());

        rows.getChildAt(1).findViewById(R.id.menu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_share));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "one.mp4");
        File other = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "two.mp4");
        // Either file name is accepted, since the wait only needs one of the page's sources to
        // land in Downloads.
        await(() -> file.exists() || other.exists());
    }

    @Test
    public void hlsMasterOnAPageAddsItsVariantsWithTheirSizes() throws Exception {
        // A tag made from the current time stands in for a page that has no browser.
        VideoManager.VideoTag tag = new VideoManager.VideoTag(System.currentTimeMillis());
        VideoManager.getInstance().addTag(tag);
        WebVideo hls = new WebVideo(MediaInfo.MediaType.VIDEO, null, false, base + "p.html", null, "test");
        hls.addSource(base + "m.m3u8", "application/x-mpegurl", -1L);
        // A variant of unknown size is a child playlist: a video found with it alone leaves the page's list
        WebVideo child = new WebVideo(MediaInfo.MediaType.VIDEO, null, false, base + "p.html", null, "child");
        child.addSource(base + "child.m3u8", "application/x-mpegurl", -1L);
        VideoManager.getInstance().addVideos(tag, java.util.Arrays.asList(hls, child));
        // Passes once the master's three variants are other sources of hls, and the page list
        // holds only hls.
        await(() -> hls.getOtherSources().size() == 3 && VideoManager.getInstance().getPageVideos(tag).equals(List.of(hls)));
        // The variant URL is the master's relative entry resolved against the server base. Its
        // size comes from RESOLUTION=1280x720.
        AppDatabase.VideoSize size = AppDatabase.getVideoSize(base + "high.m3u8");
        assertNotNull(size);
        assertEquals(1280, size.getWidth());
        assertEquals(720, size.getHeight());
    }

    @Test
    public void mimeTypeIsFoundAtTheEndOfARedirect() throws Exception {
        WebVideo video = new WebVideo(MediaInfo.MediaType.VIDEO, null, false, base + "p.html", null, "test");
        // A null mime type makes the source look its type up, following the redirect.
        WebVideo.OtherSource source = video.addSource(base + "r", null, -1L);
        await(() -> source.getNext() != null && "video/mp4".equals(source.getContentType()));
        assertEquals(base + "v.bin", source.getNext().getSourceUrl());
        // 10 is the length of the default body "0123456789".
        assertEquals(10, source.getNext().getFileSize());
    }

    @Test
    public void castAddressLookupSendsTheVideoThroughTheProxyOnlyWhenAsked() throws Exception {
        WebVideoCasterApplication app = (WebVideoCasterApplication) org.robolectric.RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        MediaInfo proxied = new MediaInfo(base + "one.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "one", "", null, null);
        // The final true asks for the proxy, so the URL must be rewritten away from the server's
        // own address.
        app.playInfo(proxied, 0L, -1L, false, true);
        await(() -> !proxied.getUrl().equals(base + "one.mp4"));

        MediaInfo direct = new MediaInfo(base + "two.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "two", "", null, null);
        app.playInfo(direct, 0L, -1L, false, false);
        // A change cannot be awaited in the direct case, so the looper is drained for a fixed 20 x
        // 50 ms (one second) before checking the URL is unchanged.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(base + "two.mp4", direct.getUrl());
    }
}
