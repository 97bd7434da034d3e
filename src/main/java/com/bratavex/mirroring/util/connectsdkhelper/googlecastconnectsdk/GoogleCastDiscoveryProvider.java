/*
 * Turns MediaRouter routes that carry a CastDevice into Connect SDK "Chromecast"
 * ServiceDescriptions and reports them to registered listeners. start, incrementUICounter and
 * forceRescanIfNotActivelyScanning fetch the shared CastContext, register one route callback under
 * its merged selector and refresh routes. Route add, change and remove events refresh again,
 * reconciling foundServices with the router and dropping unconnected services that no longer have
 * a route. The CastContext, MediaRouter, app context and force flag are static, so all instances
 * share them. Started or resumed Cast sessions are matched back to a discovered device.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.DiscoveryProviderListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.config.ServiceDescription;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppUtils;
import unnamed.UiUtils;
import unnamed.CastConfig;
import unnamed.PlayServicesException;
import unnamed.PlayServices;

/**
 * Discovery Provider which will employs the google play services to discover devices
 */
public class GoogleCastDiscoveryProvider implements DiscoveryProvider {
    private static final String TAG = "GoogleCastDiscoveryProvider";
    /**
     * Filled lazily by getMediaRouter and nulled by stop, so the next access fetches
     * MediaRouter.getInstance again.
     */
    private static MediaRouter mediaRouter;
    /**
     * Set by every constructor call, so the most recently constructed instance decides the context
     * that all instances use.
     */
    private static Context appContext;
    /**
     * Stays null when CastContext.getSharedInstance throws, so each later getSharedCastContext
     * call tries again and repeats the error reporting.
     */
    private static CastContext castContext;
    /**
     * Chooses the callback flag in start and is passed to listeners in onServiceRemoved;
     * setForceRescan changes it for every instance.
     */
    private static boolean forceRescan = false;
    /**
     * Copy-on-write lets refreshRoutes and registerRouteDevice iterate while listeners are added
     * or removed on other threads.
     */
    private CopyOnWriteArrayList<DiscoveryProviderListener> serviceListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by Cast device id, which is also each description's UUID, so removal by UUID in
     * refreshRoutes hits the same entry.
     */
    private ConcurrentHashMap<String, ServiceDescription> foundServices = new ConcurrentHashMap<>(8, 0.75f, 2);
    private List<String> staleDeviceIds = new CopyOnWriteArrayList<>();
    /**
     * Created at most once per instance by attachSessionListener and never reset, even by stop.
     */
    private CastSessionListener sessionListener;
    /**
     * Only route added, changed and removed events trigger a refresh; the other overrides just log
     * or defer to the base class.
     */
    private MediaRouter.Callback mediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo providerInfo) {
            super.onProviderAdded(router, providerInfo);
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo providerInfo) {
            super.onProviderChanged(router, providerInfo);
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo providerInfo) {
            super.onProviderRemoved(router, providerInfo);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            Log.i(TAG, "Route added " + routeInfo);
            super.onRouteAdded(router, routeInfo);
            GoogleCastDiscoveryProvider.this.refreshRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            super.onRouteChanged(router, routeInfo);
            GoogleCastDiscoveryProvider.this.refreshRoutes();
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            super.onRoutePresentationDisplayChanged(router, routeInfo);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            Log.i(TAG, "Route removed " + routeInfo);
            super.onRouteRemoved(router, routeInfo);
            GoogleCastDiscoveryProvider.this.refreshRoutes();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            Log.i(TAG, "Route selected " + routeInfo);
            super.onRouteSelected(router, routeInfo);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            Log.i(TAG, "Route unselected " + routeInfo);
            super.onRouteUnselected(router, routeInfo);
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            super.onRouteVolumeChanged(router, routeInfo);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo routeInfo, int reason) {
            Log.i(TAG, "Route unselected " + routeInfo + " : " + reason);
            super.onRouteUnselected(router, routeInfo, reason);
        }
    };

    /**
     * Keeps the application context rather than the caller's context in the static field; a null
     * argument is stored as null.
     */
    public GoogleCastDiscoveryProvider(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }
    }

    /**
     * Registers the session listener once per instance. If the context is null it only logs, and
     * sessionListener stays null, so a later call with a real context still attaches.
     */
    private void attachSessionListener(CastContext context) {
        if (this.sessionListener == null) {
            Log.i(TAG, "Going to attach session manager " + context);
            if (context == null) {
                Log.w(TAG, "Cast context was null");
            } else {
                this.sessionListener = new CastSessionListener();
                context.getSessionManager().addSessionManagerListener(this.sessionListener);
            }
        }
    }

    /**
     * Returns the cached CastContext or fetches it. A RuntimeException from the fetch is logged
     * and swallowed, so callers get null rather than an exception. While the context stays null,
     * every call logs Play services availability and the client version, posts an error toast to
     * the UI thread unless CastConfig disables it, and logs a PlayServicesException.
     */
    protected static CastContext getSharedCastContext(Context context) {
        if (castContext == null) {
            Log.i(TAG, "Cast context was null, getting again");

            try {
                castContext = CastContext.getSharedInstance(context.getApplicationContext());
            } catch (RuntimeException e) {
                Log.w(TAG, e);
                AppUtils.logException(e);
            }

            Log.w(TAG, "Cast context still null? " + castContext);
        }

        if (castContext == null) {
            String message = "Has google play services " + PlayServices.isAvailable(context) + " : " + GoogleApiAvailability.getInstance().getClientVersion(context);
            Log.w(TAG, message);
            if (!CastConfig.INSTANCE.isErrorToastDisabled()) {
                UiUtils.runOnUiThread(() -> showCastError(context));
            }

            AppUtils.logException(new PlayServicesException(message));
        }

        return castContext;
    }

    /**
     * Caches MediaRouter.getInstance; after stop clears the cache, the next call fetches it again.
     */
    private static MediaRouter getMediaRouter(Context context) {
        if (mediaRouter == null) {
            Log.w(TAG, "Media router was null");
            mediaRouter = MediaRouter.getInstance(context);
            Log.w(TAG, "Media router still null? " + mediaRouter);
        }

        return mediaRouter;
    }

    /**
     * Refreshes routes, then offers the session to each Chromecast service known to
     * DiscoveryManager. The first whose handleSessionConnect returns true ends the search; if none
     * accepts, only a warning is logged.
     */
    private void findDeviceForSession(Session session, boolean resumed) {
        UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run() {
                GoogleCastDiscoveryProvider.this.refreshRoutes();
                for (ConnectableDevice device : DiscoveryManager.getInstance().getAllDevices().values()) {
                    DeviceService service = device.getServiceByName("Chromecast");
                    if (service != null && ((GoogleCastService) service).handleSessionConnect(session, resumed)) {
                        Log.i(TAG, "Found device " + service);
                        return;
                    }
                }
                Log.w(TAG, "Unable to find device for " + String.valueOf(session));
            }
        });
    }

    private static void showCastError(Context context) {
        Toast.makeText(context, R$string.castErrorMessageResource, Toast.LENGTH_LONG).show();
    }

    /**
     * Filters are not supported: addDeviceFilter returns false and stores nothing, while
     * removeDeviceFilter, setFilters and decrementUICounter do nothing.
     */
    @Override
    public void addListener(DiscoveryProviderListener listener) {
        this.serviceListeners.add(listener);
    }

    @Override
    public boolean addDeviceFilter(DiscoveryFilter filter) {
        return false;
    }

    @Override
    public void decrementUICounter() {
    }

    /**
     * Does not check whether a scan is active; it always re-registers with the non-forced flag and
     * refreshes, exactly like incrementUICounter.
     */
    @Override
    public void forceRescanIfNotActivelyScanning() {
        this.addMediaRouterCallback(false, this.getCastContext(appContext), getMediaRouter(appContext));
    }

    /**
     * Passes flag value 4 when forceDiscovery is false and 8 when it is true; for example start
     * with forceRescan set passes 8. Nothing is registered or refreshed if the context or its
     * merged selector is null. The same callback object is passed each time.
     */
    protected void addMediaRouterCallback(boolean forceDiscovery, CastContext context, MediaRouter router) {
        int flags = !forceDiscovery ? 4 : 8;
        if (context != null) {
            MediaRouteSelector selector = context.getMergedSelector();
            if (selector != null) {
                router.addCallback(selector, this.mediaRouterCallback, flags);
                this.refreshRoutes();
            }
        }
    }

    /**
     * Counts nothing; each call re-registers the route callback with the non-forced flag and
     * refreshes routes.
     */
    @Override
    public void incrementUICounter() {
        this.addMediaRouterCallback(false, this.getCastContext(appContext), getMediaRouter(appContext));
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isWifiRequired() {
        return false;
    }

    /**
     * Reconciles foundServices with the router's current routes on the UI thread, or at once, as
     * UiUtils.runOnUiThreadOrNow decides. First it drops duplicate routes, then registers each
     * remaining non-default route, then removes known services that got no route this pass unless
     * their Chromecast device is connected.
     */
    public void refreshRoutes() {
        UiUtils.runOnUiThreadOrNow(new Runnable() {
            // Tells every listener first, passing the current static forceRescan value, and only
            // then removes the entry from foundServices.
            private void removeService(ServiceDescription description) {
                for (DiscoveryProviderListener listener : serviceListeners) {
                    listener.onServiceRemoved(GoogleCastDiscoveryProvider.this, description, forceRescan);
                }

                foundServices.remove(description.getUUID());
            }

            @Override
            public void run() {
                MediaRouter router = getMediaRouter(appContext);
                List<MediaRouter.RouteInfo> routes = router.getRoutes();
                if (routes != null) {
                    // Copies the list so that removeAll below edits only the local list and not
                    // the router's.
                    List<MediaRouter.RouteInfo> routeList = new ArrayList<>(routes);
                    List<MediaRouter.RouteInfo> duplicates = new ArrayList<>(1);
                    for (MediaRouter.RouteInfo route : routeList) {
                        String id = route.getId();
                        String name = route.getName();
                        // a route whose id contains a dash is dropped when a same-named route without one exists
                        if (name != null && id != null && id.contains("-")) {
                            for (MediaRouter.RouteInfo other : routeList) {
                                String otherName = other.getName();
                                String otherId = other.getId();
                                if (otherName != null && otherName.equals(name) && otherId != null && !otherId.contains("-")) {
                                    duplicates.add(route);
                                }
                            }
                        }
                    }
                    // Example: routes named "Hall" with ids "abc" and "x-1" leave only "abc". Two
                    // dashed "Hall" routes with no dash-free twin are both kept. removeAll drops a
                    // route even if it was added to duplicates several times.
                    routeList.removeAll(duplicates);

                    // Starts as a copy of every known service; each registered route removes its
                    // id, so what remains are services with no current route.
                    Map<String, ServiceDescription> missing = new HashMap<>(foundServices);
                    for (MediaRouter.RouteInfo route : routeList) {
                        // The router's default route is never registered as a device.
                        if (!router.getDefaultRoute().equals(route)) {
                            // Routes without CastDevice extras return null here and leave missing
                            // unchanged, so they cannot keep a service alive.
                            String deviceId = GoogleCastDiscoveryProvider.this.registerRouteDevice(route, true);
                            if (!TextUtils.isEmpty(deviceId)) {
                                missing.remove(deviceId);
                            }
                        }
                    }

                    for (ServiceDescription description : missing.values()) {
                        Log.w(TAG, "Looking to see if " + description.getFriendlyName() + " needs to be removed " + description);
                        boolean found = false;
                        for (ConnectableDevice device : DiscoveryManager.getInstance().getAllDevices().values()) {
                            DeviceService service = device.getServiceByName("Chromecast");
                            if (service != null && service.getServiceDescription().getUUID().equals(description.getUUID())) {
                                // A connected service stays in foundServices, so it is checked
                                // again on the next refresh.
                                if (!service.isConnected()) {
                                    Log.i(TAG, "Removing service " + description.getFriendlyName() + ":" + description);
                                    this.removeService(description);
                                } else {
                                    Log.i(TAG, "Service " + description.getFriendlyName() + " marked for removal but is connected " + description);
                                }
                                found = true;
                            }
                        }

                        // A description with no matching Chromecast service in DiscoveryManager at
                        // all is removed without a connection check.
                        if (!found) {
                            Log.i(TAG, "Removing service " + description.getFriendlyName() + " because it wasn't found for testing:" + description);
                            this.removeService(description);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the Cast device id, or null when the route is null or its extras hold no CastDevice.
     * A new id gets a fresh description and is always announced. A known id is announced again
     * only if its friendly name changed or DiscoveryManager has no device, or no services, for it.
     * Either way the route id and detection time are refreshed and the entry is stored.
     */
    public String registerRouteDevice(MediaRouter.RouteInfo route, boolean refresh) {
        if (route != null) {
            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
            if (castDevice != null) {
                String deviceId = castDevice.getDeviceId();
                this.staleDeviceIds.remove(deviceId);
                ServiceDescription description = this.foundServices.get(deviceId);
                boolean updated = false;
                boolean notifyListeners = true;
                boolean isNew = description == null;

                String friendlyName = castDevice.getFriendlyName();
                if (isNew) {
                    InetAddress inetAddress = castDevice.getInetAddress();
                    String ipAddress;
                    if (inetAddress == null) {
                        // With no InetAddress, the address becomes the decimal hash of the device
                        // id, for example "42" for a hash of 42. The description then still gets a
                        // non-null address that differs between most devices.
                        ipAddress = String.valueOf(castDevice.getDeviceId().hashCode());
                        Log.w(TAG, "Couldn't get ip for " + castDevice);
                        AppUtils.logException(new Exception("Couldn't get ip for cast device"));
                    } else {
                        ipAddress = inetAddress.getHostAddress();
                    }

                    // "Chromecast" is the same service name that findDeviceForSession and
                    // refreshRoutes look up with getServiceByName; the device id becomes the UUID.
                    description = new ServiceDescription("Chromecast", deviceId, ipAddress);
                    description.setFriendlyName(friendlyName);
                    description.setModelName(castDevice.getModelName());
                    description.setModelNumber(castDevice.getDeviceVersion());
                    description.setModelDescription(route.getDescription());
                    description.setPort(castDevice.getServicePort());
                    description.setServiceID("Chromecast");
                    description.setDevice(route.getId());
                } else {
                    // Looks the device up by a key built from the existing description, so a
                    // missing entry means DiscoveryManager dropped or never kept the device.
                    ConnectableDevice device = (ConnectableDevice) DiscoveryManager.getInstance().getAllDevices().get(new DiscoveryManager.DeviceKey(description));
                    if (!description.getFriendlyName().equals(friendlyName) || device == null || device.getServices() == null || device.getServices().isEmpty()) {
                        Log.i(TAG, "Updating service " + description.getFriendlyName() + " because " + (device == null) + " or " + (device == null ? "n/a" : (Object) device.getServices()));
                        description.setFriendlyName(friendlyName);
                        updated = true;
                    }

                    description.setDevice(route.getId());
                    // An unchanged known device is not announced again, so repeated refreshes do
                    // not flood listeners with onServiceAdded.
                    notifyListeners = updated;
                }

                // The detection time is stamped for new and existing devices alike, on every
                // sighting.
                description.setLastDetection(new Date().getTime());
                this.foundServices.put(deviceId, description);
                if (notifyListeners) {
                    CopyOnWriteArrayList<DiscoveryProviderListener> listeners = this.serviceListeners;
                    if (listeners == null || listeners.isEmpty()) {
                        Log.w(TAG, "empty");
                    }

                    for (DiscoveryProviderListener listener : this.serviceListeners) {
                        listener.onServiceAdded(this, description);
                    }
                }
                return deviceId;
            }
        }

        return null;
    }

    /**
     * Every start, rescan and counter path goes through here, so the session listener gets
     * attached as soon as a CastContext is available.
     */
    protected CastContext getCastContext(Context context) {
        CastContext sharedContext = getSharedCastContext(context);
        this.attachSessionListener(sharedContext);
        return sharedContext;
    }

    /**
     * Does nothing once the static CastContext is set. Without Play services it returns early
     * unless CastConfig skips that check, and showErrors gates the toast and logging only in that
     * branch. A RuntimeException is logged and shows the toast regardless of showErrors, unless
     * toasts are disabled.
     */
    public void initCast(Context context, boolean showErrors) {
        try {
            if (castContext == null) {
                boolean hasPlayServices = PlayServices.isAvailable(context);
                if (!hasPlayServices) {
                    CastConfig config = CastConfig.INSTANCE;
                    if (!config.skipPlayServicesCheck()) {
                        Log.w(TAG, "Google play services not available");
                        if (showErrors) {
                            if (!config.isErrorToastDisabled()) {
                                Toast.makeText(context, R$string.castErrorMessageResource, Toast.LENGTH_LONG).show();
                            }

                            AppUtils.logException(new PlayServicesException("No google play services? " + PlayServices.isAvailable(context) + ":" + GoogleApiAvailability.getInstance().getClientVersion(context)));
                        }
                        return;
                    }
                }

                Log.i(TAG, "Has Google play services " + hasPlayServices);
                castContext = this.getCastContext(context);
                MediaRouter router = mediaRouter = getMediaRouter(context);
                // Registers with the non-forced flag whatever forceRescan holds, unlike start.
                this.addMediaRouterCallback(false, castContext, router);
                Log.i(TAG, "Init of google cast done " + castContext + " : " + mediaRouter);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, e);
            if (!CastConfig.INSTANCE.isErrorToastDisabled()) {
                Toast.makeText(context, R$string.castErrorMessageResource, Toast.LENGTH_LONG).show();
            }

            AppUtils.logException(e);
        }
    }

    @Override
    public void removeDeviceFilter(DiscoveryFilter filter) {
    }

    @Override
    public void removeListener(DiscoveryProviderListener listener) {
        this.serviceListeners.remove(listener);
    }

    /**
     * Re-registers with the current forceRescan flag without clearing foundServices.
     */
    @Override
    public void rescan() {
        this.start();
    }

    /**
     * Both reset and restart end with foundServices empty, because stop clears it as well.
     */
    @Override
    public void reset() {
        this.foundServices.clear();
        this.restart();
    }

    @Override
    public void restart() {
        this.stop();
        this.start();
    }

    @Override
    public void setFilters(List<DiscoveryFilter> filters) {
    }

    /**
     * Static, so it changes the flag for every instance, both for the next start and for later
     * removal notices.
     */
    @Override
    public void setForceRescan(boolean forceRescan) {
        GoogleCastDiscoveryProvider.forceRescan = forceRescan;
    }

    @Override
    public void start() {
        this.addMediaRouterCallback(forceRescan, this.getCastContext(appContext), getMediaRouter(appContext));
    }

    /**
     * Clears foundServices without notifying listeners, so the next refresh treats every device as
     * new and calls onServiceAdded again. Nulling the static context and router affects all
     * instances. Because sessionListener is left set, the listener is not added again after a
     * restart.
     */
    @Override
    public void stop() {
        this.foundServices.clear();
        MediaRouter router = getMediaRouter(appContext);
        if (router != null) {
            MediaRouter.Callback callback = this.mediaRouterCallback;
            if (callback != null) {
                router.removeCallback(callback);
            }
        }

        castContext = null;
        mediaRouter = null;
    }

    /**
     * Only started and resumed sessions trigger a device lookup through findDeviceForSession;
     * every other event is only logged.
     */
    private class CastSessionListener implements SessionManagerListener<Session> {

        @Override
        public void onSessionEnded(Session session, int error) {
            Log.i(TAG, "onSessionEnded " + error);
        }

        @Override
        public void onSessionEnding(Session session) {
            Log.i(TAG, "onSessionEnding");
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
            Log.i(TAG, "onSessionResumeFailed " + error);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            Log.i(TAG, "onSessionResumed " + wasSuspended);
            GoogleCastDiscoveryProvider.this.findDeviceForSession(session, true);
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
            Log.i(TAG, "onSessionResuming " + sessionId);
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
            Log.i(TAG, "onSessionStartFailed " + error);
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            Log.i(TAG, "onSessionStarted " + sessionId);
            GoogleCastDiscoveryProvider.this.findDeviceForSession(session, true);
        }

        @Override
        public void onSessionStarting(Session session) {
            Log.i(TAG, "onSessionStarting");
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            Log.i(TAG, "onSessionSuspended " + reason);
        }
    }
}
