// Plain stand-in for a Google Play services result callback (part of the Cast stand-in).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
