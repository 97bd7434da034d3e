// Plain stand-in for the AppLovin SDK settings (ads service, not served): values are only kept.
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public final class AppLovinSdkSettings {
    private final List<String> testDeviceAdvertisingIds = new ArrayList<>();
    private boolean verboseLogging;

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        testDeviceAdvertisingIds.clear();
        if (ids != null) {
            testDeviceAdvertisingIds.addAll(ids);
        }
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }
}
