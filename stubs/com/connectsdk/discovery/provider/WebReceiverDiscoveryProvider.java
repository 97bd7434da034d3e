// ConnectSDK replacement: plain stand-in for the discovery of the browser web receiver; reports no services.
package com.connectsdk.discovery.provider;

import android.content.Context;

public class WebReceiverDiscoveryProvider extends BaseDiscoveryProvider {
    public WebReceiverDiscoveryProvider(Context context) {
        super(context);
    }
}
