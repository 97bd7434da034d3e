// Plain stand-in for Google Play services' availability check (Play services, not served here as
// a usable whole): this device has no Play services client, so its version is 0.
package com.google.android.gms.common;

import android.content.Context;

public final class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int getClientVersion(Context context) {
        return 0;
    }
}
