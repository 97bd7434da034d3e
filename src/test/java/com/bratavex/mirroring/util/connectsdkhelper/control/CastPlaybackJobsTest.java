package com.bratavex.mirroring.util.connectsdkhelper.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratavex.mirroring.util.connectsdkhelper.R;
import com.bratavex.mirroring.util.connectsdkhelper.ui.PlayingActivity;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.config.ServiceDescription;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs of the casting screens, each from the screen or receiver the app gives it, with a Roku
 * (its keypress protocol) answered by a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CastPlaybackJobsTest {
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer tv;

    /** The controller outlives the test (a static singleton): the device is disconnected as the user would, before later tests. */
    @After
    public void stopTv() {
        CastController.getInstance(null).disconnectDevice();
        if (tv != null) {
            tv.stop(0);
        }
    }

    /** Feeds a device of the given service through discovery and connects it as the picker does. */
    private CastController connect(Class<? extends DeviceService> service, String id) throws Exception {
        tv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tv.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        tv.start();
        CastController controller = CastController.getInstance(null);
        ShadowLooper.idleMainLooper();
        DiscoveryManager manager = controller.getDiscoveryManager();
        manager.registerDeviceService(service, CastControllerTest.FedProvider.class);
        ServiceDescription description = new ServiceDescription(id, "uuid-tv", "127.0.0.1");
        description.setPort(tv.getAddress().getPort());
        description.setFriendlyName("Living room");
        for (Object provider : manager.getDiscoveryProviders()) {
            if (provider instanceof CastControllerTest.FedProvider) {
                ((CastControllerTest.FedProvider) provider).report(description);
            }
        }
        ShadowLooper.idleMainLooper();
        for (ConnectableDevice device : manager.getAllDevices().values()) {
            controller.connectToDevice(device, null, true);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isConnected());
        return controller;
    }

    private void awaitRequests(int count) throws InterruptedException {
        for (int i = 0; i < 100 && requests.size() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void playingScreenRewindAndFastForwardViewsReachTheDevice() throws Exception {
        connect(RokuService.class, RokuService.ID);
        PlayingActivity activity = Robolectric.buildActivity(PlayingActivity.class).setup().get();

        activity.findViewById(R.id.R1).performClick();
        ShadowLooper.idleMainLooper();
        awaitRequests(1);
        activity.findViewById(R.id.u2).performClick();
        ShadowLooper.idleMainLooper();
        awaitRequests(2);

        assertEquals(List.of("POST /keypress/Rev", "POST /keypress/Fwd"), requests);
    }
}
