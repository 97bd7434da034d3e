// ConnectSDK replacement (written from this app's callers): plain stand-in for a session with a web app running
// on a TV.
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;

public class WebAppSession {
    protected final LaunchSession launchSession;
    protected final DeviceService service;

    public WebAppSession(LaunchSession launchSession, DeviceService service) {
        this.launchSession = launchSession;
        this.service = service;
    }

    /** Leaves the web app; the stand-in drops the service's connection to it. */
    public void disconnectFromWebApp() {
        service.disconnect(false);
    }
}
