// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): a
// connection to a receiver.
package com.google.android.gms.cast.framework;

public abstract class Session {
    public abstract boolean isConnected();
}
