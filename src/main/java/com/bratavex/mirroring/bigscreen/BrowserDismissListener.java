/*
 * When a dialog closes, this listener checks off the main thread whether the stored error was
 * caused by a PackageManager.NameNotFoundException. PackageCheckTask runs that check on the io
 * scheduler and DismissResultConsumer receives the answer on the main thread. If the check itself
 * fails, the failure is logged and reported through AppUtils.
 */
package com.bratavex.mirroring.bigscreen;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.WorkerThread;

import unnamed.AppUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

class BrowserDismissListener implements DialogInterface.OnDismissListener {
    final Throwable error;

    BrowserDismissListener(WebBrowser webBrowser, Throwable throwable) {
        error = throwable;
    }

    @WorkerThread
    final boolean isPackageNotFound(Throwable error) {
        boolean isPackageNotFound = false;
        // The walk starts at the error's direct cause and follows the chain, so a
        // NameNotFoundException that is the top-level error itself returns false.
        while (error.getCause() != null) {
            if ((error.getCause() instanceof PackageManager.NameNotFoundException)) {
                isPackageNotFound = true;
                break;
            }
            error = error.getCause();
        }
        return isPackageNotFound;
    }

    private static void logError(Throwable error) {
        Log.w(WebBrowser.TAG, error);
        AppUtils.logException(error);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The cause check runs on Schedulers.io() and its result arrives on AndroidSchedulers.mainThread(). A failure in the check
        // goes to logError.
        Observable.fromCallable(new PackageCheckTask(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DismissResultConsumer(this), error -> logError(error));
    }
}
