package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.util.Log;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import unnamed.UiUtils;

/**
 * Listener for the stop that is sent before playing when the service
 * cannot play without stopping first.
 */
class StopBeforePlayListener implements ResponseListener<Object> {

    final PlayVideoRunnable runnable;

    StopBeforePlayListener(PlayVideoRunnable runnable) {
        this.runnable = runnable;
    }

    /*
     * Unable to stop. Just attempt to play anyway.
     */
    @Override
    public void onError(ServiceCommandError error) {
        Log.w(CastController.LOG_TAG, "Unable to stop before playing, going to try anyways." , error);
        // A failed stop does not abort; playback is tried with the same arguments.
        runnable.controller.playMediaWithImageCheck(runnable.mediaInfo,
                runnable.position, runnable.duration, runnable.mode);
    }

    /*
     * Stopped, now wait 1 second before playing.
     */
    @Override
    public void onSuccess(Object object) {
        Log.w(CastController.LOG_TAG, "Was able to stop before playing " + object);
        // Playback is posted to the main handler, so it runs on the main thread whatever thread
        // delivered this callback.
        UiUtils.getMainHandler().postDelayed(
                new RetryPlayRunnable(this),1000
        );
    }
}
