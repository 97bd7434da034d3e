/*
 * Sends a volume change to the connected device's VolumeControl, and SetVolumeResponseListener
 * handles the reply.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;

/**
 * Runnable for setting volume.
 */
class SetVolumeRunnable implements Runnable {

    /**
     * The volume and listener are read back by SetVolumeResponseListener when the reply arrives.
     */
    final CastController controller;
    final float volume;
    final ResponseListener listener;

    SetVolumeRunnable(CastController controller, float volume, ResponseListener listener) {
        this.controller = controller;
        this.volume = volume;
        this.listener = listener;
    }

    @Override
    public void run() {
        // When the device is disconnected or has no volume control, nothing is sent and the given
        // listener is never called.
        if (controller.isConnected()) {
            VolumeControl vc = controller.getVolumeControl();
            if (vc != null) {
                vc.setVolume(volume, new SetVolumeResponseListener(this));
            }
        }
    }
}
