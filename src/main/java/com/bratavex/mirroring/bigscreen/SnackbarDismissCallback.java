/*
 * Catches the dismissal of the snackbar from BrowserWebClient.onPageStarted and posts a
 * DismissRunnable with the event, client and WebView to the UI thread.
 */
package com.bratavex.mirroring.bigscreen;

import android.webkit.WebView;

import com.google.android.material.snackbar.Snackbar;

import unnamed.UiUtils;

class SnackbarDismissCallback extends Snackbar.Callback {
    final WebView view;
    final BrowserWebClient client;

    SnackbarDismissCallback(BrowserWebClient client, WebView view) {
        this.client =client;
        this.view = view;
    }

    @Override
    public void onDismissed(Snackbar snackbar, final int event) {
        UiUtils.runOnUiThread(new DismissRunnable(this, event));
    }
}
