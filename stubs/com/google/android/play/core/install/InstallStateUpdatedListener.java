// Plain stand-in for Play Core's install-state listener (app-store service, not served).
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
