/*
 * Starts playback of one media item on the controller's connected device, first selecting the
 * item's subtitle on the controller's host. When a media control exists and the controller reports
 * it cannot play over the current media, a stop is sent and StopBeforePlayListener plays the item
 * once that stop replies. Otherwise play starts at once.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import android.util.Log;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.MediaControl;

/**
 * Runnable that starts playing the media, stopping the current media first if needed.
 */
class PlayVideoRunnable implements Runnable {

    /**
     * These values are read back by StopBeforePlayListener and RetryPlayRunnable so the same
     * request can be replayed after the stop.
     */
    final CastController controller;
    final MediaInfo mediaInfo;
    final long position;
    final long duration;
    final int mode;

    PlayVideoRunnable(CastController controller,
                      MediaInfo mediaInfo, long position, long duration, int mode) {
        this.controller = controller;
        this.mediaInfo = mediaInfo;
        this.position = position;
        this.duration = duration;
        this.mode = mode;
    }

    @Override
    public void run() {
        Log. i( CastController.LOG_TAG, "Going to play video from "  + mediaInfo.getUrl());
        // The subtitle is selected before the connection check, so it happens even when nothing is
        // connected.
        controller.host.selectSubtitle(mediaInfo.getSubtitleInfo());

        if (controller.isConnected()) {
            MediaControl mc = controller.getMediaControl();

            // A null media control skips the stop and goes straight to playing.
            if (mc != null && !controller.canPlayWithoutStoppingFirst()) {
                mc.stop(new StopBeforePlayListener(this));
            } else {
                controller.playMediaWithImageCheck(
                        mediaInfo, position, duration, mode);
            }
        }
    }
}
