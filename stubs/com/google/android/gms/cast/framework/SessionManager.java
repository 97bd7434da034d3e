// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): no
// Chromecast is ever connected, so there is no current session; listeners are kept.
package com.google.android.gms.cast.framework;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SessionManager {
    private final Set<SessionManagerListener<Session>> listeners = new CopyOnWriteArraySet<>();

    SessionManager() {
    }

    public Session getCurrentSession() {
        return null;
    }

    public CastSession getCurrentCastSession() {
        return null;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }
}
