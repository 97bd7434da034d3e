/*
 * Handles PackageCheckTask's result on the main thread. If no NameNotFoundException cause was
 * found, it throws a RuntimeException wrapping the listener's error; otherwise it only logs a
 * warning.
 */
package com.bratavex.mirroring.bigscreen;

import android.util.Log;

import io.reactivex.functions.Consumer;

class DismissResultConsumer implements Consumer<Boolean> {
    final BrowserDismissListener listener;

    DismissResultConsumer(BrowserDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(Boolean isNotFound) throws Exception {
        if (!isNotFound) {
            throw new RuntimeException("Exception making webview", listener.error);
        } else {
            Log.w(WebBrowser.TAG, "Ignoring package not found ex");
        }
    }
}
