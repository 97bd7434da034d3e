/*
 * Connects the controller to the rediscovered device. It reaches the controller through the
 * ReconnectDeviceRunnable, its discovery listener and the runnable that registered that listener.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.util.Log;

/**
 * Runnable that actually does the reconnect on start.
 */
class ReconnectOnStartRunnable implements Runnable {

    final ReconnectDeviceRunnable runnable;

    ReconnectOnStartRunnable(ReconnectDeviceRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Log.i(CastController.LOG_TAG, "Reconnecting on start");
        runnable.discovery.runnable.controller.connectToDevice(runnable.device, null, true);
    }
}
