/*
 * RxJava error callback for VideoLoadTask's server address lookup: it logs the failure and still
 * starts playback through the task's application, using the task's saved positions and passing a
 * null address.
 */
package com.bratavex.mirroring.bigscreen;

import android.util.Log;

import io.reactivex.functions.Consumer;

class AddressErrorHandler implements Consumer<Throwable> {
    final String url;

    final VideoLoadTask task;

    AddressErrorHandler(VideoLoadTask task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void accept(Throwable error) throws Exception {
        Log.w(WebVideoCasterApplication.TAG, "PlayVideo: Could get server address", error);
        task.application.playFromPosition(task.mediaInfo, task.startPosition, task.endPosition, task.index, task.resume, url, null);
    }
}
