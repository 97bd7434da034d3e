// ConnectSDK replacement: what the discovery providers below share (listeners, filters, running flag). The network
// stand-ins search no network and report no services; the app's own receivers are reported as they are.
package com.connectsdk.discovery.provider;

import android.content.Context;
import android.net.Uri;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.DiscoveryProviderListener;
import com.bratavex.android.utils.NetUtils;
import com.connectsdk.service.WebReceiverIOServlet;
import com.connectsdk.service.config.ServiceDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseDiscoveryProvider implements DiscoveryProvider {
    protected final Context context;
    protected final List<DiscoveryProviderListener> listeners = new CopyOnWriteArrayList<>();
    protected final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();
    protected boolean running;

    protected BaseDiscoveryProvider(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public void restart() {
        stop();
        start();
    }

    @Override
    public void reset() {
        restart();
    }

    @Override
    public void rescan() {
        restart();
    }

    @Override
    public void addListener(DiscoveryProviderListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(DiscoveryProviderListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean addDeviceFilter(DiscoveryFilter filter) {
        if (filters.contains(filter)) {
            return false;
        }
        return filters.add(filter);
    }

    @Override
    public void removeDeviceFilter(DiscoveryFilter filter) {
        filters.remove(filter);
    }

    @Override
    public void setFilters(List<DiscoveryFilter> newFilters) {
        filters.clear();
        filters.addAll(newFilters);
    }

    @Override
    public boolean isEmpty() {
        return filters.isEmpty();
    }

    @Override
    public boolean isWifiRequired() {
        return true;
    }

    @Override
    public void setForceRescan(boolean forceRescan) {
        if (forceRescan && running) {
            rescan();
        }
    }

    @Override
    public void forceRescanIfNotActivelyScanning() {
        start(); // a stand-in's scan ends as it starts, so it is never active and the call always scans again
    }

    @Override
    public void incrementUICounter() {
        forceRescanIfNotActivelyScanning();
    }

    @Override
    public void decrementUICounter() {
        // the stand-ins scan no harder while a screen is visible, so nothing changes when it goes
    }

    /**
     * Reports one of the app's own receivers, which poll the phone's server (/web-receiver-io/) and so stand at its
     * address, when its service is looked for.
     */
    protected void reportReceiver(String serviceId, String uuid, int nameRes) {
        if (NetUtils.getIpAddress(true) == null) {
            return; // reported again by the next scan, once the phone's address is known
        }
        for (DiscoveryFilter filter : filters) {
            if (serviceId.equals(filter.getServiceId())) {
                Uri server = Uri.parse(WebReceiverIOServlet.Companion.getServerPlusPrefix());
                ServiceDescription description = new ServiceDescription(serviceId, uuid, server.getHost());
                description.setPort(server.getPort());
                description.setFriendlyName(context.getString(nameRes));
                description.setLastDetection(System.currentTimeMillis());
                for (DiscoveryProviderListener listener : listeners) {
                    listener.onServiceAdded(this, description);
                }
            }
        }
    }
}
