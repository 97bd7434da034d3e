// Plain stand-in for Play Core's app-update info (app-store service, not served): with no store
// there is never an update.
package com.google.android.play.core.appupdate;

public final class AppUpdateInfo {
    /** The only availability the stand-in reports. */
    public static final int UPDATE_NOT_AVAILABLE = 1;

    AppUpdateInfo() {
    }

    public int updateAvailability() {
        return UPDATE_NOT_AVAILABLE;
    }

    public int availableVersionCode() {
        return 0;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
