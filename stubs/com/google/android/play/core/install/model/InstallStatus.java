// Plain stand-in for Play Core's install-status values (app-store service, not served).
package com.google.android.play.core.install.model;

public final class InstallStatus {
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;
    public static final int FAILED = 3;
    public static final int CANCELED = 4;

    private InstallStatus() {
    }
}
