// ConnectSDK replacement (written from this app's callers): one way of talking to a device (a protocol); keeps
// its description, connection state and capabilities and reports them to its device.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.CapabilityMethods.CapabilityPriorityLevel;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DeviceService {
    public enum PairingType { NONE, FIRST_SCREEN, PIN_CODE, MIXED }

    /** What a service tells its device (the device is the listener). */
    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onConnectionFailure(DeviceService service, ServiceCommandError error);

        void onDisconnect(DeviceService service, ServiceCommandError error);

        void onCapabilitiesUpdated(DeviceService service, List<String> added, List<String> removed);

        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);

        void onFailedToAutoPlay(DeviceService service);

        void onSubtitleLoadFailed(DeviceService service);

        void onFailedToGoFullScreen(DeviceService service);
    }

    protected boolean connected;
    private ServiceDescription serviceDescription;
    private final ServiceConfig serviceConfig;
    private final List<String> capabilities = new CopyOnWriteArrayList<>();
    private DeviceServiceListener deviceListener;

    public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        this.serviceDescription = serviceDescription;
        this.serviceConfig = serviceConfig;
        updateCapabilities();
    }

    /** Fills in the capabilities (via setCapabilities); runs from the constructor. The base offers none. */
    protected void updateCapabilities() {
        setCapabilities(new ArrayList<>());
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    /** The service id its discovery filter names (the description's service id). */
    public String getServiceName() {
        return serviceDescription != null ? serviceDescription.getServiceID() : getID();
    }

    public String getID() {
        return serviceDescription != null ? serviceDescription.getServiceID() : getClass().getSimpleName();
    }

    public DeviceServiceListener getListener() {
        return deviceListener;
    }

    public void setListener(DeviceServiceListener listener) {
        this.deviceListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Whether the service keeps a session with the device (false: it is ready without one). */
    public boolean isConnectable() {
        return false;
    }

    /** A service without a session is ready at once. */
    public void connect() {
        connected = true;
        reportConnected(true);
    }

    public void disconnect(boolean fromUser) {
        connected = false;
        Util.runOnUI(() -> {
            DeviceServiceListener listener = deviceListener;
            if (listener != null) {
                listener.onDisconnect(this, null);
            }
        });
    }

    /** Marks the service connected and tells the device it is ready when {@code ready} is true. */
    protected void reportConnected(boolean ready) {
        if (!ready) {
            return;
        }
        connected = true;
        Util.runOnUI(() -> {
            DeviceServiceListener listener = deviceListener;
            if (listener != null) {
                listener.onConnectionSuccess(this);
            }
        });
    }

    protected void reportFailedToConnect(ServiceCommandError error) {
        Util.runOnUI(() -> {
            DeviceServiceListener listener = deviceListener;
            if (listener != null) {
                listener.onConnectionFailure(this, error);
            }
        });
    }

    /** Sends a command to the device; a service without a protocol answers "not supported". */
    public void sendCommand(ServiceCommand<?> command) {
        Object listener = command.getResponseListener();
        if (listener instanceof com.connectsdk.service.capability.listeners.ErrorListener) {
            Util.postError((com.connectsdk.service.capability.listeners.ErrorListener) listener, ServiceCommandError.notSupported());
        }
    }

    /** Subscriptions live in the services that keep them; the base keeps none. */
    public void unsubscribe(URLServiceSubscription<?> subscription) {
    }

    /** Pairing applies only to services that ask for it; the base asks for none. */
    public void sendPairingKey(String pairingKey) {
    }

    public List<String> getCapabilities() {
        return new ArrayList<>(capabilities);
    }

    /** Replaces the capabilities and tells the device which were added and removed. */
    public void setCapabilities(List<String> newCapabilities) {
        List<String> removed = new ArrayList<>(capabilities);
        removed.removeAll(newCapabilities);
        List<String> added = new ArrayList<>(newCapabilities);
        added.removeAll(capabilities);
        capabilities.clear();
        for (String capability : newCapabilities) {
            if (capability != null && !capabilities.contains(capability)) {
                capabilities.add(capability);
            }
        }
        DeviceServiceListener listener = deviceListener;
        if (listener != null && (!added.isEmpty() || !removed.isEmpty())) {
            Util.runOnUI(() -> listener.onCapabilitiesUpdated(this, added, removed));
        }
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public boolean hasCapabilities(String... wanted) {
        for (String capability : wanted) {
            if (!hasCapability(capability)) {
                return false;
            }
        }
        return true;
    }

    /** Services offering a capability interface rank NORMAL for it unless they say otherwise. */
    public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        return clazz.isInstance(this) ? CapabilityPriorityLevel.NORMAL : CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    public boolean isChromecastServiceSDK2orHigher() {
        return false;
    }

    public boolean isChromecastSDK2() {
        return false;
    }

    public boolean isChromecastSDK3() {
        return false;
    }

    public boolean isGoogleCast() {
        return false;
    }

    /** Whether the phone must stay awake while this service plays (media served from the phone). */
    public boolean isKeepWakeLock() {
        return false;
    }

    /** A drawable for the device list, or -1 for none. */
    public int getIconResource() {
        return -1;
    }

    public boolean isShouldTintResource() {
        return true;
    }

    /** The provider lost this service: check it is really gone, then drop it (the base does not check). */
    public void disconnectBecauseServiceWasRemovedWithAvailableCheck(ServiceDescription description, ConnectableDevice device, boolean force) {
        disconnectBecauseServiceWasRemovedWithoutCheck(description, device, force);
    }

    /** Disconnects if connected and removes this service from its device. */
    public void disconnectBecauseServiceWasRemovedWithoutCheck(ServiceDescription description, ConnectableDevice device, boolean force) {
        if (isConnected()) {
            disconnect(false);
        }
        DiscoveryManager.getInstance().removeServiceFromDevice(device, this);
    }

    @Override
    public String toString() {
        return getID() + " " + serviceDescription;
    }
}
