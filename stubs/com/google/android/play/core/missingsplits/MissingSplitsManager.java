// Plain stand-in for Play Core's missing-splits check (app-store service, not served): this app
// is installed whole, so no split is ever missing and nothing is disabled.
package com.google.android.play.core.missingsplits;

public final class MissingSplitsManager {
    MissingSplitsManager() {
    }

    public boolean disableAppIfMissingRequiredSplits() {
        return false;
    }
}
