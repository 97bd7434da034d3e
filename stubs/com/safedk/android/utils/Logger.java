// Plain stand-in for the SafeDK ad-SDK monitor's logger (no public artifact): the project only
// passes it trace lines, which go to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
