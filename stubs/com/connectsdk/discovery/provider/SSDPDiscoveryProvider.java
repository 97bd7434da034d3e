// ConnectSDK replacement: plain stand-in for the SSDP (UPnP) search on the local network; reports no services.
package com.connectsdk.discovery.provider;

import android.content.Context;

public class SSDPDiscoveryProvider extends BaseDiscoveryProvider {
    public SSDPDiscoveryProvider(Context context) {
        super(context);
    }
}
