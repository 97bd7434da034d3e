// ConnectSDK replacement: plain stand-in for the search for Fire TV devices; reports no services.
package com.connectsdk.discovery.provider;

import android.content.Context;

public class FireTVDiscoveryProvider extends BaseDiscoveryProvider {
    public FireTVDiscoveryProvider(Context context) {
        super(context);
    }
}
