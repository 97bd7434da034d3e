/*
 * Runs on the UI thread after the page-start snackbar closes. Unless its action button was tapped,
 * it asks the client to destroy the WebView.
 */
package com.bratavex.mirroring.bigscreen;

import com.google.android.material.snackbar.Snackbar;

class DismissRunnable implements Runnable {
    final SnackbarDismissCallback callback;
    final int event;

    DismissRunnable(SnackbarDismissCallback callback, int event) {
        this.callback = callback;
        this.event = event;
    }

    @Override
    public void run() {
        if (event!=Snackbar.Callback.DISMISS_EVENT_ACTION) {
            callback.client.destroyWebView(callback.view);
        }
    }
}
