package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/**
 * The receiver app on a smart TV: it long-polls this phone's server (/web-receiver-io/) for
 * commands, like the browser receiver.
 */
public class TVAppReceiverService extends AbstractReceiverService {
    public static final String ID = "TVAppReceiverService";

    public TVAppReceiverService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, "TVAppReceiverService");
    }
}
