// ConnectSDK replacement (written from this app's callers): plain stand-in for a web app session on a webOS TV.
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;

public class WebOSWebAppSession extends WebAppSession {
    public WebOSWebAppSession(LaunchSession launchSession, DeviceService service) {
        super(launchSession, service);
    }
}
