// ConnectSDK replacement (written from this app's callers): finds services of one kind on the network.
// Implementations have a constructor taking a Context.
package com.connectsdk.discovery;

import java.util.List;

public interface DiscoveryProvider {
    void start();

    void stop();

    void restart();

    void reset();

    void rescan();

    void addListener(DiscoveryProviderListener listener);

    void removeListener(DiscoveryProviderListener listener);

    boolean addDeviceFilter(DiscoveryFilter filter);

    void removeDeviceFilter(DiscoveryFilter filter);

    void setFilters(List<DiscoveryFilter> filters);

    /** True when the provider looks for nothing (no filters). */
    boolean isEmpty();

    boolean isWifiRequired();

    void setForceRescan(boolean forceRescan);

    void forceRescanIfNotActivelyScanning();

    void incrementUICounter();

    void decrementUICounter();
}
