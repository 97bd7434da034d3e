// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): makes
// sessions of a kind other than cast sessions; the project adds none.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
