/*
 * StrictMode VM policy listener that writes every violation it receives to the error log and
 * passes it to AppUtils.logException.
 */
package com.bratavex.mirroring.bigscreen;

import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.util.Log;

import unnamed.AppUtils;

class VmViolationListener implements StrictMode.OnVmViolationListener {
    VmViolationListener(WebVideoCasterApplication application) {
    }

    @Override
    public void onVmViolation(Violation v) {
        Log.e(WebVideoCasterApplication.TAG, "Strict mode violation: ", v);
        AppUtils.logException(v);
    }
}
