// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): details
// of the receiver app running on a Chromecast.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private ApplicationMetadata() {
    }
}
