/*
 * Reports the result of a volume command sent by a SetVolumeRunnable. On success, the controller's
 * stored volume is set to the requested value before the caller's optional listener is told. On
 * error, the stored volume is left unchanged, and the error is logged and forwarded to that
 * listener if it exists.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.util.Log;

import com.connectsdk.service.capability.listeners.ErrorListener;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * Listener used when setting volume, in order to handle failed/passed.
 * Updates stored volume on success.
 */
class SetVolumeResponseListener implements ResponseListener<Object> {

    final SetVolumeRunnable runnable;

    SetVolumeResponseListener(SetVolumeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(Object object) {
        runnable.controller.setVolumeInternal(runnable.volume);
        if (runnable.listener != null) {
            runnable.listener.onSuccess(object);
        }
    }

    @Override
    public void onError(ServiceCommandError error) {
        Log.w(CastController.LOG_TAG, "Error setting volume", error);
        ErrorListener listener = runnable.listener;
        if (listener != null) {
            listener.onError(error);
        }
    }
}
