/*
 * Tests that DiscoveryManager builds a ConnectableDevice from a service that a provider reports,
 * and removes the device when the service is lost. setUp registers TestService with TestProvider
 * and records each listener callback as a string in events. Each test calls report on the provider
 * and then idles the main looper, so that anything posted to it has run before the events and the
 * device map are checked.
 */
package com.connectsdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.BaseDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {
    /**
     * report calls every listener held by the base provider directly, so a test can announce a
     * found or lost service without any network scan.
     */
    public static class TestProvider extends BaseDiscoveryProvider {
        public TestProvider(Context context) {
            super(context);
        }

        void report(ServiceDescription description, boolean found) {
            for (DiscoveryProviderListener listener : listeners) {
                if (found) {
                    listener.onServiceAdded(this, description);
                } else {
                    listener.onServiceRemoved(this, description, false);
                }
            }
        }
    }

    public static class TestService extends DeviceService {
        public TestService(ServiceDescription description, ServiceConfig config) {
            super(description, config);
        }

        /**
         * The name "Test" in this filter is also the name the first test uses with
         * getServiceByName to find the service.
         */
        public static DiscoveryFilter discoveryFilter() {
            return new DiscoveryFilter("Test", "test:device");
        }

        @Override
        protected void updateCapabilities() {
            // The Play capability set here is what reportedServiceBecomesDeviceWithItsCapabilities
            // expects the device to report.
            setCapabilities(Collections.singletonList(MediaControl.Play));
        }
    }

    /**
     * This list holds the callbacks in the order they arrived, for example "added TV", so the
     * tests can compare the whole sequence at once.
     */
    private final List<String> events = new ArrayList<>();
    private DiscoveryManager manager;
    private TestProvider provider;
    /**
     * This single description is reported by both tests, and its friendly name, set in setUp, is
     * the "TV" that appears in the event strings.
     */
    private final ServiceDescription description = new ServiceDescription("Test", "uuid-1", "127.0.0.1");

    @Before
    public void setUp() throws Exception {
        // setUp runs before each test, and it reaches the manager through init and getInstance
        // rather than by constructing it.
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        manager = DiscoveryManager.getInstance();
        manager.registerDeviceService(TestService.class, TestProvider.class);
        // The cast relies on the provider created for the registration above being at index 0.
        provider = (TestProvider) manager.getDiscoveryProviders().get(0);
        description.setFriendlyName("TV");
        manager.addListener(new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager m, ConnectableDevice device) {
                events.add("added " + device.getFriendlyName());
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager m, ConnectableDevice device) {
                events.add("updated " + device.getFriendlyName());
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager m, ConnectableDevice device) {
                events.add("removed " + device.getFriendlyName());
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager m, ServiceCommandError error) {
                events.add("failed");
            }
        });
    }

    @Test
    public void reportedServiceBecomesDeviceWithItsCapabilities() {
        provider.report(description, true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("added TV"), events);
        // A DeviceKey built from the same description is expected to find the device that was just
        // added.
        ConnectableDevice device = manager.getAllDevices().get(new DiscoveryManager.DeviceKey(description));
        assertTrue(device.getServiceByName("Test") instanceof TestService);
        assertTrue(device.hasCapability(MediaControl.Play));
    }

    @Test
    public void lostServiceRemovesDevice() {
        provider.report(description, true);
        // The add and the remove are both reported before the looper idles, and the test expects
        // both events in that order and an empty device map.
        provider.report(description, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("added TV", "removed TV"), events);
        assertTrue(manager.getAllDevices().isEmpty());
    }
}
