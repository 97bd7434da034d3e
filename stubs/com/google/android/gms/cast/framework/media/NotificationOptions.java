// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): how
// the framework's own media notification looks; the project only ever turns it off.
package com.google.android.gms.cast.framework.media;

public final class NotificationOptions {
    private NotificationOptions() {
    }
}
