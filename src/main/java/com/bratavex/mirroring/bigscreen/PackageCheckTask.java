/*
 * Callable run on the io scheduler by BrowserDismissListener; it returns whether the listener's
 * stored error has a NameNotFoundException in its cause chain.
 */
package com.bratavex.mirroring.bigscreen;

import java.util.concurrent.Callable;

class PackageCheckTask implements Callable<Boolean> {
    final BrowserDismissListener listener;

    PackageCheckTask(BrowserDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public Boolean call() throws Exception {
        return listener.isPackageNotFound(listener.error);
    }
}
