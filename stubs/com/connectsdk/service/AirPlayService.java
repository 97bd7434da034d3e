// ConnectSDK replacement: plain stand-in for the AirPlay service; talks to no device and offers no capabilities.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public class AirPlayService extends DeviceService {
    public static final String ID = "AirPlay";

    public AirPlayService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "_airplay._tcp.local.");
    }

    /** Apple TV 4 and later report model identifiers AppleTV5,x and up. */
    public boolean isProbablyAppleTV4() {
        String model = getServiceDescription() == null ? null : getServiceDescription().getModelName();
        java.util.regex.Matcher m = model == null ? null : java.util.regex.Pattern.compile("AppleTV(\\d+)").matcher(model);
        return m != null && m.find() && Integer.parseInt(m.group(1)) >= 5;
    }
}
