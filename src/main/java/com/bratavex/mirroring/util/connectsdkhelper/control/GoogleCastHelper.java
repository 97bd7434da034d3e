/*
 * Supplies the Google Cast service and discovery provider classes used by
 * CastDeviceType.Chromecast, and switches that discovery on. setupDiscovery first tries to
 * initialize any Google Cast provider already registered with DiscoveryManager. If none is found,
 * it registers the Chromecast service pair and tries again.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.content.Context;
import android.util.Log;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk.GoogleCastDiscoveryProvider;
import com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk.GoogleCastService;

class GoogleCastHelper {
    private static final String TAG = "b";

    protected static Class<? extends DeviceService> getServiceClass() {
        return GoogleCastService.class;
    }

    protected static Class<? extends DiscoveryProvider> getDiscoveryProviderClass() {
        return GoogleCastDiscoveryProvider.class;
    }

    /**
     * Calls initCast on every registered Google Cast provider, not just the first, and reports
     * whether at least one was found.
     */
    public static boolean enableProviders(Context appContext, boolean eanbled) {
        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
        boolean foundDiscoveryProvider = false;

        for (DiscoveryProvider dp : discoveryManager.getDiscoveryProviders()) {
            if (dp instanceof GoogleCastDiscoveryProvider) {
                ((GoogleCastDiscoveryProvider) dp).initCast(appContext, eanbled);
                foundDiscoveryProvider = true;
            }
        }

        return foundDiscoveryProvider;
    }

    public static void setupDiscovery(Context appContext, boolean autoDiscoverGoogleCast) {
        if (autoDiscoverGoogleCast) {
            boolean found = enableProviders(appContext, autoDiscoverGoogleCast);
            Log.w(TAG, "Google cast discovery provider found? " + found);
            // A failed registration is only logged. The second attempt runs anyway, and its result
            // is logged, not returned.
            if (!found) {
                try {
                    DiscoveryManager.getInstance().registerDeviceService(CastDeviceType.Chromecast.getServiceClass(), CastDeviceType.Chromecast.getDiscoveryClass());
                } catch (DiscoveryManager.AddingServiceException e) {
                    Log.w(TAG, "Error adding chromecast", e);
                }

                found = enableProviders(appContext, autoDiscoverGoogleCast);
                Log.w(TAG, "Google cast discovery provider found (second try)? " + found);
            }
        } else {
            // When discovery is disabled no provider is touched, so this path never calls initCast
            // with false.
            Log.w(TAG, "Google cast not enabled");
        }

    }
}
