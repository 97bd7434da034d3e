// ConnectSDK replacement: plain stand-in for the Roku device service found by SSDP ("Roku Legacy"); its protocol is
// the stand-in in RokuServiceBase.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public class RokuService extends RokuServiceBase {
    public static final String ID = "Roku Legacy";

    public RokuService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "roku:ecp");
    }

    @Override
    public String getID() {
        return ID;
    }
}
