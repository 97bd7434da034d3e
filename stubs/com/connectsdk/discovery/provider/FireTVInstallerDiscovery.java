// ConnectSDK replacement: plain stand-in for asking a Fire TV to open an app's store page; it only logs the request.
package com.connectsdk.discovery.provider;

import android.util.Log;

public final class FireTVInstallerDiscovery {
    public static final FireTVInstallerDiscovery INSTANCE = new FireTVInstallerDiscovery();

    private FireTVInstallerDiscovery() {
    }

    public void installApp(String appId, String deviceId, String asin) {
        Log.i("FireTVInstaller", "Install " + appId + " (" + asin + ") on " + deviceId);
    }
}
