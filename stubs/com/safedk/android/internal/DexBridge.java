// Plain stand-in for the SafeDK ad-SDK monitor's start hook (no public artifact): there is no
// monitor here, so the hook does nothing.
package com.safedk.android.internal;

import android.content.Context;

public final class DexBridge {
    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Context application) {
    }
}
