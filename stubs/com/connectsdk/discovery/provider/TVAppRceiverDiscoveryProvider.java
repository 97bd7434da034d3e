// ConnectSDK replacement: plain stand-in for the discovery of the TV-app receiver; reports no services.
package com.connectsdk.discovery.provider;

import android.content.Context;

public class TVAppRceiverDiscoveryProvider extends BaseDiscoveryProvider {
    public TVAppRceiverDiscoveryProvider(Context context) {
        super(context);
    }
}
