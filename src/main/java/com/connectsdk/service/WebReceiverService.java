package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/**
 * The browser receiver: a web page on the TV that long-polls this phone's server
 * (/web-receiver-io/) for commands.
 */
public class WebReceiverService extends AbstractReceiverService {
    public static final String ID = "WebReceiverService";

    public WebReceiverService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "WebReceiverService");
    }
}
