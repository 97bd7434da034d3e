/*
 * Reads the remembered device id from the default shared preferences. If one is present, it
 * registers a ReconnectDiscoveryListener that may reconnect to that device within 20 seconds from
 * now.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import unnamed.UiUtils;

/**
 * Reconnect to the last device the user was on, if there was one.
 *
 * Runs on UI thread.
 */
class ReconnectLastDeviceRunnable implements Runnable {

    final CastController controller;

    ReconnectLastDeviceRunnable(CastController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(controller.appContext);
        String lastDevice = prefs.getString("connectsdkhelper.lastdevice", null);
        // The preference is cleared before the null check, so a later run finds no id unless one
        // is stored again.
        controller.clearLastDevicePref();

        long deadline = System.currentTimeMillis() + 20000L;
        if (lastDevice != null) {
            UiUtils.assertUiThread();
            ReconnectDiscoveryListener listener =
                    new ReconnectDiscoveryListener(this, deadline, lastDevice);
            controller.discoveryManager.addListener(listener);
        }
    }
}
