// ConnectSDK replacement (written from this app's callers): which service id a provider looks for, and its
// protocol-level filter (e.g. an SSDP search target).
package com.connectsdk.discovery;

public class DiscoveryFilter {
    private final String serviceId;
    private final String serviceFilter;

    public DiscoveryFilter(String serviceId, String serviceFilter) {
        this.serviceId = serviceId;
        this.serviceFilter = serviceFilter;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceFilter() {
        return serviceFilter;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DiscoveryFilter)) {
            return false;
        }
        DiscoveryFilter other = (DiscoveryFilter) o;
        return java.util.Objects.equals(serviceId, other.serviceId) && java.util.Objects.equals(serviceFilter, other.serviceFilter);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(serviceId, serviceFilter);
    }
}
