// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): one
// per process. Its route selector asks the media router for routes of the stand-in's own
// category, which nothing on this device publishes (a test's route provider may).
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

public final class CastContext {
    /** The control category of Chromecast routes in this stand-in. */
    public static final String ROUTE_CATEGORY = "stand-in.cast.CATEGORY_CAST";

    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();
    private final MediaRouteSelector selector = new MediaRouteSelector.Builder().addControlCategory(ROUTE_CATEGORY).build();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public MediaRouteSelector getMergedSelector() {
        return selector;
    }
}
