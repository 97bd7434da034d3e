// ConnectSDK replacement (written from this app's callers): one request to a device, sent by its service.
package com.connectsdk.service.command;

import com.connectsdk.service.DeviceService;

public class ServiceCommand<T> {
    protected DeviceService service;
    protected String target;
    protected Object payload;
    protected T responseListener;

    public ServiceCommand(DeviceService service, String target, Object payload, T responseListener) {
        this.service = service;
        this.target = target;
        this.payload = payload;
        this.responseListener = responseListener;
    }

    /** Hands the command to its service, which talks to the device and answers the listener. */
    public void send() {
        service.sendCommand(this);
    }

    public DeviceService getService() {
        return service;
    }

    public String getTarget() {
        return target;
    }

    public Object getPayload() {
        return payload;
    }

    public T getResponseListener() {
        return responseListener;
    }
}
