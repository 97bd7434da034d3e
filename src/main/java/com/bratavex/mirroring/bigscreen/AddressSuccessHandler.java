/*
 * RxJava success callback for VideoLoadTask's address lookup: it logs the task index and starts
 * playback from the task's saved positions, passing the original url and the address it received.
 */
package com.bratavex.mirroring.bigscreen;

import android.util.Log;

import io.reactivex.functions.Consumer;

class AddressSuccessHandler implements Consumer<String> {
    final String url;

    final VideoLoadTask task;

    AddressSuccessHandler(VideoLoadTask task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void accept(String content) throws Exception {
        Log.i(WebVideoCasterApplication.TAG, "PlayVideo: got address " + task.index);
        task.application.playFromPosition(task.mediaInfo, task.startPosition, task.endPosition, task.index, task.resume, url, content);
    }
}
