package com.bratavex.mirroring.bigscreen;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.WorkerThread;

import unnamed.AppUtils;
import unnamed.a4;
import unnamed.hj0;
import unnamed.zz0;

class BrowserDismissListener implements DialogInterface.OnDismissListener {
    final Throwable error;

    BrowserDismissListener(WebBrowser webBrowser, Throwable throwable) {
        error = throwable;
    }

    @WorkerThread
    final boolean isPackageNotFound(Throwable error) {
        boolean isPackageNotFound = false;
        while (error.getCause() != null) {
            if ((error.getCause() instanceof PackageManager.NameNotFoundException)) {
                isPackageNotFound = true;
                break;
            }
            error = error.getCause();
        }
        return isPackageNotFound;
    }

    private static void logError(Throwable error) throws Throwable {
        Log.w(WebBrowser.TAG, error);
        AppUtils.logException(error);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The cause check runs on zz0.b() and its result arrives on a4.c(). A failure in the check
        // goes to logError.
        hj0.t(new PackageCheckTask(this)).O(zz0.b()).A(a4.c()).L(new DismissResultConsumer(this), error -> logError(error));
    }
}
