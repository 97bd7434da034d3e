/*
 * Checks that a service reported by discovery becomes a device in the controller's discovery
 * manager. FedProvider is a discovery provider that never scans. The test registers it for the web
 * receiver service and makes every instance of it report a hand-built description. It then looks
 * the device up by friendly name and asks the controller whether that device is a web receiver.
 * The main looper is idled after setup and after reporting so that work posted to the main thread
 * runs.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProviderListener;
import com.connectsdk.discovery.provider.BaseDiscoveryProvider;
import com.connectsdk.service.WebReceiverService;
import com.connectsdk.service.config.ServiceDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A service found by discovery becomes a device in the list the device picker (ConnectDialog)
 * reads through the controller's discovery manager, and the controller knows its kind.
 */
@RunWith(RobolectricTestRunner.class)
public class CastControllerTest {
    /**
     * Registered by class, so the manager creates the instance. Tests reach it by scanning
     * getDiscoveryProviders for this type.
     */
    public static class FedProvider extends BaseDiscoveryProvider {
        public FedProvider(Context context) {
            super(context);
        }

        /**
         * Calls onServiceAdded on every listener the base provider holds, as a scan would on
         * finding a service.
         */
        void report(ServiceDescription description) {
            for (DiscoveryProviderListener listener : listeners) {
                listener.onServiceAdded(this, description);
            }
        }
    }

    @Test
    public void discoveredServiceIsListedForThePicker() throws Exception {
        CastController controller = CastController.getInstance(null);
        ShadowLooper.idleMainLooper();
        DiscoveryManager manager = controller.getDiscoveryManager();
        manager.registerDeviceService(WebReceiverService.class, FedProvider.class);
        ServiceDescription description = new ServiceDescription(WebReceiverService.ID, "uuid-tv", "127.0.0.1");
        description.setFriendlyName("Living room");
        for (Object provider : manager.getDiscoveryProviders()) {
            if (provider instanceof FedProvider) {
                ((FedProvider) provider).report(description);
            }
        }
        ShadowLooper.idleMainLooper();

        ConnectableDevice listed = null;
        // Matched by friendly name; if several devices share the name, the last one seen is kept.
        for (ConnectableDevice device : manager.getAllDevices().values()) {
            if ("Living room".equals(device.getFriendlyName())) {
                listed = device;
            }
        }
        assertNotNull(listed);
        assertTrue(controller.isWebReceiverDevice(listed));
    }
}
