// ConnectSDK replacement (written from this app's callers): registers device-service classes with their discovery
// providers, runs the providers, turns found services into devices (merging the services of one device) and tells
// its listeners about added, updated and removed devices.
package com.connectsdk.discovery;

import android.content.Context;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager implements DiscoveryProviderListener {
    private static final String TAG = "DiscoveryManager";
    private static DiscoveryManager instance;

    /** Whether services that need pairing (a PIN on the TV) may be connected. */
    public enum PairingLevel { OFF, ON }

    /** Thrown when a service class has no discovery filter or its provider can't be made. */
    public static class AddingServiceException extends Exception {
        public AddingServiceException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** One device: the services found at the same address under the same device UUID. */
    public static final class DeviceKey {
        private final String ipAddress;
        private final String uuid;

        public DeviceKey(ServiceDescription description) {
            this.ipAddress = description.getIpAddress();
            this.uuid = description.getUUID();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeviceKey)) {
                return false;
            }
            DeviceKey other = (DeviceKey) o;
            return Objects.equals(ipAddress, other.ipAddress) && Objects.equals(uuid, other.uuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ipAddress, uuid);
        }

        @Override
        public String toString() {
            return uuid + "@" + ipAddress;
        }
    }

    private final Context context;
    private final ConcurrentHashMap<DeviceKey, ConnectableDevice> allDevices = new ConcurrentHashMap<>();
    private final Map<String, Class<? extends DeviceService>> deviceClasses = new ConcurrentHashMap<>();
    private final List<DiscoveryProvider> discoveryProviders = new CopyOnWriteArrayList<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private PairingLevel pairingLevel = PairingLevel.OFF;
    private boolean started;

    private DiscoveryManager(Context context) {
        this.context = context;
    }

    /** Makes the manager on the first call; later calls for the same application keep it. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new DiscoveryManager(app);
        }
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DiscoveryManager.init(Context) was not called");
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public PairingLevel getPairingLevel() {
        return pairingLevel;
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public ConcurrentHashMap<DeviceKey, ConnectableDevice> getAllDevices() {
        return allDevices;
    }

    public List<DiscoveryProvider> getDiscoveryProviders() {
        return new ArrayList<>(discoveryProviders);
    }

    /**
     * Services of {@code deviceClass} will be found by a {@code providerClass} provider (one provider per class,
     * made with its Context constructor). The service class names its filter in a static discoveryFilter().
     */
    public void registerDeviceService(Class<? extends DeviceService> deviceClass, Class<? extends DiscoveryProvider> providerClass) throws AddingServiceException {
        DiscoveryFilter filter = filterOf(deviceClass);
        DiscoveryProvider provider = findProvider(providerClass);
        if (provider == null) {
            try {
                provider = providerClass.getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new AddingServiceException("Can't make " + providerClass.getName(), e);
            }
            provider.addListener(this);
            discoveryProviders.add(provider);
        }
        deviceClasses.put(filter.getServiceId(), deviceClass);
        provider.addDeviceFilter(filter);
        if (started) {
            provider.start();
        }
    }

    /** Drops the service class; a provider left with nothing to look for is stopped and dropped. */
    public void unregisterDeviceService(Class<? extends DeviceService> deviceClass, Class<? extends DiscoveryProvider> providerClass) {
        DiscoveryFilter filter;
        try {
            filter = filterOf(deviceClass);
        } catch (AddingServiceException e) {
            return;
        }
        deviceClasses.remove(filter.getServiceId(), deviceClass);
        DiscoveryProvider provider = findProvider(providerClass);
        if (provider != null) {
            provider.removeDeviceFilter(filter);
            if (provider.isEmpty()) {
                provider.stop();
                provider.removeListener(this);
                discoveryProviders.remove(provider);
            }
        }
    }

    private DiscoveryProvider findProvider(Class<? extends DiscoveryProvider> providerClass) {
        for (DiscoveryProvider provider : discoveryProviders) {
            if (provider.getClass() == providerClass) {
                return provider;
            }
        }
        return null;
    }

    private static DiscoveryFilter filterOf(Class<? extends DeviceService> deviceClass) throws AddingServiceException {
        try {
            return (DiscoveryFilter) deviceClass.getMethod("discoveryFilter").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new AddingServiceException("No discoveryFilter() in " + deviceClass.getName(), e);
        }
    }

    public void start() {
        started = true;
        for (DiscoveryProvider provider : discoveryProviders) {
            provider.start();
        }
    }

    public void stop() {
        started = false;
        for (DiscoveryProvider provider : discoveryProviders) {
            provider.stop();
        }
    }

    public void setForceRescan(boolean forceRescan) {
        for (DiscoveryProvider provider : discoveryProviders) {
            provider.setForceRescan(forceRescan);
        }
    }

    public void forceRescanIfNotActivelyScanning() {
        for (DiscoveryProvider provider : discoveryProviders) {
            provider.forceRescanIfNotActivelyScanning();
        }
    }

    /** A screen that shows devices is visible: providers may scan harder. */
    public void uiResumed() {
        for (DiscoveryProvider provider : discoveryProviders) {
            provider.incrementUICounter();
        }
    }

    public void uiPaused() {
        for (DiscoveryProvider provider : discoveryProviders) {
            provider.decrementUICounter();
        }
    }

    /**
     * A provider found a service: it joins the device with the same key (or a new one), replacing an older
     * service of the same id, and listeners hear of the added or updated device on the main thread.
     */
    @Override
    public void onServiceAdded(DiscoveryProvider provider, ServiceDescription description) {
        Class<? extends DeviceService> deviceClass = deviceClasses.get(description.getServiceID());
        if (deviceClass == null) {
            Log.w(TAG, "No service class for " + description);
            return;
        }
        DeviceKey key = new DeviceKey(description);
        ConnectableDevice device = allDevices.get(key);
        boolean isNew = device == null;
        if (isNew) {
            device = new ConnectableDevice(description);
        } else {
            device.update(description);
        }
        DeviceService existing = device.getServiceByName(description.getServiceID());
        if (existing != null && existing.getClass() == deviceClass) {
            existing.setServiceDescription(description);
        } else {
            DeviceService service;
            try {
                service = deviceClass.getConstructor(ServiceDescription.class, ServiceConfig.class)
                        .newInstance(description, new ServiceConfig(description));
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "Can't make service for " + description, e);
                ServiceCommandError error = new ServiceCommandError(0, "Can't make service for " + description, e);
                Util.runOnUI(() -> {
                    for (DiscoveryManagerListener listener : listeners) {
                        listener.onDiscoveryFailed(this, error);
                    }
                });
                return;
            }
            device.addService(service);
        }
        allDevices.put(key, device);
        final ConnectableDevice found = device;
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                if (isNew) {
                    listener.onDeviceAdded(this, found);
                } else {
                    listener.onDeviceUpdated(this, found);
                }
            }
        });
    }

    /**
     * A provider lost a service. A connected service first checks whether it is really gone (unless forced) and
     * removes itself; others are removed at once.
     */
    @Override
    public void onServiceRemoved(DiscoveryProvider provider, ServiceDescription description, boolean forceRescan) {
        ConnectableDevice device = allDevices.get(new DeviceKey(description));
        if (device == null) {
            return;
        }
        DeviceService service = device.getServiceByName(description.getServiceID());
        if (service == null) {
            return;
        }
        if (service.isConnected()) {
            service.disconnectBecauseServiceWasRemovedWithAvailableCheck(description, device, forceRescan);
        } else {
            removeServiceFromDevice(device, service);
        }
    }

    /** Takes the service off its device; a device left without services is removed. */
    public void removeServiceFromDevice(ConnectableDevice device, DeviceService service) {
        device.removeService(service);
        boolean gone = device.getServices().isEmpty();
        if (gone) {
            allDevices.values().remove(device);
        }
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                if (gone) {
                    listener.onDeviceRemoved(this, device);
                } else {
                    listener.onDeviceUpdated(this, device);
                }
            }
        });
    }
}
