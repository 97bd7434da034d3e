/*
 * Watches discovery for the device id stored by ReconnectLastDeviceRunnable until a deadline given
 * in epoch milliseconds. Each added device with that id, found before the deadline, posts a
 * ReconnectDeviceRunnable to the UI thread, which makes the final checks. Updates, removals and
 * discovery failures are ignored.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

import unnamed.UiUtils;

/**
 * DiscoveryManagerListener used to reconnect to the last device we were cast to
 * automatically. Launched from {@link ReconnectLastDeviceRunnable}
 *
 * Removes itself as the listener once the deadline has passed.
 */
class ReconnectDiscoveryListener implements DiscoveryManagerListener {

    final ReconnectLastDeviceRunnable runnable;

    final long    deadline;
    final String  lastDevice;

    ReconnectDiscoveryListener(
            ReconnectLastDeviceRunnable runnable, long deadline, String lastDevice) {
        this.runnable = runnable;
        this.deadline = deadline;
        this.lastDevice = lastDevice;
    }

    @Override
    public void onDeviceAdded(DiscoveryManager discoveryManager, ConnectableDevice device) {
        // The deadline is checked only when a device is added, so the listener stays registered
        // past it until the next addition.
        if (System.currentTimeMillis() <= deadline) {
            if (device.getId().equals(lastDevice)) {
                // This object is passed twice: as the source of the controller and remembered id,
                // and as the listener the runnable later removes.
                UiUtils.runOnUiThread(new ReconnectDeviceRunnable(this, device, this));
            }
        } else {
            runnable.controller.discoveryManager.removeListener(this);
        }
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice device) {
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice device) {
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError error) {
    }
}
