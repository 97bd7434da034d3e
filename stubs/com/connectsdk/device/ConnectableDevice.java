// ConnectSDK replacement (written from this app's callers): one device on the network with the services found
// for it; connects them, reports readiness and capabilities, and hands out the service behind a capability.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.CapabilityMethods.CapabilityPriorityLevel;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts itself connected when any one of its services is, and its ready and disconnect reports
 * follow that rule, whereas ConnectSDK's own device counts as connected only when every
 * connectable service is.
 */
public class ConnectableDevice implements DeviceService.DeviceServiceListener {
    private final String id;
    private final String uuid;
    private String ipAddress;
    private String friendlyName;
    private String modelName;
    private String modelNumber;
    private String modelDescription;
    private String manufacturer;
    private String productCap;
    private String iconURL;
    private final Map<String, DeviceService> services = new ConcurrentHashMap<>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    /** Services asked to connect by connect() that have not answered yet. */
    private final Set<DeviceService> connecting = ConcurrentHashMap.newKeySet();

    public ConnectableDevice(ServiceDescription description) {
        this.uuid = description.getUUID();
        this.id = uuid != null ? uuid : description.getIpAddress();
        update(description);
    }

    /** Takes the names and address of the latest description of one of its services. */
    public void update(ServiceDescription description) {
        ipAddress = description.getIpAddress();
        if (description.getFriendlyName() != null) {
            friendlyName = description.getFriendlyName();
        }
        if (description.getModelName() != null) {
            modelName = description.getModelName();
        }
        if (description.getModelNumber() != null) {
            modelNumber = description.getModelNumber();
        }
        if (description.getModelDescription() != null) {
            modelDescription = description.getModelDescription();
        }
        if (description.getManufacturer() != null) {
            manufacturer = description.getManufacturer();
        }
    }

    public void addService(DeviceService service) {
        services.put(service.getServiceName(), service);
        service.setListener(this);
    }

    public void removeService(DeviceService service) {
        services.remove(service.getServiceName(), service);
        connecting.remove(service);
    }

    public DeviceService getServiceByName(String name) {
        return name == null ? null : services.get(name);
    }

    public Collection<DeviceService> getServices() {
        return new ArrayList<>(services.values());
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    /** Connects every service not yet connected; listeners hear onDeviceReady once all have answered. */
    public void connect() {
        List<DeviceService> toConnect = new ArrayList<>();
        for (DeviceService service : services.values()) {
            if (!service.isConnected()) {
                toConnect.add(service);
            }
        }
        connecting.addAll(toConnect);
        if (toConnect.isEmpty() && isConnected()) {
            for (ConnectableDeviceListener listener : listeners) {
                listener.onDeviceReady(this);
            }
        }
        for (DeviceService service : toConnect) {
            service.connect();
        }
    }

    public void disconnect(boolean fromUser) {
        connecting.clear();
        for (DeviceService service : services.values()) {
            if (service.isConnected()) {
                service.disconnect(fromUser);
            }
        }
    }

    /** Connected when any of its services is. */
    public boolean isConnected() {
        for (DeviceService service : services.values()) {
            if (service.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public boolean isConnectable() {
        for (DeviceService service : services.values()) {
            if (service.isConnectable()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCapability(String capability) {
        for (DeviceService service : services.values()) {
            if (service.hasCapability(capability)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyCapability(String... capabilities) {
        for (String capability : capabilities) {
            if (hasCapability(capability)) {
                return true;
            }
        }
        return false;
    }

    public List<String> getCapabilities() {
        List<String> all = new ArrayList<>();
        for (DeviceService service : services.values()) {
            for (String capability : service.getCapabilities()) {
                if (!all.contains(capability)) {
                    all.add(capability);
                }
            }
        }
        return all;
    }

    /**
     * The service offering the capability interface at the highest priority (a connected one wins a tie),
     * or null.
     */
    public <T extends CapabilityMethods> T getCapability(Class<T> controllerClass) {
        DeviceService best = null;
        int bestLevel = CapabilityPriorityLevel.NOT_SUPPORTED.getValue();
        for (DeviceService service : services.values()) {
            if (!controllerClass.isInstance(service)) {
                continue;
            }
            int level = service.getPriorityLevel(controllerClass).getValue();
            if (level > bestLevel || (best != null && level == bestLevel && service.isConnected() && !best.isConnected())) {
                best = service;
                bestLevel = level;
            }
        }
        return best == null ? null : controllerClass.cast(best);
    }

    public boolean isChromecastServiceSDK2orHigher() {
        for (DeviceService service : services.values()) {
            if (service.isChromecastServiceSDK2orHigher()) {
                return true;
            }
        }
        return false;
    }

    /** The names of all its services, joined with ", "; null without services. */
    public String getConnectedServiceNames() {
        if (services.isEmpty()) {
            return null;
        }
        StringBuilder names = new StringBuilder();
        for (DeviceService service : services.values()) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(service.getServiceName());
        }
        return names.toString();
    }

    private DeviceService iconService() {
        for (DeviceService service : services.values()) {
            if (service.getIconResource() != -1) {
                return service;
            }
        }
        return null;
    }

    /** The first bundled icon of its services, or -1. */
    public int getIconResource() {
        DeviceService service = iconService();
        return service == null ? -1 : service.getIconResource();
    }

    public boolean isShouldTintResource() {
        DeviceService service = iconService();
        return service == null || service.isShouldTintResource();
    }

    public String getId() {
        return id;
    }

    public String getUUID() {
        return uuid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getProductCap() {
        return productCap;
    }

    public void setProductCap(String productCap) {
        this.productCap = productCap;
    }

    public String getIconURL() {
        return iconURL;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    // --- DeviceServiceListener: what its services report ---

    @Override
    public void onConnectionSuccess(DeviceService service) {
        connecting.remove(service);
        if (connecting.isEmpty()) {
            for (ConnectableDeviceListener listener : listeners) {
                listener.onDeviceReady(this);
            }
        }
    }

    @Override
    public void onConnectionFailure(DeviceService service, ServiceCommandError error) {
        connecting.remove(service);
        for (ConnectableDeviceListener listener : listeners) {
            listener.onConnectionFailed(this, error);
        }
    }

    @Override
    public void onDisconnect(DeviceService service, ServiceCommandError error) {
        connecting.remove(service);
        if (!isConnected()) {
            for (ConnectableDeviceListener listener : listeners) {
                listener.onDeviceDisconnected(this);
            }
        }
    }

    @Override
    public void onCapabilitiesUpdated(DeviceService service, List<String> added, List<String> removed) {
        for (ConnectableDeviceListener listener : listeners) {
            listener.onCapabilityUpdated(this, added, removed);
        }
    }

    @Override
    public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType, Object pairingData) {
        for (ConnectableDeviceListener listener : listeners) {
            listener.onPairingRequired(this, service, pairingType);
        }
    }

    @Override
    public void onFailedToAutoPlay(DeviceService service) {
        for (ConnectableDeviceListener listener : listeners) {
            listener.onFailedToAutoPlay(this);
        }
    }

    @Override
    public void onSubtitleLoadFailed(DeviceService service) {
        for (ConnectableDeviceListener listener : listeners) {
            listener.onSubtitleLoadFailed(this);
        }
    }

    @Override
    public void onFailedToGoFullScreen(DeviceService service) {
        for (ConnectableDeviceListener listener : listeners) {
            listener.onFailedToGoFullScreen(this);
        }
    }

    @Override
    public String toString() {
        return friendlyName + " (" + ipAddress + ") " + getConnectedServiceNames();
    }
}
