// ConnectSDK replacement: plain stand-in for the Zeroconf (mDNS) search on the local network; reports no services.
package com.connectsdk.discovery.provider;

import android.content.Context;

public class ZeroconfDiscoveryProvider extends BaseDiscoveryProvider {
    public ZeroconfDiscoveryProvider(Context context) {
        super(context);
    }
}
