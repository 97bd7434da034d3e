/*
 * Runs on the UI thread once discovery finds the remembered device, and decides how to reconnect.
 * It reaches the controller through the discovery listener and the runnable that launched it.
 * After a final check it stops listening for discovery. It then either asks a Roku device which
 * app is running, through RunningAppReconnectListener, or posts ReconnectOnStartRunnable.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.util.Log;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.RokuChannelService;

import unnamed.UiUtils;

/**
 * Try to reconnect to the device, gets called when we've discovered that the last device
 * we want to connect is found.
 */
class ReconnectDeviceRunnable implements Runnable {

    final ReconnectDiscoveryListener discovery;
    final ConnectableDevice device;
    final DiscoveryManagerListener listener;

    ReconnectDeviceRunnable(ReconnectDiscoveryListener listener,
                            ConnectableDevice device, DiscoveryManagerListener listener2) {
        this.discovery = listener;
        this.device = device;
        this.listener = listener2;
    }

    @Override
    public void run() {
        CastController controller = discovery.runnable.controller;
        // A reconnect happens only when nothing is connected, the device is connectable, its id
        // matches the remembered one and no picker dialog is open.
        if (!controller.isConnected() && device.isConnectable() &&
            device.getId().equals(discovery.lastDevice) && controller.pickerDialog == null) {
            // The listener passed in is the discovery listener itself, so removing it stops
            // further reconnect attempts from this discovery run.
            controller.discoveryManager.removeListener(listener);
            if (controller.isRokuChannelDevice(device)) {
                RokuChannelService rokuService = (RokuChannelService)device
                                                        .getServiceByName("Roku Channel");
                rokuService.getRunningApp(new RunningAppReconnectListener(this));
            } else if (!controller.isChromecastDevice(device)) {
                UiUtils.runOnUiThreadOrNow(new ReconnectOnStartRunnable(this));
            } else {
                // Chromecast devices are only logged and never reconnected here.
                Log.i(CastController.LOG_TAG, "Ignore reconnect for cast device");
            }
        }
    }
}
