/*
 * Decides whether to reconnect to a Roku device based on the app the device reports as running. It
 * connects through the controller reached via the ReconnectDeviceRunnable.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.RokuChannelService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * AppInfo listener used when we're checking to see if we can reconnect to a Roku device.
 */
class RunningAppReconnectListener implements Launcher.AppInfoListener {

    final ReconnectDeviceRunnable runnable;

    RunningAppReconnectListener(ReconnectDeviceRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(AppInfo appInfo) {
        Log.i( CastController.LOG_TAG, "Got running app for reconnect " + appInfo);
        // A null app info still leads to a reconnect; only a running app that is not the Roku
        // channel stops it.
        if (appInfo != null && !RokuChannelService.Companion.isRokuChannelID(appInfo, false)) {
            Log.i(CastController.LOG_TAG, "Not reconnecting to roku because another channel is running.");
            return;
        }

        Log.i(CastController.LOG_TAG, "Reconnecting to roku");
        runnable.discovery.runnable.controller.connectToDevice(runnable.device, null, true);
    }

    @Override
    public void onError(ServiceCommandError error) {
        // On error nothing is retried and no connection is made.
        Log.w(CastController.LOG_TAG, "Failed to get running app for reconnect", error);
    }
}
