/*
 * Robolectric tests that drive the app's casting screens, notification, receivers and browser
 * video list against fake TV services, and check what reaches the device. Each test calls connect,
 * which starts a loopback HttpServer that logs every request into requests, feeds a device
 * description through the fed discovery provider and connects the matching device. Tv and its
 * subclasses replace RokuService media calls with entries in shown and requests, while Roku
 * keypresses still go over HTTP to the server. Tests click views, wait with await, which polls the
 * shared lists while advancing the main looper, and then assert on the recorded order. The lists
 * and fake-TV switches are static and the controller persists between tests, so stopTv disconnects
 * and resets them after every test.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.mirroring.util.connectsdkhelper.R;
import com.bratavex.mirroring.bigscreen.WebBrowser;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;
import com.bratavex.mirroring.bigscreen.videolist.VideoListActivity;
import com.bratavex.mirroring.util.connectsdkhelper.ui.ImageController;
import com.bratavex.mirroring.util.connectsdkhelper.ui.PlayingActivity;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.config.ServiceConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bratavex.mirroring.bigscreen.Screens;
import com.bratavex.mirroring.bigscreen.db.AppDao;
import com.bratavex.mirroring.bigscreen.history.HistoryActivity;
import com.bratavex.mirroring.bigscreen.queue.PlaylistsListActivity;
import com.bratavex.mirroring.bigscreen.recentvideos.RecentVideosActivity;

import unnamed.ExplorerListAdapter;
import unnamed.FileListAdapter;
import unnamed.SafFile;
import unnamed.ImagesListAdapter;
import unnamed.ImagesNextPreviousHandler;
import unnamed.MediaProxy;
import unnamed.MirroringPrefs;
import unnamed.PhoneAudioPlayer;
import unnamed.PlaybackProgress;
import unnamed.Playlist;
import unnamed.PlaylistItem;
import unnamed.VideoManager;
import unnamed.WebVideo;

/**
 * Jobs of the casting screens, each from the screen or receiver the app gives it, with a Roku
 * (its keypress protocol) answered by a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
// The notification test comes first: the notifier keeps its state in statics across tests.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CastPlaybackJobsTest {
    /**
     * Holds "METHOD URI" lines from the loopback server, together with the "seek", "start" and URL
     * entries the fake TVs log. A CopyOnWriteArrayList is used because the server thread appends
     * while the test thread reads.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds "show", "rotate", "zoom" and "fail" entries from the fake TVs in call order; a retried
     * play appears more than once.
     */
    private static final List<String> shown = new CopyOnWriteArrayList<>();
    /**
     * Loopback server of the current test; it stays null when a test never calls connect, which is
     * why stopTv checks it.
     */
    private HttpServer tv;

    /** A TV that plays media, knows its length, seeks, rotates and zooms; it notes what it was asked. */
    public static class Tv extends RokuService {
        /** Plays a test makes fail, as a TV that can't open the address answers. */
        static int failing;

        /**
         * Keeps RokuService's constructor signature, so connect can register this class as the
         * service for Roku devices.
         */
        public Tv(ServiceDescription description, ServiceConfig config) {
            super(description, config);
        }

        @Override
        protected void updateCapabilities() {
            // Keeps Roku's own capabilities and then adds Seek, Duration and Position, so the app
            // treats the device as one that seeks and reports progress.
            super.updateCapabilities();
            List<String> capabilities = getCapabilities();
            capabilities.add(MediaControl.Seek);
            capabilities.add(MediaControl.Duration);
            capabilities.add(MediaControl.Position);
            setCapabilities(capabilities);
        }

        @Override
        public void getDuration(DurationListener listener) {
            // Always reports a length of 60000 ms. Util.postSuccess posts to the main thread, so
            // the listener only runs when a test idles the main looper.
            Util.postSuccess(listener, 60000L);
        }

        @Override
        public void getPosition(PositionListener listener) {
            // Always reports position 0, so a skip forward from the start lands on the skip amount
            // itself.
            Util.postSuccess(listener, 0L);
        }

        @Override
        public void getPlayState(PlayStateListener listener) {
            // Always reports Playing, whatever was last asked.
            Util.postSuccess(listener, PlayStateStatus.Playing);
        }

        @Override
        public void playMedia(MediaInfo info, boolean loop, LaunchListener listener) {
            // Logged before the failure check, so a failed attempt is counted too; the retry test
            // expects two "show Clip" entries for this reason.
            shown.add("show " + info.getTitle());
            // Post-decrement: with failing = 1 the first call sees 1 and fails, leaving 0; the
            // next call sees 0 and succeeds, leaving -1, and later calls keep succeeding.
            if (failing-- > 0) {
                Util.postError(listener, new com.connectsdk.service.command.ServiceCommandError(500, "no source", null));
                return;
            }
            // Success carries a launch object with no session and this service as its control.
            Util.postSuccess(listener, new MediaLaunchObject(null, this));
        }

        @Override
        public void playMedia(MediaInfo info, long start, long end, boolean loop, LaunchListener listener) {
            // Logs the requested start offset and then shares the show/fail logic of the
            // two-argument form; the end value and the start are not used there.
            requests.add("start " + start);
            playMedia(info, loop, listener);
        }

        @Override
        public boolean canRotateImage() {
            // Returning true lets the image viewer send rotations to the device instead of turning
            // the picture itself.
            return true;
        }

        @Override
        public boolean canZoomImage() {
            return true;
        }

        @Override
        public void seek(long position, ResponseListener<Object> listener) {
            // Seeks are logged in requests, between the HTTP keypress lines, which is the mixed
            // order the notification test asserts.
            requests.add("seek " + position);
            Util.postSuccess(listener, null);
        }

        @Override
        public void rotateImage(int angle) {
            shown.add("rotate " + angle);
        }

        @Override
        public void zoom(float by) {
            shown.add("zoom " + by);
        }
    }

    /** The TV above for a picture it can't turn: the app turns it and shows it again from its own address. */
    public static class StillTv extends Tv {
        public StillTv(ServiceDescription description, ServiceConfig config) {
            super(description, config);
        }

        @Override
        public boolean canRotateImage() {
            // Turning this off is what sends the rotate test down the app's own image-rotation
            // path.
            return false;
        }

        @Override
        public void playMedia(MediaInfo info, boolean loop, LaunchListener listener) {
            // Each played URL goes into requests, so the rotate test can fetch the last one and
            // inspect the picture the app serves.
            requests.add(info.getUrl());
            super.playMedia(info, loop, listener);
        }
    }

    /** The TV above, starting at a position, reporting its play state as the test tells it and failing to play once told to. */
    public static class QueueTv extends Tv {
        /**
         * Last play-state listener the app subscribed; report calls it to fake TV state changes.
         * stopTv does not reset it, so it holds a listener until the next subscription replaces
         * it.
         */
        static MediaControl.PlayStateListener state;
        /**
         * Hides Tv.failing; this boolean makes every play fail while set, and stopTv sets it back
         * to false.
         */
        static boolean failing;

        public QueueTv(ServiceDescription description, ServiceConfig config) {
            super(description, config);
        }

        @Override
        protected void updateCapabilities() {
            super.updateCapabilities();
            List<String> capabilities = getCapabilities();
            // Play-state subscription, video play and the position-play capability string are
            // added, so the app can subscribe and can ask for a start position, which reaches the
            // five-argument playMedia.
            capabilities.add(MediaControl.PlayState_Subscribe);
            capabilities.add(com.connectsdk.service.capability.MediaPlayer.Play_Video);
            capabilities.add("MediaPlayer.Play.VideoAtPosition");
            setCapabilities(capabilities);
        }

        @Override
        public com.connectsdk.service.command.ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
            // Returning a null subscription leaves the app nothing to unsubscribe from.
            state = listener;
            return null;
        }

        @Override
        public void playMedia(MediaInfo info, boolean loop, LaunchListener listener) {
            // A failing play logs "fail" and never reaches Tv.playMedia, so it adds no "show"
            // entry and leaves Tv.failing untouched.
            if (failing) {
                shown.add("fail " + info.getTitle());
                Util.postError(listener, new com.connectsdk.service.command.ServiceCommandError(500, "refused", null));
            } else {
                super.playMedia(info, loop, listener);
            }
        }
    }

    @After
    public void stopTv() throws InterruptedException {
        // The notifier's teardown after the disconnect runs within this test, while its phone
        // receiver is still registered.
        try {
            // getInstance(null) returns the controller made by an earlier test. The empty list
            // never grows, so await runs its whole hundred rounds, about 5 s real and 10 s of
            // looper time, giving teardown time to finish.
            CastController.getInstance(null).disconnectDevice();
            await(new java.util.ArrayList<>(), 1);
        } catch (IllegalArgumentException e) {
            // The controller outlives a test: its phone receiver may stand under an earlier application.
        }
        // Shared statics are reset so the next test's assertions see only its own entries.
        requests.clear();
        shown.clear();
        QueueTv.failing = false;
        if (tv != null) {
            // A zero delay stops the server at once instead of waiting for open exchanges.
            tv.stop(0);
        }
    }

    /** Feeds a device of the given service through discovery and connects it as the picker does. */
    private CastController connect(Class<? extends DeviceService> service, String id) throws Exception {
        // Port 0 lets the system pick a free port; the port also makes up the device name and
        // address.
        tv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with no body (length -1), after logging method and URI, so
        // keypress posts are recorded in arrival order.
        tv.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tv.start();
        // The first call creates the controller; idling the main looper lets work it posts at
        // start-up run before discovery is used.
        CastController controller = CastController.getInstance(null);
        ShadowLooper.idleMainLooper();
        DiscoveryManager manager = controller.getDiscoveryManager();
        // Makes the given service class the one built for devices the fed provider reports.
        manager.registerDeviceService(service, CastControllerTest.FedProvider.class);
        // The controller outlives a test: each test's TV has its own name.
        String name = "TV " + tv.getAddress().getPort();
        // The id argument picks which service the description matches; the loopback host makes the
        // device's HTTP traffic reach this server.
        ServiceDescription description = new ServiceDescription(id, name, "127.0.0.1");
        description.setPort(tv.getAddress().getPort());
        description.setFriendlyName(name);
        // Only the fed provider is given the description; any other providers are skipped.
        for (Object provider : manager.getDiscoveryProviders()) {
            if (provider instanceof CastControllerTest.FedProvider) {
                ((CastControllerTest.FedProvider) provider).report(description);
            }
        }
        ShadowLooper.idleMainLooper();
        // Picks the device by this test's unique name, so devices left from earlier tests are not
        // connected.
        for (ConnectableDevice device : manager.getAllDevices().values()) {
            if (name.equals(device.getFriendlyName())) {
                controller.connectToDevice(device, null, true);
            }
        }
        ShadowLooper.idleMainLooper();
        // Fails the test here when no device with the name was found or the connection did not
        // complete.
        assertTrue(controller.isConnected());
        return controller;
    }

    /**
     * Each round sleeps 50 ms for background threads and advances the main looper by 100 ms. It
     * stops once the list holds count entries or after 100 rounds, about 5 s, and never fails by
     * itself; the following assertion catches a shortfall.
     */
    private static void await(List<String> seen, int count) throws InterruptedException {
        for (int i = 0; i < 100 && seen.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void playingScreenRewindAndFastForwardViewsReachTheDevice() throws Exception {
        // Plain RokuService is used, so the rewind and fast-forward presses travel as HTTP
        // keypress posts to the loopback server.
        connect(RokuService.class, RokuService.ID);
        PlayingActivity activity = Robolectric.buildActivity(PlayingActivity.class).setup().get();

        activity.findViewById(R.id.R1).performClick();
        ShadowLooper.idleMainLooper();
        // Waiting after each click keeps the recorded order equal to the click order.
        await(requests, 1);
        activity.findViewById(R.id.u2).performClick();
        ShadowLooper.idleMainLooper();
        await(requests, 2);

        assertEquals(List.of("POST /keypress/Rev", "POST /keypress/Fwd"), requests);
    }

    @Test
    public void imageViewerRotatesZoomsStepsAndRunsTheSlideshow() throws Exception {
        connect(Tv.class, RokuService.ID);
        File dir = Files.createTempDirectory("images").toFile();
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
        // The cursor lists a, b, c in that order with index 0 as the start, which gives the show
        // order the final assertion expects.
        for (String name : new String[]{"a", "b", "c"}) {
            File image = new File(dir, name + ".jpg");
            Files.write(image.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
            cursor.addRow(new Object[]{image.getAbsolutePath()});
        }
        String first = new File(dir, "a.jpg").getAbsolutePath();
        ((WebVideoCasterApplication) RuntimeEnvironment.getApplication())
                .playWebVideo(ImagesListAdapter.Companion.createWebVideo(first, new ImagesNextPreviousHandler(cursor, 0)));
        // Waits for "show a" before opening the viewer, so the viewer finds media already playing.
        await(shown, 1);
        ImageController viewer = Robolectric.buildActivity(ImageController.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.A1).getVisibility());

        // Per the final assertion, v2 gives "rotate -90", V4 gives "zoom 0.1" and A1 steps on to
        // b.
        viewer.findViewById(R.id.v2).performClick();
        viewer.findViewById(R.id.V4).performClick();
        viewer.findViewById(R.id.A1).performClick();
        await(shown, 4);
        // The delay dialog opens asynchronously, so the loop waits until the latest dialog differs
        // from the one before the click.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        viewer.findViewById(R.id.N2).performClick();
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        RadioGroup delays = ShadowDialog.getLatestDialog().findViewById(R.id.O2);
        delays.findViewWithTag("3").performClick();
        // The controller outlives Robolectric's per-test application and reads settings through
        // the one it was made with; the choice is handed over there.
        Context made = CastController.getInstance(null).getAppContext();
        // The slide switch is copied with a false default and the timeout with 5 when no value was
        // saved.
        MirroringPrefs.savePrefBoolean(made, "pref.slide.enabled", MirroringPrefs.getPrefs(viewer).getBoolean("pref.slide.enabled", false));
        MirroringPrefs.savePrefInt(made, "pref.slide.timeout", MirroringPrefs.getPrefs(viewer).getInt("pref.slide.timeout", 5));
        // A 3.1 s real sleep and a 5001 ms looper advance both pass, covering the chosen delay
        // whichever clock the slideshow timer uses; its step adds "show c".
        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        await(shown, 5);

        assertEquals(List.of("show a", "rotate -90", "zoom 0.1", "show b", "show c"), shown);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageTurnedRightByTheAppForATvThatCantTurnIt() throws Exception {
        connect(StillTv.class, RokuService.ID);
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(80, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 40; y++) {
                // Left half red, right half blue, in an 80 by 40 picture.
                picture.setRGB(x, y, x < 40 ? 0xff0000 : 0x0000ff);
            }
        }
        File image = new File(Files.createTempDirectory("images").toFile(), "p.png");
        javax.imageio.ImageIO.write(picture, "png", image);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
        cursor.addRow(new Object[]{image.getAbsolutePath()});
        ((WebVideoCasterApplication) RuntimeEnvironment.getApplication())
                .playWebVideo(ImagesListAdapter.Companion.createWebVideo(image.getAbsolutePath(), new ImagesNextPreviousHandler(cursor, 0)));
        await(shown, 1);
        ImageController viewer = Robolectric.buildActivity(ImageController.class).setup().get();
        // After w2 is clicked, StillTv is asked to play again with the app's turned picture, which
        // adds a second "show" entry and logs its URL.
        viewer.findViewById(R.id.w2).performClick();
        await(shown, 2);

        // The last URL logged by StillTv is the picture the app serves from its own address.
        java.awt.image.BufferedImage turned = javax.imageio.ImageIO.read(new java.net.URL(requests.get(requests.size() - 1)));
        assertEquals(40, turned.getWidth());
        assertEquals(80, turned.getHeight());
        // Width and height swap to 40 by 80. Red ending on top and blue at the bottom shows a
        // clockwise quarter turn: a left-half point (x, y) moves to (39 - y, x), so red rows lie
        // at y < 40.
        assertTrue((turned.getRGB(20, 10) >> 16 & 0xff) > 200 && (turned.getRGB(20, 70) & 0xff) > 200);
    }

    @Test
    public void savedVideoPlayedFromRecentVideosAsksToResume() throws Exception {
        connect(QueueTv.class, RokuService.ID);
        // The saved progress carries 61000, which the first pass expects as its start offset.
        PlaybackProgress played = new PlaybackProgress(0, "v", "http://127.0.0.1:1/v.mp4", "video/mp4",
                null, false, null, null, null, 61000, 150000, 1, null, 1, 1);
        Screens.dao(cont -> WebVideoCasterApplication.getDao().insertPlayedMediaAsync(new PlaybackProgress[]{played}, cont));
        RecentVideosActivity recent = Screens.openFromHome(com.sollano.adsforcast.R.id.nova_btn_recentplay, RecentVideosActivity.class);
        RecyclerView list = recent.findViewById(R.id.recent_list);

        // First pass taps the resume button and second pass the positive button; the final
        // assertion expects them to start at 61000 and 0.
        for (int choice : new int[]{R.id.resume_last_played_button, R.id.buttonDefaultPositive}) {
            // Show count before this pass, so the wait below is for exactly one more play.
            int plays = shown.size();
            Screens.row(list, 0).performClick();
            Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.resume_last_played_button) != null);
            ShadowDialog.getLatestDialog().findViewById(choice).performClick();
            // the TV is to fetch a loopback address: the app offers to route it, and is told not to
            Screens.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof unnamed.CheckBoxDialog && d.isShowing()));
            // Every showing routing dialog is answered negatively, so the play goes to the TV with
            // the address as given.
            for (android.app.Dialog route : ShadowDialog.getShownDialogs()) {
                if (route instanceof unnamed.CheckBoxDialog && route.isShowing()) {
                    ((unnamed.CheckBoxDialog) route).getActionButton(DialogAction.NEGATIVE).performClick();
                }
            }
            await(shown, plays + 1);
        }

        // Only "start" entries are compared, since requests also holds HTTP lines from the
        // connection.
        assertEquals(List.of("start 61000", "start 0"), requests.stream().filter(r -> r.startsWith("start")).collect(java.util.stream.Collectors.toList()));
    }

    /** Plays a video file the test writes on a connected TV, as a tap in the file explorer does. */
    private WebVideoCasterApplication playVideo() throws Exception {
        connect(Tv.class, RokuService.ID);
        File video = new File(Files.createTempDirectory("videos").toFile(), "v.mp4");
        // Two seconds of 8 kHz 16-bit mono silence in a WAV container, which the phone's player can read.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 32000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8 (36 + 32000); format 1 is PCM, one channel,
        // 8000 Hz, 16000 bytes per second (8000 × 2), block align 2 and 16 bits; 32000 data bytes
        // make two seconds.
        wav.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(32000);
        Files.write(video.toPath(), wav.array());
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        // The file list and the chosen file are given as the explorer would give them, with the
        // file itself as the one to play.
        app.playWebVideo(ExplorerListAdapter.Companion.createVideoItem(List.of(video), video, null));
        await(shown, 1);
        requests.clear(); // the stop sent before playing
        return app;
    }

    /** Reports a play state from the TV and lets the app's queue thread handle it. */
    private static void report(MediaControl.PlayStateStatus status) throws InterruptedException {
        // The listener is called on the test thread; it throws a NullPointerException if no
        // QueueTv ever subscribed.
        QueueTv.state.onSuccess(status);
        // Ten rounds of 50 ms sleep and 100 ms looper time, about 0.5 s real, let the app's queue
        // thread act on the report before the next one.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void queuePlaysTheNextItemWhenOneEndsAndIsClearedWhenOneFails() throws Exception {
        connect(QueueTv.class, RokuService.ID);
        // An Idle report first gives the app a settled state before the queue starts.
        report(MediaControl.PlayStateStatus.Idle);
        AppDao dao = WebVideoCasterApplication.getDao();
        // The new playlist's id ties the four items to it.
        long id = Screens.io(() -> dao.insertPlaylist(new Playlist("Q", 0, false, 1, 1)));
        List<PlaylistItem> items = new java.util.ArrayList<>();
        for (String name : new String[]{"a", "b", "c", "d"}) {
            File video = new File(Files.createTempDirectory("queue").toFile(), name + ".mp4");
            Files.write(video.toPath(), new byte[64]);
            // Each item points at a 64-byte file on disk under the name a, b, c or d.
            items.add(new PlaylistItem(id, name, -1, video.getPath(), "video/mp4", false, null, null, null, null, 0, 1, 1));
        }
        Screens.io(() -> {
            dao.appendPlaylistItems(items);
            return null;
        });
        PlaylistsListActivity lists = Screens.openFromHome(com.sollano.adsforcast.R.id.nova_btn_playlist, PlaylistsListActivity.class);
        // Plays the first playlist from its row's overflow menu.
        Screens.row(lists.findViewById(R.id.drawer_recycler), 0).findViewById(R.id.more).performClick();
        Screens.menuClick(R.id.play);
        await(shown, 1);
        report(MediaControl.PlayStateStatus.Playing);
        // Playing then Finished ends the first item, which makes the queue start b.
        report(MediaControl.PlayStateStatus.Finished);
        await(shown, 2);
        // From here every play fails, so c is refused.
        QueueTv.failing = true;
        report(MediaControl.PlayStateStatus.Playing);
        report(MediaControl.PlayStateStatus.Finished);
        // c fails at each of the app's retries, which ends the queue: the TV's next reports start nothing more
        await(shown, 6);
        report(MediaControl.PlayStateStatus.Playing);
        report(MediaControl.PlayStateStatus.Finished);

        // The LinkedHashSet drops the repeated "fail c" entries while keeping first-seen order, so
        // the check is on distinct plays and on d never being tried.
        assertEquals(List.of("show Untitled video", "show b", "fail c"), new java.util.ArrayList<>(new java.util.LinkedHashSet<>(shown)));
    }

    @Test
    public void castNotificationPhoneCallAndMiniControllerPauseTheDevice() throws Exception {
        WebVideoCasterApplication app = playVideo();
        Intent service = null;
        // Playing starts a service through the application; the loop waits up to 50 looper steps
        // for its intent.
        for (int i = 0; i < 50 && service == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            service = shadowOf(app).getNextStartedService();
        }
        // Robolectric does not run started services by itself, so the service is built from that
        // intent and started here.
        Robolectric.buildService(MediaNotificationService.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification playing = null;
        // Waits until a notification carrying four actions is posted; among notifications with
        // actions, the last one listed is kept.
        for (int i = 0; i < 50 && (playing == null || playing.actions.length < 4); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                playing = n.actions != null ? n : playing;
            }
        }
        List<String> titles = new java.util.ArrayList<>();
        for (Notification.Action action : playing.actions) {
            titles.add(action.title.toString());
        }
        assertEquals(List.of(app.getString(R.string.back), app.getString(R.string.play_pause),
                app.getString(R.string.forward), app.getString(R.string.stop)), titles);

        // An off-hook call state pauses the device, giving the first "POST /keypress/Play".
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        await(requests, 1);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The history screen's u1 control sends the second Play.
        history.findViewById(R.id.u1).performClick();
        await(requests, 2);
        // Actions run in order back, play/pause, forward, stop. With the position fixed at 0, back
        // gives "seek 0", forward gives "seek 30000" and stop sends the Back keypress.
        for (Notification.Action action : playing.actions) {
            int before = requests.size();
            action.actionIntent.send();
            await(requests, before + 1);
        }

        assertEquals(List.of("POST /keypress/Play", "POST /keypress/Play", "seek 0", "POST /keypress/Play",
                "seek 30000", "POST /keypress/Back"), requests);
    }

    @Test
    public void playingScreenSkipForwardIsSentOnceAcrossAPauseAndResume() throws Exception {
        playVideo();
        ActivityController<PlayingActivity> screen = Robolectric.buildActivity(PlayingActivity.class).setup();
        // L2 is the skip-forward control; the loop waits until its seek arrives.
        screen.get().findViewById(R.id.L2).performClick();
        for (int i = 0; i < 100 && !requests.contains("seek 30000"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        screen.pause().resume();
        // long enough for a press replayed on resume to pass the 500 ms burst wait and seek
        await(new java.util.ArrayList<>(), 1);

        assertEquals(List.of("seek 30000"), requests.stream().filter(r -> r.startsWith("seek")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void phoneAudioStartsFromThePlayingScreen() throws Exception {
        playVideo();
        PlayingActivity activity = Robolectric.buildActivity(PlayingActivity.class).setup().get();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.P1).performClick();
        // The audio dialog opens asynchronously, so the loop waits for a dialog newer than the one
        // before the click.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        View phoneSwitch = ShadowDialog.getLatestDialog().findViewById(R.id.G1);
        phoneSwitch.performClick();
        // Starting phone audio takes time; the loop polls up to about 5 s for the player to become
        // active.
        for (int i = 0; i < 100 && !PhoneAudioPlayer.INSTANCE.isPlayerActive(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(PhoneAudioPlayer.INSTANCE.isPlayerActive());
        // A second click on the same switch turns the player off right away, with a single looper
        // idle.
        phoneSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PhoneAudioPlayer.INSTANCE.isPlayerActive());
    }

    @Test
    public void localPlaylistStepsToTheNeighbouringMediaFiles() throws Exception {
        connect(Tv.class, RokuService.ID);
        File dir = Files.createTempDirectory("saf").toFile();
        List<SafFile> files = new java.util.ArrayList<>();
        // notes.txt sits between a.mp4 and b.mp4, so stepping back from b shows it is passed over.
        for (String name : new String[]{"a.mp4", "notes.txt", "b.mp4", "c.mp4"}) {
            File file = new File(dir, name);
            Files.write(file.toPath(), new byte[64]);
            files.add(new SafFile(Uri.fromFile(file), name, null, true, false, null, 0, 64, true, false));
        }
        ((WebVideoCasterApplication) RuntimeEnvironment.getApplication())
                .playWebVideo(FileListAdapter.Companion.toWebVideo(files, files.get(2), null));
        await(shown, 1);
        PlayingActivity activity = Robolectric.buildActivity(PlayingActivity.class).setup().get();
        // X0 steps forward to c; each b2 click then steps back, first to b and then to a, skipping
        // notes.txt.
        activity.findViewById(R.id.X0).performClick();
        await(shown, 2);
        activity.findViewById(R.id.b2).performClick();
        await(shown, 3);
        activity.findViewById(R.id.b2).performClick();
        await(shown, 4);

        assertEquals(List.of("show b", "show c", "show b", "show a"), shown);
    }

    @Test
    public void firstFailingPlayIsRetriedThroughThePhonesServer() throws Exception {
        CastController controller = connect(Tv.class, RokuService.ID);
        // Only the first play fails; see the post-decrement in Tv.
        Tv.failing = 1;
        ((WebVideoCasterApplication) RuntimeEnvironment.getApplication()).playInfo(new MediaInfo(
                "http://127.0.0.1:9/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null), 0, -1, false, false);
        // Two shows: the refused original and the retry.
        await(shown, 2);

        assertEquals(List.of("show Clip", "show Clip"), shown);
        String retried = controller.getCurrentMediaInfo().getUrl();
        // The retry address must come from the phone's media server and differ from the original
        // URL.
        assertTrue(retried, retried.startsWith(unnamed.MediaProxy.getServerUrl()) && !retried.equals("http://127.0.0.1:9/clip.mp4"));
    }

    @Test
    public void videoFoundOnAPageIsCastFromTheBrowsersVideoListThroughThePhone() throws Exception {
        CastController controller = connect(Tv.class, RokuService.ID);
        // The page address points at the loopback server, which answers any path with an empty
        // 200.
        String page = "http://127.0.0.1:" + tv.getAddress().getPort() + "/a.html";
        // The app's media router outlives Robolectric's reset of the framework router's statics between tests
        RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
        ShadowLooper.idleMainLooper();
        WebVideo video = new WebVideo(MediaInfo.MediaType.VIDEO, null, false, page, page, "clip");
        video.addSource(page.replace("a.html", "clip.mp4"), "video/mp4", -1L);
        // Videos are added under the tag of the web view container's first child, which ties them
        // to that page.
        VideoManager.getInstance().addVideos((VideoManager.VideoTag) ((ViewGroup) browser.findViewById(R.id.web_view_container)).getChildAt(0).getTag(), List.of(video));
        ShadowLooper.idleMainLooper();
        browser.findViewById(R.id.found_videos).performClick();
        // The found-videos click starts the list screen; it is built from the intent the browser
        // started.
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        // the list's check box sends the video through the phone: the address lookup hands that on as the proxy switch
        list.findViewById(R.id.checkbox_option).performClick();
        RecyclerView rows = list.findViewById(R.id.video_list);
        // The list fills asynchronously; the loop waits up to about 5 s for a first row.
        for (int i = 0; i < 100 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Robolectric does not lay the list out by itself; measuring and laying it out at 1000 by
        // 2000 creates the row views getChildAt reads.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        rows.getChildAt(0).findViewById(R.id.thumbnail).performClick();
        // Waits for the dialog the thumbnail tap opens.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // the TV lists no video capability: the user casts anyway
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await(shown, 1);

        assertEquals(1, shown.size());
        // The cast address must come from the phone's media server, showing the checked box routed
        // the video through the phone.
        assertTrue(controller.getCurrentMediaInfo().getUrl(), controller.getCurrentMediaInfo().getUrl().startsWith(MediaProxy.getServerUrl()));
    }
}
