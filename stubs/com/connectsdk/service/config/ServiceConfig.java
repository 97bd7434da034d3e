// ConnectSDK replacement (written from this app's callers): per-service settings; here the id of the service it
// belongs to.
package com.connectsdk.service.config;

public class ServiceConfig {
    private final String serviceUUID;

    public ServiceConfig(ServiceDescription description) {
        this.serviceUUID = description.getUUID();
    }

    public String getServiceUUID() {
        return serviceUUID;
    }
}
