/*
 * Replays the play request held by the listener's PlayVideoRunnable, with the same media,
 * position, duration and mode. It goes straight to playMediaWithImageCheck without repeating the
 * stop check.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

/**
 * Retries playing if we successfully stopped.
 */
class RetryPlayRunnable implements Runnable {
    final StopBeforePlayListener listener;

    RetryPlayRunnable(StopBeforePlayListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        final CastController controller = listener.runnable.controller;
        controller.playMediaWithImageCheck(listener.runnable.mediaInfo,
                listener.runnable.position,
                listener.runnable.duration,
                listener.runnable.mode);
    }
}
