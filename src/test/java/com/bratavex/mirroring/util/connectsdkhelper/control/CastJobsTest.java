/*
 * Runs the casting flows against the app's real controller and HTTP server under Robolectric. Each
 * test starts with the server on a free port and discovery restarted with no known devices. It
 * then opens the cast button's picker on a playlist screen, picks a device and plays media. The TV
 * side is a single executor thread that long-polls the receiver endpoint over HTTP, joined by a
 * local HTTP server and fake providers and routes for other device kinds. Because answers arrive
 * on other threads, waitUntil keeps advancing the main looper while it checks a condition.
 * tearDown disconnects, dismisses dialogs and stops the TV thread.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bratavex.android.utils.NetUtils;
import com.bratavex.mirroring.bigscreen.R;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;
import com.bratavex.mirroring.bigscreen.queue.PlaylistsListActivity;
import com.bratavex.mirroring.util.connectsdkhelper.ui.ImageController;
import com.bratavex.mirroring.util.connectsdkhelper.ui.PlayingActivity;
import com.bratavex.mirroring.util.connectsdkhelper.ui.AutoStartMode;
import com.bratavex.mirroring.util.connectsdkhelper.ui.SmartTvDialog;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuChannelService;
import com.connectsdk.service.WebReceiverIOServlet;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.AppSettings;
import unnamed.CheckBoxDialog;
import unnamed.MediaProxy;
import unnamed.SubtitleServlet;

/**
 * The casting jobs from the cast button on: the picker lists what discovery finds, a picked device is
 * connected, and media is played on it. The devices are the app's own receivers; the TV's side is played by
 * a client on 127.0.0.1 that polls the app's server as the receiver page does.
 */
@RunWith(RobolectricTestRunner.class)
public class CastJobsTest {
    /**
     * The simulated TV's only thread. awaitCommand's blocking polls run here, so the test thread
     * stays free to drive the main looper. It is stopped with shutdownNow in tearDown, so each
     * test instance gets a new one.
     */
    private final ExecutorService tv = Executors.newSingleThreadExecutor();

    /** The controller lives for the process: each test starts from what a fresh discovery finds. */
    @Before
    public void setUp() throws Exception {
        serveOnFreePort();
        // Robolectric resets the framework media router's statics between tests; the app's router outlives them
        RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        DiscoveryManager manager = CastController.getInstance(null).getDiscoveryManager();
        // Devices left from an earlier test are dropped before discovery restarts, so the picker
        // lists only what this test's discovery finds.
        forgetDevices(manager);
        manager.start();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The app starts its server from a fixed port upwards, where other test processes on this machine may already
     * listen: the receiver endpoints are served again on a port that is free, as the app's server would on a retry.
     */
    static void serveOnFreePort() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port. The socket is closed at once so the app's
        // server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        MediaProxy.startOnPort(port);
        Map<String, ServletHolder> servlets = new HashMap<>();
        servlets.put("/web-receiver-io/*", new ServletHolder(new WebReceiverIOServlet()));
        servlets.put("/remote_playback/*", new ServletHolder(new RokuChannelService.RemotePlaybackServlet()));
        servlets.put("/subtitle/*", new ServletHolder(new SubtitleServlet()));
        MediaProxy.startServer(servlets, new HashMap<>());
        // Probes up to 100 times, 50 ms apart (about five seconds), until the port accepts a
        // connection. After 100 failed tries the method returns without an error.
        for (int i = 0; i < 100; i++) {
            try (Socket started = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
    }

    static void forgetDevices(DiscoveryManager manager) {
        // Each service is removed from its device. The idle afterwards lets work this posts to the
        // main thread run.
        for (ConnectableDevice device : manager.getAllDevices().values()) {
            for (DeviceService service : device.getServices()) {
                manager.removeServiceFromDevice(device, service);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        CastController controller = CastController.getInstance(null);
        if (controller.isConnected()) {
            controller.disconnectDevice();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        // the playback notifier tears down (phone-call receiver, locks) from another thread: let it end in this test
        for (int i = 0; i < 25; i++) {
            // Each round advances 50 ms of looper time and sleeps 20 ms of real time: 25 rounds in
            // all.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        tv.shutdownNow();
        WebReceiverIOServlet.clearCommandsForFreshConnect();
    }

    /** Runs the main looper (and its clock) until the condition holds; servers and timers answer on other threads. */
    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        // Up to 300 rounds of 50 ms looper time plus a 20 ms sleep: about six seconds of real time
        // and fifteen of looper time. A final check then fails with the given description.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The TV's side: one request to the app's receiver endpoint, as the receiver page sends it. */
    static String receiver(String cmd, String body) throws Exception {
        // Every request is a new POST with the fixed Client-Id "tv-1", so all requests in a test
        // appear to come from one receiver client.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MediaProxy.getActivePort()
                + "/web-receiver-io/" + cmd).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Client-Id", "tv-1");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (code == 200) {
            try (InputStream in = c.getInputStream()) {
                in.transferTo(out);
            }
        }
        // Returns the body on 200, otherwise the status code as text. For example, a 204 gives
        // "204", which awaitCommand treats as no command yet. An empty 200 gives "".
        return code == 200 ? out.toString("UTF-8") : String.valueOf(code);
    }

    /** Long-polls until a command of the given name arrives and returns it. */
    JSONObject awaitCommand(String name) throws Exception {
        // Commands with other names are read and dropped by this call, so a command that arrives
        // before it is awaited is not seen again.
        Future<JSONObject> poll = tv.submit(() -> {
            while (true) {
                String reply = receiver("longPoll", "");
                // A reply that is not JSON, either empty or a status code, means no command yet:
                // wait 50 ms and poll again.
                if (!reply.startsWith("{")) {
                    Thread.sleep(50);
                } else if (name.equals(new JSONObject(reply).optString("cmd"))) {
                    return new JSONObject(reply);
                }
            }
        });
        // The test thread keeps idling the main looper meanwhile, so main-thread work that queues
        // the command can run.
        waitUntil("receiver got " + name, poll::isDone);
        return poll.get();
    }

    /**
     * Depth-first search that returns the first RecyclerView found, the root included, or null.
     */
    static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The picker row showing the name, laid out so it can be clicked; null while it isn't listed. */
    static View row(RecyclerView list, String name) {
        return row(list, R.id.D0, name);
    }

    /** The list laid out, its rows made for the adapter's current items. */
    static RecyclerView laidOut(RecyclerView list) {
        // Exact specs of 1000 by 3000 px give the list room to lay out its rows. Rows that would
        // start below 3000 px are not created and so cannot be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    static View row(RecyclerView list, int titleId, String name) {
        laidOut(list);
        // Only attached children are searched, so a name counts as listed once its row is bound.
        // The first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(titleId);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The latest dialog on screen holding the view (the picker may open the scan settings over itself). */
    static Dialog shownWith(int viewId) {
        // Later matches replace earlier ones, so the newest dialog that is showing and holds the
        // view is returned, or null.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                found = dialog;
            }
        }
        return found;
    }

    /** Opens a screen with a cast button, clicks it and picks the named device in the picker. */
    PlaylistsListActivity pick(String name) throws Exception {
        // A fresh playlist screen is built each time as the host for the media route button.
        PlaylistsListActivity screen = Robolectric.buildActivity(PlaylistsListActivity.class).setup().get();
        screen.findViewById(R.id.mediaRouteButton).performClick();
        Dialog picker = shownWith(R.id.t2);
        RecyclerView list = findList(picker.getWindow().getDecorView());
        // The adapter is checked too, since the picker may have none when first shown.
        waitUntil(name + " listed", () -> list.getAdapter() != null && row(list, name) != null);
        row(list, name).performClick();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void webReceiverBecomesDeviceConnectsAndPlays() throws Exception {
        JSONObject load = playOnWebReceiver(new MediaInfo("http://127.0.0.1:9/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null));
        assertTrue(load.getString("url").endsWith("/clip.mp4"));
    }

    /** Picks the web receiver, plays the media on it and has it report playing; returns the load command it got. */
    JSONObject playOnWebReceiver(MediaInfo info) throws Exception {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        CastController controller = CastController.getInstance(null);
        pick(app.getString(R.string.d3));
        // The receiver's first command after the pick is awaited before the controller's connected
        // state is checked.
        awaitCommand("getMedia");
        waitUntil("connected", controller::isWebReceiverConnected);

        app.playInfo(info, 0, -1, false, false);
        JSONObject load = awaitCommand("loadMedia");
        // The state post returns an empty 200 body. The controller's play status is then expected
        // to follow the reported "playing".
        assertEquals("", receiver("state", "{\"state\":\"playing\"}"));
        waitUntil("shown playing", () -> controller.getPlayStatus() == MediaControl.PlayStateStatus.Playing);
        return load;
    }

    @Test
    public void imageOnTheWebReceiverTurnsRightAndZoomsInFromTheViewer() throws Exception {
        playOnWebReceiver(new MediaInfo("http://127.0.0.1:9/p.jpg", "image/jpeg", MediaInfo.MediaType.IMAGE, "P", null, null, null));
        ImageController viewer = Robolectric.buildActivity(ImageController.class).setup().get();
        viewer.findViewById(R.id.w2).performClick();
        awaitCommand("rotateCW");
        viewer.findViewById(R.id.V4).performClick();
        assertEquals(0.1, awaitCommand("zoom").getDouble("scale"), 0.001);
    }

    @Test
    public void castButtonOpensPickerWithStatesAndDisconnectDialogWhenConnected() throws Exception {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        // as at the app's start, discovery runs once before the phone's address is known; the picker scans again
        DiscoveryManager manager = CastController.getInstance(null).getDiscoveryManager();
        forgetDevices(manager);
        // ipAddress is a private static in NetUtils. Nulling it by reflection puts the app back in
        // the state where the phone's address is unknown.
        java.lang.reflect.Field address = NetUtils.class.getDeclaredField("ipAddress");
        address.setAccessible(true);
        address.set(null, null);
        manager.start();
        // Waits until NetUtils reports an address again after discovery is restarted.
        waitUntil("address known", () -> NetUtils.getIpAddress(false) != null);
        PlaylistsListActivity screen = Robolectric.buildActivity(PlaylistsListActivity.class).setup().get();
        screen.findViewById(R.id.mediaRouteButton).performClick();
        MaterialDialog picker = (MaterialDialog) shownWith(R.id.t2);
        RecyclerView list = findList(picker.getWindow().getDecorView());
        waitUntil("both receivers listed", () -> row(list, app.getString(R.string.c3)) != null && row(list, app.getString(R.string.d3)) != null);
        // Counts the rows bearing d3's text. Exactly one must exist, even though discovery has
        // started twice.
        int named = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.D0);
            named += title != null && app.getString(R.string.d3).contentEquals(title.getText()) ? 1 : 0;
        }
        assertEquals(1, named);
        // the wifi row closes the list
        assertTrue(list.findViewById(R.id.c4) != null);
        View rescan = picker.findViewById(R.id.t2);
        // After the click the view is hidden for a while; five seconds of looper time is enough
        // for it to return.
        rescan.performClick();
        assertEquals(View.GONE, rescan.getVisibility());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, rescan.getVisibility());

        // help with no troubleshooter use this week: the scan-failed question list
        laidOut(list).findViewById(R.id.A0).performClick();
        // The latest dialog must be a new one shown over the picker.
        Dialog scanFailed = ShadowDialog.getLatestDialog();
        assertTrue(scanFailed != picker && scanFailed.isShowing());
        scanFailed.dismiss();

        row(list, app.getString(R.string.d3)).performClick();
        awaitCommand("getMedia");
        waitUntil("connected", CastController.getInstance(null)::isConnected);
        // A click on the cast button while connected opens a dialog naming the device, and its
        // positive button disconnects.
        screen.findViewById(R.id.mediaRouteButton).performClick();
        MaterialDialog disconnect = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(disconnect.getContentView().getText().toString().contains(app.getString(R.string.d3)));
        disconnect.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!CastController.getInstance(null).isConnected());
    }

    /** A service of a TV that asks for a PIN before it is ready, found by the test's discovery. */
    public static class PinService extends DLNAService {
        /**
         * Holds the key passed to sendPairingKey so the test can read what the pairing dialog
         * sent.
         */
        String pin;

        public PinService(ServiceDescription description, ServiceConfig config) {
            super(description, config);
        }

        /**
         * The manager reads this filter when the class is registered. Its "DLNA" id matches the
         * descriptions the tests report.
         */
        public static DiscoveryFilter discoveryFilter() {
            return new DiscoveryFilter("DLNA", "pin");
        }

        @Override
        public void connect() {
            // Connecting does not proceed on its own: it asks the listener for a PIN, and only
            // sendPairingKey goes on to the inherited connect.
            getListener().onPairingRequired(this, PairingType.PIN_CODE, null);
        }

        @Override
        public void sendPairingKey(String key) {
            pin = key;
            super.connect();
        }
    }

    static ConnectableDevice find(ServiceDescription description) throws Exception {
        DiscoveryManager manager = CastController.getInstance(null).getDiscoveryManager();
        // Registers PinService again on each call, then reports the description through every
        // FedProvider. The device is looked up by its DeviceKey, or null if none was made.
        manager.registerDeviceService(PinService.class, CastControllerTest.FedProvider.class);
        for (Object p : manager.getDiscoveryProviders()) {
            if (p instanceof CastControllerTest.FedProvider) {
                ((CastControllerTest.FedProvider) p).report(description);
            }
        }
        ShadowLooper.idleMainLooper();
        return manager.getAllDevices().get(new DiscoveryManager.DeviceKey(description));
    }

    @Test
    public void pickedTvOffersItsReceiverAppRemembersTheChoiceAndPairs() throws Exception {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        // With PROMPT, picking this TV shows the offer dialog found below.
        app.setAutoStartMode(AutoStartMode.PROMPT);
        ServiceDescription lg = new ServiceDescription("DLNA", "uuid-lg", "127.0.0.1");
        lg.setFriendlyName("Living room");
        lg.setModelDescription("LG webOS TV");
        find(lg);

        pick("Living room");
        // The box is ticked before confirming, and the stored mode becomes ALWAYS, as asserted
        // next.
        CheckBoxDialog offer = (CheckBoxDialog) shownWith(R.id.a);
        ((CheckBox) offer.findViewById(R.id.a)).setChecked(true);
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AutoStartMode.ALWAYS, app.getAutoStartMode());
        assertTrue(SmartTvDialog.INSTANCE.isTvDialogShowing());
        SmartTvDialog.INSTANCE.dismissTvDialog();
        CastController.getInstance(null).disconnectDevice();

        // remembered: the next pick starts the TV app without asking; its dialog's menu sets "never"
        pick("Living room");
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof CheckBoxDialog));
        assertTrue(SmartTvDialog.INSTANCE.isTvDialogShowing());
        ShadowLooper.idleMainLooper();
        shownWith(R.id.k0).findViewById(R.id.k0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup item at index 2 is the one that sets NEVER, as the assertion shows.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        assertEquals(AutoStartMode.NEVER, app.getAutoStartMode());
        SmartTvDialog.INSTANCE.dismissTvDialog();
        CastController.getInstance(null).disconnectDevice();

        // a TV asking for a PIN: the screen's pairing dialog sends what the user types
        ServiceDescription pinTv = new ServiceDescription("DLNA", "uuid-pin", "127.0.0.2");
        pinTv.setFriendlyName("Bedroom");
        // A different uuid and address give this TV its own device key, apart from the first one.
        ConnectableDevice bedroom = find(pinTv);
        pick("Bedroom");
        // The pairing input is found as the first EditText anywhere in the dialog's custom view.
        MaterialDialog pairing = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) findView(pairing.getCustomView(), EditText.class)).setText("1234");
        pairing.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The typed PIN reached sendPairingKey, which then ran the inherited connect.
        assertEquals("1234", ((PinService) bedroom.getServiceByName("DLNA")).pin);
        assertTrue(CastController.getInstance(null).isConnected());
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or
     * null.
     */
    static View findView(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void playsOnConnectedDeviceWithSubtitlesHeadersAndControls() throws Exception {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        CastController controller = CastController.getInstance(null);
        pick(app.getString(R.string.d3));
        awaitCommand("getMedia");
        waitUntil("connected", controller::isWebReceiverConnected);

        MediaInfo info = new MediaInfo("http://127.0.0.1:9/film.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Film", null, null, null);
        info.setSubtitleInfo(new SubtitleInfo.Builder("http://127.0.0.1:9/film.vtt").build());
        // A request header set on the media reaches the load command inside its headers object.
        info.getHeaders().put("Referer", "http://127.0.0.1:9/page");
        app.playInfo(info, 0, -1, false, false);
        JSONObject load = awaitCommand("loadMedia");
        assertEquals("http://127.0.0.1:9/film.mp4", load.getString("url"));
        assertTrue(load.getString("subtitle").contains("film.vtt"));
        assertEquals("http://127.0.0.1:9/page", load.getJSONObject("headers").getString("Referer"));

        receiver("state", "{\"state\":\"playing\"}");
        receiver("position", "{\"position\":30000,\"duration\":600000}");
        receiver("volume", "{\"volume\":0.4}");
        // Position only has to reach 30000, while duration must equal 600000 and volume must be
        // within 0.01 of 0.4.
        waitUntil("position, duration and volume", () -> controller.getCurrentPosition() >= 30000
                && controller.getDuration() == 600000 && Math.abs(controller.getVolume() - 0.4f) < 0.01);
        // Each control call queues one receiver command carrying the requested value.
        controller.seekTo(60000);
        assertEquals(60000, awaitCommand("positionSet").getLong("position"));
        controller.setPlaybackRate(1.5);
        assertEquals(1.5, awaitCommand("speedSet").getDouble("speed"), 0.001);
    }

    @Test
    public void lastDeviceIsReconnectedOnStart() throws Exception {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        CastController controller = CastController.getInstance(null);
        DiscoveryManager manager = controller.getDiscoveryManager();
        // a start knows no devices until discovery reports them
        forgetDevices(manager);
        // AppSettings.loadSettings reads the changed preference back into the app's settings
        // before discovery starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(2131887239), true).apply();
        AppSettings.loadSettings(app);
        // Saved in the default preferences of the controller's context. No device is picked in
        // this test; the reconnection comes from discovery alone.
        PreferenceManager.getDefaultSharedPreferences(controller.getAppContext()).edit().putString("connectsdkhelper.lastdevice", "web-receiver").apply();

        controller.initDiscoveryManager();
        awaitCommand("getMedia");
        waitUntil("reconnected", controller::isWebReceiverConnected);
    }

    @Test
    public void switchedOffTypeIsNotRegisteredAndFoundDevicesComeAndGoInPicker() throws Exception {
        DiscoveryManager manager = CastController.getInstance(null).getDiscoveryManager();
        PlaylistsListActivity screen = Robolectric.buildActivity(PlaylistsListActivity.class).setup().get();
        screen.findViewById(R.id.mediaRouteButton).performClick();
        Dialog picker = shownWith(R.id.t2);
        RecyclerView list = findList(picker.getWindow().getDecorView());
        // This click opens the scan settings over the picker. That dialog is found by its
        // device-type list.
        picker.findViewById(R.id.e0).performClick();
        Dialog scanSettings = shownWith(R.id.scan_configuration_device_list);
        RecyclerView types = findList(scanSettings.getWindow().getDecorView());
        // Roku off, then DLNA (found by the same SSDP search) off and on again
        row(types, R.id.device_title, "Roku").performClick();
        // DLNA is clicked twice, turning it off and on again, so it ends up enabled.
        row(types, R.id.device_title, "DLNA").performClick();
        row(types, R.id.device_title, "DLNA").performClick();
        scanSettings.dismiss();

        // If several SSDP providers exist, the last one is kept. Both services are reported
        // through it directly on the manager.
        DiscoveryProvider ssdp = null;
        for (DiscoveryProvider provider : manager.getDiscoveryProviders()) {
            if (provider instanceof SSDPDiscoveryProvider) {
                ssdp = provider;
            }
        }
        ServiceDescription roku = new ServiceDescription(RokuChannelService.ID, "roku-1_roku_channel", "127.0.0.3");
        roku.setFriendlyName("Den Roku");
        ServiceDescription dlna = new ServiceDescription(DLNAService.ID, "uuid-kitchen", "127.0.0.4");
        dlna.setFriendlyName("Kitchen TV");
        manager.onServiceAdded(ssdp, roku);
        manager.onServiceAdded(ssdp, dlna);
        waitUntil("DLNA TV listed", () -> row(list, "Kitchen TV") != null);
        // The switched-off type's device is never listed, even after the DLNA device on the same
        // search has appeared.
        assertEquals(null, row(list, "Den Roku"));

        // Removal through the same provider takes the device off the picker.
        manager.onServiceRemoved(ssdp, dlna, false);
        waitUntil("DLNA TV gone", () -> row(list, "Kitchen TV") == null);
    }

    /** A Roku on 127.0.0.1 answering ECP with the app's channel in front; the channel posts its events back. */
    static HttpServer roku(List<String> commands) throws Exception {
        // Port 0 picks a free port, which the device description later reads from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String reply = "";
            // The active-app path answers with a fixed XML document. Every other path gets an
            // empty body.
            if (exchange.getRequestURI().getPath().equals("/query/active-app")) {
                reply = "<active-app><app id=\"259656\" version=\"1\">Receiver</app></active-app>";
            } else if (exchange.getRequestURI().getPath().equals("/input")) {
                Uri input = Uri.parse(exchange.getRequestURI().toString());
                String cmd = input.getQueryParameter("cmd");
                commands.add(cmd);
                // Only deviceConnect and play trigger a callback: deviceConnect posts deviceInfo,
                // and play posts state "playing". Other inputs are only recorded.
                String event = "deviceConnect".equals(cmd) ? "deviceInfo" : "play".equals(cmd) ? "state" : null;
                if (event != null) {
                    String callback = Uri.parse(input.getQueryParameter("callback")).getPath();
                    // A separate thread sends the callback, so this exchange can answer without
                    // waiting for it.
                    new Thread(() -> {
                        try {
                            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + MediaProxy.getActivePort() + callback + "/" + event).openConnection();
                            c.setRequestMethod("POST");
                            c.setDoOutput(true);
                            c.getOutputStream().write((event.equals("state") ? "{\"state\":\"playing\"}" : "{}").getBytes(StandardCharsets.UTF_8));
                            c.getResponseCode();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }).start();
                }
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void rokuFoundBySsdpIsTheChannelServiceAndPlays() throws Exception {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        CastController controller = CastController.getInstance(null);
        DiscoveryManager manager = controller.getDiscoveryManager();
        // Copy-on-write, because the server's threads add to the list while the test thread reads
        // it.
        List<String> commands = new CopyOnWriteArrayList<>();
        HttpServer server = roku(commands);
        try {
            // The uuid carries the channel service's UUID_END suffix. The assertion after the pick
            // checks that the device got that service.
            ServiceDescription description = new ServiceDescription(RokuChannelService.ID, "roku-2" + RokuChannelService.Companion.getUUID_END(), "127.0.0.1");
            description.setPort(server.getAddress().getPort());
            description.setFriendlyName("Hall Roku");
            for (DiscoveryProvider provider : manager.getDiscoveryProviders()) {
                if (provider instanceof SSDPDiscoveryProvider) {
                    manager.onServiceAdded(provider, description);
                }
            }
            pick("Hall Roku");
            waitUntil("connected to the channel", controller::isConnected);
            assertTrue(controller.getConnectedDevice().getServiceByName(RokuChannelService.ID) instanceof RokuChannelService);

            app.playInfo(new MediaInfo("http://127.0.0.1:9/clip.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Clip", null, null, null), 0, -1, false, false);
            waitUntil("playing on the Roku", () -> commands.contains("play") && controller.getPlayStatus() == MediaControl.PlayStateStatus.Playing);
        } finally {
            // The server is stopped with no delay, even when the test fails.
            server.stop(0);
        }
    }

    @Test
    public void smartTvDialogGivesTheTvAppTheConnectionCode() throws Exception {
        WebVideoCasterApplication app = (WebVideoCasterApplication) RuntimeEnvironment.getApplication();
        // Waits up to two seconds (40 tries of 50 ms) for the base-36 address. If it stays null,
        // the expected code falls back to s3's text.
        for (int i = 0; i < 40 && NetUtils.getIpAddressBase36() == null; i++) {
            Thread.sleep(50);
        }
        pick(app.getString(R.string.c3));
        assertTrue(SmartTvDialog.INSTANCE.isTvDialogShowing());
        int port = MediaProxy.getActivePort();
        String address = NetUtils.getIpAddressBase36();
        // The base-36 address, upper-cased, plus a dot and the port's offset from 30000 in base 36
        // when the active port is above the server's base port. For example, port 30050 gives
        // ".1E".
        String code = address == null ? app.getString(R.string.s3)
                : (address + (port > MediaProxy.getPort() ? "." + Integer.toString(port - 30000, 36) : "")).toUpperCase();
        assertEquals(code, ((TextView) shownWith(R.id.r4).findViewById(R.id.r4)).getText().toString());
        // picked again while its dialog is open: the new dialog is the one tracked
        pick(app.getString(R.string.c3));
        assertTrue(SmartTvDialog.INSTANCE.isTvDialogShowing());

        // the TV app, given the code, polls the phone's server and is connected
        awaitCommand("getMedia");
        // Both must hold: the TV app is connected and the dialog has closed.
        waitUntil("TV app connected", () -> CastController.getInstance(null).isTvAppReceiverConnected() && !SmartTvDialog.INSTANCE.isTvDialogShowing());
    }

    /** A Chromecast as the media router sees it: a route of the Cast category carrying its CastDevice. */
    static class ChromecastRoutes extends MediaRouteProvider {
        /**
         * The route's extras carry a CastDevice, and its control filter has the Cast route
         * category. It is published as a remote-playback route.
         */
        ChromecastRoutes(Context context) throws Exception {
            super(context);
            Bundle extras = new Bundle();
            new CastDevice("cc-1", "Den TV", "Chromecast", "1.0", InetAddress.getByAddress(new byte[]{127, 0, 0, 5}), 8009).putInBundle(extras);
            IntentFilter filter = new IntentFilter();
            filter.addCategory(CastContext.ROUTE_CATEGORY);
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("cc-1", "Den TV")
                    .addControlFilter(filter).setExtras(extras).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build()).build());
        }
    }

    @Test
    public void chromecastRouteIsListedAndPickingItSelectsTheRoute() throws Exception {
        MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
        // Adding the provider publishes its route on the router that the picker lists.
        router.addProvider(new ChromecastRoutes(RuntimeEnvironment.getApplication()));
        pick("Den TV");
        // Success is judged by the router's selected route, not by the discovery manager.
        waitUntil("Chromecast route selected", () -> "Den TV".equals(router.getSelectedRoute().getName()));
    }

    @Test
    public void subtitleStyleAndTimingFromThePlayingScreenReachTheReceiver() throws Exception {
        // A real SRT file in a temp folder holds one cue from 1 s to 2 s. It is served through
        // SubtitleServlet's URL.
        java.io.File srt = new java.io.File(java.nio.file.Files.createTempDirectory("subs").toFile(), "film.srt");
        java.nio.file.Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(StandardCharsets.UTF_8));
        MediaInfo info = new MediaInfo("http://127.0.0.1:9/film.mp4", "video/mp4", MediaInfo.MediaType.VIDEO, "Film", null, null, null);
        info.setSubtitleInfo(new SubtitleInfo.Builder(SubtitleServlet.buildSubtitleUrl(srt.getAbsolutePath(), null)).build());
        playOnWebReceiver(info);

        PlayingActivity screen = Robolectric.buildActivity(PlayingActivity.class).setup().get();
        screen.findViewById(R.id.h3).performClick();
        waitUntil("subtitle menu", () -> shownWith(R.id.J2) != null);
        Dialog menu = shownWith(R.id.J2);
        menu.findViewById(R.id.a3).performClick();
        shownWith(R.id.Q3).findViewById(R.id.Q3).performClick();
        JSONObject style = awaitCommand("subtitlesStyleSet");
        // Style commands may arrive more than once; earlier ones are skipped until one has
        // textSize 1.25.
        while (style.getDouble("textSize") != 1.25) {
            style = awaitCommand("subtitlesStyleSet");
        }
        menu.findViewById(R.id.J2).performClick();
        Dialog timing = shownWith(R.id.e);
        timing.findViewById(R.id.e).performClick();
        timing.findViewById(R.id.e).performClick();
        String url = awaitCommand("subtitlesSet").getString("url");
        // subtitlesSet commands are likewise read until the URL carries a t offset. Two clicks
        // give 2000.
        while (!url.contains("t=")) {
            url = awaitCommand("subtitlesSet").getString("url");
        }
        assertEquals("2000", Uri.parse(url).getQueryParameter("t"));
        // Fetches the subtitles once through the server at the 2000 offset.
        new URL(url).openStream().readAllBytes();
        timing.findViewById(R.id.l3).performClick();
        url = awaitCommand("subtitlesSet").getString("url");
        // After this click the offset is -1000. The served cue, 1 s to 2 s in the file, comes back
        // as 2 s to 3 s.
        assertEquals("-1000", Uri.parse(url).getQueryParameter("t"));
        String body = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("00:00:02,000 --> 00:00:03,000"));
    }
}
