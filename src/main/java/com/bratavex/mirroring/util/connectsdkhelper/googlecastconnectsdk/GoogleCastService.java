/*
 * Adapts a Google Cast receiver to the Connect SDK DeviceService contract, covering media loading,
 * transport control, volume, subtitle styling and custom JSON messages. The service finds its
 * MediaRouter route by matching the service description's device value against route ids, and
 * handleSessionConnect binds a CastSession for that same device by installing a Cast listener, a
 * RemoteMediaClient callback and a message callback before marking the service connected. Most
 * public control methods hand their work to a private *Internal method through UiUtils and answer
 * through Util.postSuccess or Util.postError on the caller's listener. Session and media events
 * fan out to URLServiceSubscription listeners kept in one shared list and picked by target name.
 * Disconnect cleanup removes those callbacks, clears the connected flag and notifies the device
 * listener.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.mediarouter.media.MediaRouter;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.MediaInfo.MediaType;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.core.TrackInfo;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.bratavex.mirroring.util.connectsdkhelper.R;

import unnamed.AppUtils;
import unnamed.MediaTypeUtils;
import unnamed.HlsPlaylistProxy.PlaylistInfo;
import unnamed.UiUtils;

/**
 * One instance binds one discovered Cast route to the app; it answers the MediaPlayer,
 * MediaControl and VolumeControl capability lookups by returning itself, so all three share the
 * fields below.
 */
public class GoogleCastService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl {
    private static final String logTag = "GoogleCastService";
    /**
     * Live subscriptions created by the subscribe* methods. Dispatch loops select entries by
     * target string (info, message, mute, PlayState, volume), compared ignoring case, and cast
     * every listener to the type for that target, so a listener must only be registered under the
     * target its type belongs to.
     */
    List<URLServiceSubscription<?>> subscriptions = new ArrayList<>();
    /**
     * Captured once in the constructor and used by connect to read the current session;
     * currentCastSession instead re-resolves the shared CastContext on each call.
     */
    private final SessionManager sessionManager;
    private final MediaRouter mediaRouter;
    /**
     * Listener for the latest media load. The load result callback reads this field rather than
     * its own parameter, so a result is reported to whichever listener the most recent
     * playMediaInternal call stored.
     */
    private LaunchListener launchListener = null;
    /**
     * Starts as the TV icon and keeps that value when updateCapabilities cannot find a route for
     * this service.
     */
    private int iconResource = R.drawable.ic_tv;
    /**
     * Created in handleSessionConnect before attachRemoteClient registers it; disconnectCleanup
     * unregisters it and sets it to null only when a remote client is still reachable at that
     * moment.
     */
    private RemoteMediaClient.Callback remoteCallback;
    /**
     * Track lists reported by the receiver through custom messages. They are null until the first
     * such message, reset to null on every new load, and appended after the Cast media tracks when
     * getMediaInfoInternal builds its result.
     */
    private List<TrackInfo> audioTracks = null;
    private List<TrackInfo> textTracks = null;
    /**
     * Rate read from the media status during getMediaInfoInternal. It starts at 1 and
     * getCurrentPlaybackRate returns it unchanged, so it is only as fresh as the last media info
     * query.
     */
    private float playbackRate = 1;

    /**
     * Handles every message on the custom connectsdk namespace once attachRemoteClient registers
     * it on the session; parsed track lists go into the fields above and the raw text goes to
     * message subscribers.
     */
    private Cast.MessageReceivedCallback messageCallback = new Cast.MessageReceivedCallback() {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            Log.i(logTag, "Got message " + message);
            // These are plain substring tests on the raw text, tried in order, so a message naming
            // both audioTracks and textTracks is parsed only as an audio list. A null message
            // skips parsing but still reaches the message subscribers below.
            if (message != null && message.contains("audioTracks")) {
                try {
                    List<TrackInfo> newTracks = new ArrayList<>();
                    // Each array entry becomes a TrackInfo using optString and optBoolean
                    // defaults: a missing field gives an empty string and a missing current flag
                    // gives false. A JSONException thrown anywhere leaves the previous list
                    // untouched.
                    JSONObject jsonObject = new JSONObject(message);
                    JSONArray array = jsonObject.optJSONArray("audioTracks");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            TrackInfo info = new TrackInfo(obj.optString("track"), obj.optString("language"), obj.optString("name"), obj.optBoolean("current", false));
                            newTracks.add(info);
                        }
                    }

                    // The whole list is swapped in at once, so readers see either the old list or
                    // the complete new one; a message whose array is absent replaces the tracks
                    // with an empty list.
                    audioTracks = newTracks;
                } catch (JSONException e) {
                    Log.w(logTag, "Error parsing " + message, e);
                }
            } else if (message != null && message.contains("textTracks")) {
                try {
                    // Same parsing as the audio branch, storing into the text track list instead.
                    List<TrackInfo> newTracks = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject(message);
                    JSONArray array = jsonObject.optJSONArray("textTracks");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            TrackInfo info = new TrackInfo(obj.optString("track"), obj.optString("language"), obj.optString("name"), obj.optBoolean("current", false));
                            newTracks.add(info);
                        }
                    }

                    textTracks = newTracks;
                } catch (JSONException e) {
                    Log.w(logTag, "Error parsing " + message, e);
                }
            }

            // Every message, including ones parsed above, is forwarded as raw text to each
            // listener under a message target.
            if (subscriptions.size() > 0) {
                for (URLServiceSubscription<?> sub : subscriptions) {
                    if (sub.getTarget().equalsIgnoreCase("message")) {
                        for (int i = 0; i < sub.getListeners().size(); i++) {
                            ((MessageReceivedListener) sub.getListeners().get(i)).onSuccess(message);
                        }
                    }
                }
            }
        }
    };

    /**
     * The Android context comes from the DiscoveryManager singleton, so discovery must already be
     * set up before a service is built.
     */
    public GoogleCastService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
        Context context = DiscoveryManager.getInstance().getContext();
        CastContext castContext = GoogleCastDiscoveryProvider.getSharedCastContext(context);
        mediaRouter = MediaRouter.getInstance(context);
        sessionManager = castContext.getSessionManager();
        // A session that already exists for this device is bound right away with failure reporting
        // off, so no connect failure is raised from inside the constructor.
        Session session = sessionManager.getCurrentCastSession();
        if (session != null) {
            handleSessionConnect(session, false);
        }
        // Runs last because it looks up the route, which also sets the icon resource used by the
        // UI.
        updateCapabilities();
    }

    /**
     * Discovery uses this id and filter name to route found Cast devices to this service class.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("Chromecast", "Chromecast");
    }

    /**
     * Registers the remoteCallback field, so the caller must assign it first. The message callback
     * is attached only when a session is given; an IOException from that step is logged and the
     * service is still reported as connected.
     */
    private void attachRemoteClient(final @NonNull RemoteMediaClient remoteClient, final CastSession castSession) {
        remoteClient.registerCallback(remoteCallback);
        try {
            if (castSession != null) {
                castSession.setMessageReceivedCallbacks("urn:x-cast:com.connectsdk", messageCallback);
            } else {
                Log.w(logTag, "Cast session is null");
            }
        } catch (IOException e) {
            Log.w(logTag, "Error registering for messages ", e);
        }


        // Marks the service connected even if message registration failed, since media control
        // through the remote client still works without it.
        reportConnected();
    }

    /**
     * @return true if the current session is connected
     */
    @UiThread
    private boolean isCastSessionConnected() {
        // True only when a current session exists and reports itself connected. Each false path
        // logs the friendly name and the stored connected flag, which shows cases where the flag
        // and the real session state disagree.
        Session session = currentCastSession();
        if (session != null) {
            Log.i(logTag, "Cast session is not null for " + getServiceDescription().getFriendlyName() + " " + this);
            boolean isConnected = session.isConnected();
            if (isConnected) {
                return true;
            } else {
                Log.w(logTag, "Cast session is not connected for " + getServiceDescription().getFriendlyName());
            }
        } else {
            Log.w(logTag, "Cast session is null " + getServiceDescription().getFriendlyName() + " " + this);
        }
        Log.w(logTag, "Not connected " + getServiceDescription().getFriendlyName() + " and was supposed to be connected " + connected);
        return false;
    }

    /**
     * Runs the availability check through UiUtils; the attempt number is carried along so
     * checkAndDisconnect can stop retrying.
     */
    private void scheduleDisconnectCheck(final ServiceDescription serviceDescription, final ConnectableDevice connectableDevice, final int attemptNumber) {
        UiUtils.runOnUiThreadOrNow(() -> {
            checkAndDisconnect(attemptNumber, serviceDescription, connectableDevice);
        });
    }

    /**
     * Unselecting with ROUTE_CHANGED and then selecting the same route again makes the router
     * start over on this route when no usable cast session was found for it.
     */
    private void fallbackSelectRoute(final MediaRouter.RouteInfo currentRouteInfo, final Session session) {
        Log.i(logTag, "Did not find cast session " + session);
        mediaRouter.unselect(MediaRouter.UNSELECT_REASON_ROUTE_CHANGED);
        Log.i(logTag, "Selecting route " + currentRouteInfo);
        mediaRouter.selectRoute(currentRouteInfo);
    }

    /**
     * Maps Cast player states: IDLE gives Finished, PAUSED gives Paused, PLAYING gives Playing,
     * BUFFERING and LOADING both give Buffering, and any other value, including UNKNOWN, leaves
     * Unknown.
     */
    private PlayStateStatus toPlayStateStatus(int playerState) {
        PlayStateStatus retval = PlayStateStatus.Unknown;
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_IDLE:
                retval = PlayStateStatus.Finished;
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                retval = PlayStateStatus.Paused;
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                retval = PlayStateStatus.Playing;
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING:
                retval = PlayStateStatus.Buffering;
                break;
            default:
                break;
        }
        return retval;
    }

    /**
     * The Cast device is rebuilt from the route's extras bundle; a null route yields null.
     */
    private CastDevice castDeviceFromRoute(@Nullable MediaRouter.RouteInfo routeInfo) {
        if (routeInfo != null) {
            return CastDevice.getFromBundle(routeInfo.getExtras());
        }
        return null;
    }

    /**
     * Resolves the device behind this service's route, or null when the route is not currently
     * known to the router.
     */
    private CastDevice currentCastDevice() {
        MediaRouter.RouteInfo routeInfo = currentRoute();
        if (routeInfo != null) {
            return castDeviceFromRoute(routeInfo);
        }
        return null;
    }

    /**
     * Looks the shared CastContext up again on every call, so the result follows whatever session
     * the framework holds now and may be null between sessions.
     */
    private CastSession currentCastSession() {
        CastContext castContext = GoogleCastDiscoveryProvider.getSharedCastContext(DiscoveryManager.getInstance().getContext());
        SessionManager sessionManager = castContext.getSessionManager();
        return sessionManager.getCurrentCastSession();
    }

    /**
     * Null whenever there is no current session; callers that skip the null check depend on
     * hasActiveMedia having confirmed a connected session first.
     */
    private RemoteMediaClient currentRemoteClient() {
        CastSession castSession = currentCastSession();
        RemoteMediaClient retval = null;
        if (castSession != null) {
            retval = castSession.getRemoteMediaClient();
        } else {
            Log.w(logTag, "No current cast session");
        }
        return retval;
    }

    /**
     * Scans the router's routes for one whose id equals the service description's device value,
     * which is cast to String, so that value must hold the route id string. The first match is
     * returned; null means the router does not list the route now.
     */
    @Nullable
    private MediaRouter.RouteInfo findRoute() {
        MediaRouter.RouteInfo retval = null;
        MediaRouter mediaRouter = this.mediaRouter;
        if (mediaRouter != null) {
            List<MediaRouter.RouteInfo> routes = mediaRouter.getRoutes();
            String foundDeviceId = (String) this.getServiceDescription().getDevice();
            for (MediaRouter.RouteInfo routeInfo : routes) {
                String id = routeInfo.getId();
                if (foundDeviceId.equals(id)) {
                    Log.i(logTag, "Returning found route " + foundDeviceId);
                    retval = routeInfo;
                    break;
                }
            }
            if (retval == null) {
                Log.w(logTag, "Unable to find route " + foundDeviceId);
            }
        } else {
            Log.w(logTag, "Media router is null");
        }
        return retval;
    }

    /**
     * Linear membership test on a primitive array; null or empty arrays give false. For example,
     * id 3 against [1, 3] returns true and id 2 returns false.
     */
    private boolean containsId(long myId, long[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        for (long id : ids) {
            if (myId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether a service reported as removed should really be disconnected. While the
     * connected flag is set, the route is probed with a play-state query; once the flag is clear,
     * only the route's presence in the router decides.
     */
    private void checkAndDisconnect(final int attemptNumber, final ServiceDescription serviceDescription, final ConnectableDevice connectableDevice) {
        if (this.isConnected()) {
            Log.w(logTag, "It is supposed to be connected");
            getPlayState(new PlayStateListener() {
                private void retry(final ServiceCommandError error, final ServiceDescription serviceDescription, final ConnectableDevice connectableDevice, int attemptNumber) {
                    Log.w(logTag, "Retrying because of error ", error);
                    // Each retry goes back through scheduleDisconnectCheck with the attempt number
                    // raised by one, so the count survives across the delayed calls.
                    scheduleDisconnectCheck(serviceDescription, connectableDevice, attemptNumber + 1);
                }

                @Override
                public void onSuccess(final PlayStateStatus object) {
                    // Any successful play-state answer proves the receiver is still reachable, so
                    // the removal is ignored with no further retries.
                    AppUtils.logMessage("Got state on service removed, ignoring disconnect " + object);
                    Log.w(logTag, "Got state, not removing.");
                }

                @Override
                public void onError(final ServiceCommandError error) {
                    // Attempts start at 0 and each error waits 1000 ms before the next, so
                    // disconnection happens on the error at attempt 6: seven failed queries spread
                    // over about six seconds.
                    if (attemptNumber > 5) {
                        Log.w(logTag, "Disconnecting ", error);
                        AppUtils.logMessage("Got state an error, disconnecting" + error);
                        disconnectBecauseServiceWasRemovedWithoutCheck(serviceDescription, connectableDevice, false);
                    } else {
                        UiUtils.getMainHandler().postDelayed(() -> retry(error, serviceDescription, connectableDevice, attemptNumber), 1000);
                    }
                }
            });
        } else {
            Log.w(logTag, "Not supposed to be connected, will check if available.");
            // When not connected, the service is kept only while the router still lists its route;
            // a missing route removes it right away.
            MediaRouter.RouteInfo routeInfo = findRoute();
            if (routeInfo == null) {
                Log.w(logTag, "Removing because route info is null");
                disconnectBecauseServiceWasRemovedWithoutCheck(serviceDescription, connectableDevice, false);
            } else {
                Log.w(logTag, "Not removing because route info is not null");
            }
        }
    }

    /**
     * Active media is closed by disconnecting with true, which unselects the route and ends the
     * session; without active media the listener gets a Not connected error.
     */
    private void closeMediaInternal(final ResponseListener<Object> listener) {
        if (this.hasActiveMedia()) {
            this.disconnect(true);
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * The route is unselected with UNSELECT_REASON_STOPPED whenever force is true; cleanup and the
     * disconnect notification run in both cases.
     */
    private void disconnectInternal(boolean force) {
        if ((!isCastSessionConnected() && force) || force) {
            mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
        disconnectCleanup();
    }

    /**
     * Appends without checking for duplicates, so subscribing the same listener twice delivers
     * each event to it twice.
     */
    private void addSubscription(final URLServiceSubscription<?> sub) {
        subscriptions.add(sub);
    }

    /**
     * Stream duration comes straight from the remote client's cached status, in milliseconds, with
     * no round trip to the receiver.
     */
    private void getDurationInternal(final DurationListener durationListener) {
        if (this.hasActiveMedia()) {
            final RemoteMediaClient connectedClient = this.currentRemoteClient();
            long streamDuration = connectedClient.getStreamDuration();
            Util.postSuccess(durationListener, streamDuration);
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(durationListener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * Builds a Connect SDK MediaInfo from what the receiver currently has loaded. The mediaInfo
     * argument only decides whether Cast text tracks are included; title, subtitle, images, tracks
     * and playback rate are all read from the remote client.
     */
    private void getMediaInfoInternal(MediaInfo mediaInfo, final MediaInfoListener listener) {
        if (this.hasActiveMedia()) {
            final RemoteMediaClient connectedClient = this.currentRemoteClient();
            if (connectedClient != null) {
                com.google.android.gms.cast.MediaInfo info = connectedClient.getMediaInfo();
                if (info != null) {
                    Log.i(logTag, "Got media info from Chromecast " + info.getContentId());
                    String contentId = info.getContentId();
                    String contentType = info.getContentType();
                    MediaMetadata metadata = info.getMetadata();

                    String description;
                    String title;
                    ArrayList<ImageInfo> imageInfos = null;
                    // Title and description come from the TITLE and SUBTITLE metadata keys;
                    // without metadata both stay null and no image list is built.
                    if (metadata != null) {
                        title = metadata.getString(MediaMetadata.KEY_TITLE);
                        description = metadata.getString(MediaMetadata.KEY_SUBTITLE);
                        // Images are copied only when at least one exists, so an empty image list
                        // reaches the result as null.
                        if (metadata.getImages() != null && metadata.getImages().size() > 0) {
                            imageInfos = new ArrayList<>();
                            for (WebImage webImage : metadata.getImages()) {
                                String url = webImage.getUrl().toString();
                                ImageInfo imageInfo = new ImageInfo(url);
                                imageInfos.add(imageInfo);
                            }
                        }
                    } else {
                        title = null;
                        description = null;
                    }

                    // Refreshing the stored rate here is the only place it changes, which is why
                    // getCurrentPlaybackRate depends on media info being queried.
                    MediaStatus mediaStatus = connectedClient.getMediaStatus();
                    playbackRate = (float) mediaStatus.getPlaybackRate();

                    List<TrackInfo> audioTracks1 = new ArrayList<>();
                    List<TrackInfo> textTracks1 = new ArrayList<>();
                    List<MediaTrack> mediaTracks = info.getMediaTracks();
                    // A track is marked current when its id appears among the status's active
                    // track ids, checked with containsId.
                    long[] activeTrackIds = mediaStatus.getActiveTrackIds();
                    if (mediaTracks != null) {
                        for (MediaTrack mediaTrack : mediaTracks) {
                            if (mediaTrack.getType() == MediaTrack.TYPE_AUDIO) {
                                TrackInfo trackInfo = new TrackInfo(String.valueOf(mediaTrack.getId()), mediaTrack.getLanguage(), mediaTrack.getName(), containsId(mediaTrack.getId(), activeTrackIds));
                                audioTracks1.add(trackInfo);
                            } else if (mediaTrack.getType() == MediaTrack.TYPE_TEXT && (mediaInfo == null || !mediaInfo.isUseHLSJSForChromecast() || !AppUtils.getAppUtilsApplication().isLoggingEnabled())) {
                                TrackInfo trackInfo = new TrackInfo(String.valueOf(mediaTrack.getId()), mediaTrack.getLanguage(), mediaTrack.getName(), containsId(mediaTrack.getId(), activeTrackIds));
                                textTracks1.add(trackInfo);
                            }
                        }
                    }
                    // Tracks reported by the receiver's own messages are appended after the Cast
                    // media tracks, so one list can hold entries from both sources.
                    if (audioTracks != null && !audioTracks.isEmpty()) {
                        audioTracks1.addAll(audioTracks);
                    }
                    if (textTracks != null && !textTracks.isEmpty()) {
                        textTracks1.addAll(textTracks);
                    }
                    // The media type is inferred from the content type, falling back to the
                    // content id treated as a file name.
                    MediaType mediaType = MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(contentType, contentId);
                    com.connectsdk.core.MediaInfo newMediaInfo = new com.connectsdk.core.MediaInfo(contentId, contentType, mediaType, title, description, imageInfos, audioTracks1, textTracks1);
                    Util.postSuccess(listener, newMediaInfo);
                } else {
                    // Media info can be missing while the player state is known, for example right
                    // before a load finishes; that case gets its own error code separate from Not
                    // connected.
                    ServiceCommandError error = new ServiceCommandError(1064, "Media Info is null", null);
                    Util.postError(listener, error);
                }
            }
        } else {
            Log.w(logTag, "Not connected ");
            ServiceCommandError error = new ServiceCommandError(1065, "Not connected");
            Util.postError(listener, error);
        }
    }

    /**
     * Reads the mute flag from the media status, so without active media this reports Not
     * connected even when the device is reachable.
     */
    private void getMuteInternal(MuteListener listener) {
        final MediaStatus mediaStatus = this.currentMediaStatus();
        if (mediaStatus != null) {
            Util.postSuccess(listener, mediaStatus.isMute());
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * Reads the cached player state from the remote client and converts it with toPlayStateStatus
     * before posting it.
     */
    private void getPlayStateInternal(final PlayStateListener listener) {
        if (this.hasActiveMedia()) {
            final RemoteMediaClient connectedClient = this.currentRemoteClient();
            final int playerState = connectedClient.getPlayerState();
            final PlayStateStatus status = this.toPlayStateStatus(playerState);
            Log.i(logTag, "Got playstate " + playerState + " which is " + status);
            Util.postSuccess(listener, status);
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * The position is estimated by the remote client from the last status update plus elapsed
     * time, so it moves between updates without a network call.
     */
    private void getPositionInternal(final PositionListener listener) {
        if (this.hasActiveMedia()) {
            final RemoteMediaClient connectedClient = this.currentRemoteClient();
            final long approximateStreamPosition = connectedClient.getApproximateStreamPosition();
            Util.postSuccess(listener, approximateStreamPosition);
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * Active media is required, but the value posted is the session's device volume in the 0.0 to
     * 1.0 range rather than the stream volume.
     */
    private void getVolumeInternal(VolumeListener listener) {
        MediaStatus mediaStatus = currentMediaStatus();
        if (mediaStatus != null) {
            Util.postSuccess(listener, (float) currentCastSession().getVolume());
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * The result is delivered asynchronously once the receiver answers, and handleMediaResult
     * converts the status into success or error.
     */
    private void pauseInternal(final ResponseListener<Object> listener) {
        if (this.hasActiveMedia()) {
            this.currentRemoteClient().pause().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                @Override
                public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                    handleMediaResult(mediaChannelResult, listener);
                }
            });
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * Same pattern as pauseInternal: the receiver's answer to play decides success or error.
     */
    private void playInternal(final ResponseListener<Object> listener) {
        if (this.hasActiveMedia()) {
            this.currentRemoteClient().play().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                @Override
                public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                    handleMediaResult(mediaChannelResult, listener);
                }
            });
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * Builds Cast metadata and custom data from the request and loads it on the current remote
     * client. The session must be connected first; otherwise an error is posted and the service
     * disconnects without forcing the route off.
     */
    private void playMediaInternal(final MediaType mediaType, final String title, final String description, final String iconUrl, final String corsHelper, final boolean corsHelperOn, final PlaylistInfo options, final boolean useHLSJSForChromecast, final String mimeType, final String mediaUrl, final long startTime, final LaunchListener listener) {
        if (this.isCastSessionConnected()) {
            // Audio maps to MEDIA_TYPE_MUSIC_TRACK, images to MEDIA_TYPE_PHOTO, and every other
            // type, including null, to MEDIA_TYPE_MOVIE.
            int castMediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
            if (mediaType == MediaType.AUDIO) {
                castMediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
            } else if (mediaType == MediaType.IMAGE) {
                castMediaType = MediaMetadata.MEDIA_TYPE_PHOTO;
            }
            final MediaMetadata mediaMetadata = new MediaMetadata(castMediaType);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, description);
            // Only one icon is attached, declared as 100 by 100; the size is metadata for the
            // receiver and does not resize the image.
            if (iconUrl != null) {
                final Uri parse = Uri.parse(iconUrl);
                mediaMetadata.addImage(new WebImage(parse, 100, 100));
            }
            // The track list passed to Cast is empty, so any tracks seen later are discovered by
            // the receiver or come from its custom messages.
            final List<MediaTrack> mediaTracks = new ArrayList<>();
            // Custom data carries the CORS helper address and switch, the live-stream flags from
            // the playlist options and the HLS.js choice; a JSONException is logged and the load
            // still goes ahead with whatever keys were set.
            final JSONObject customData = new JSONObject();
            try {
                customData.put("corsServer", corsHelper);
                customData.put("cors", corsHelperOn);
                if (options != null) {
                    customData.put("liveStreamInfinityStart", options.live);
                    customData.put("enableTSAudio", options.audioLive);
                }
                // HLS.js is requested only when the caller asked for it and the MIME type is
                // recognised as HLS; any other MIME type sends false.
                customData.put("hlsjs", useHLSJSForChromecast && MediaTypeUtils.isHlsMime(mimeType));
            } catch (JSONException e) {
                Log.w(logTag, e);
                AppUtils.logException(e);
            }
            // The stream type is LIVE only when options exist and mark the playlist live;
            // everything else loads as buffered.
            com.google.android.gms.cast.MediaInfo mediaInfo = new com.google.android.gms.cast.MediaInfo.Builder(mediaUrl).setContentType(mimeType).setStreamType(options != null && options.live ? com.google.android.gms.cast.MediaInfo.STREAM_TYPE_LIVE : com.google.android.gms.cast.MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata).setCustomData(customData).setMediaTracks(mediaTracks).build();
            // Loads start playing at once at normal speed from startTime, which the Cast API takes
            // in milliseconds.
            final MediaLoadOptions.Builder mediaLoadOptionsBuilder = new MediaLoadOptions.Builder().setAutoplay(true).setPlaybackRate(1.0).setPlayPosition(startTime);
            final RemoteMediaClient client = this.currentRemoteClient();
            // Track lists from the previous media are cleared before loading so stale receiver
            // tracks are not merged into the new media's info.
            audioTracks = null;
            textTracks = null;
            try {
                PendingResult<RemoteMediaClient.MediaChannelResult> result = client.load(mediaInfo, mediaLoadOptionsBuilder.build());
                // Stored only after load returns without throwing, so a rejected load leaves the
                // earlier listener in the field.
                launchListener = listener;
                result.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                    @Override
                    public void onResult(@NonNull RemoteMediaClient.MediaChannelResult result) {
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            // A successful load yields a media launch session tied to the receiver
                            // application id and to this service, which the listener can use for
                            // later control calls.
                            LaunchSession launchSession = LaunchSession.launchSessionForAppId(CastOptionsProvider.receiverApplicationId);
                            launchSession.setSessionType(LaunchSession.LaunchSessionType.Media);
                            launchSession.setService(GoogleCastService.this);
                            launchListener.onSuccess(new MediaLaunchObject(launchSession, GoogleCastService.this));
                        } else {
                            JSONObject jsonObject = result.getCustomData();
                            // The receiver flags a codec failure through a codecError value of 1
                            // in its custom data; the MIN_VALUE default keeps a missing key from
                            // matching, and a matching result is reported with a fixed code
                            // instead of the status code.
                            if (jsonObject != null && jsonObject.optInt("codecError", Integer.MIN_VALUE) == 1) {
                                Log.w(logTag, "HLS Codec error casting media " + status);
                                Util.postError(launchListener, new ServiceCommandError(871265, status.getStatusMessage()));
                            } else {
                                Log.w(logTag, "Error casting media " + status);
                                Util.postError(launchListener, new ServiceCommandError(status.getStatusCode(), status.getStatusMessage()));
                            }
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                Log.w(logTag, e);
                AppUtils.logMessage("Len: " + mediaUrl.length());
                AppUtils.logMessage(mediaUrl);
                AppUtils.logException(e);
                Toast.makeText(AppUtils.getAppUtilsApplication().getApplication(), "We need help tracking down this issue, please contact support@example.com", Toast.LENGTH_LONG).show();
                Util.postError(listener, new ServiceCommandError(-4219, "Please contact support@example.com"));
            }
        } else {
            // The error is posted before disconnecting so the caller hears about the failure
            // before any disconnect notification.
            ServiceCommandError error = new ServiceCommandError(1356, "Not connected", null);
            Util.postError(listener, error);
            // Not connected
            disconnect(false);
        }
    }

    /**
     * The position is passed straight to the remote client, in milliseconds; the receiver's answer
     * decides success or error.
     */
    private void seekInternal(final long position, final ResponseListener<Object> listener) {
        if (this.hasActiveMedia()) {
            this.currentRemoteClient().seek(position).setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                @Override
                public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                    handleMediaResult(mediaChannelResult, listener);
                }
            });
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * Sends on the same custom namespace the message callback listens on. Success is posted as
     * soon as the session accepts the text; the receiver's reply is not awaited.
     */
    private void sendMessageInternal(final String message, final ResponseListener<Object> listener) {
        if (isCastSessionConnected()) {
            CastSession castSession = currentCastSession();
            if (castSession != null) {
                castSession.sendMessage("urn:x-cast:com.connectsdk", message);
                Util.postSuccess(listener, null);
            } else {
                ServiceCommandError error = new ServiceCommandError("Not cast session");
                Util.postError(listener, error);
            }
        } else {
            ServiceCommandError error = new ServiceCommandError("Not connected");
            Util.postError(listener, error);
        }
    }

    /**
     * Mute is set on the whole session device, not on the stream; only an IOException produces a
     * callback here.
     */
    private void setMuteInternal(final boolean mute, final ResponseListener<Object> listener) {
        if (this.hasActiveMedia()) {
            try {
                this.currentCastSession().setMute(mute);
            } catch (IOException e) {
                Log.w(logTag, "Error setting mute to " + mute, e);
                Util.postError(listener, new ServiceCommandError(-1, e.getMessage()));
            }
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * Active media status is required; success is posted immediately after the request is issued,
     * without waiting for the receiver's answer.
     */
    private void setPlaybackRateInternal(final double rate, final ResponseListener<Object> listener) {
        MediaStatus status = currentMediaStatus();
        if (status != null) {
            AppUtils.logMessage("Setting playback rate to " + rate);
            this.currentRemoteClient().setPlaybackRate(rate);
            Util.postSuccess(listener, null);
        } else {
            ServiceCommandError error = new ServiceCommandError(1063, "There is no media currently available", null);
            Util.postError(listener, error);
        }
    }

    /**
     * Applies caption styling only when media is active and does nothing otherwise. A value of -1
     * for fontFamily or edgeType leaves that style setting at its default, and boldCaption selects
     * font style 1 rather than 0.
     */
    private void applyTextTrackStyle(float fontscale, int bacgroundColor, int foregroundColor, boolean boldCaption, int fontFamily, int edgeType, int edgeColor) {
        if (this.hasActiveMedia()) {
            TextTrackStyle textTrackStyle = new TextTrackStyle();
            textTrackStyle.setFontScale(fontscale);
            textTrackStyle.setBackgroundColor(bacgroundColor);
            textTrackStyle.setForegroundColor(foregroundColor);
            textTrackStyle.setFontStyle(boldCaption ? 1 : 0);
            if (fontFamily != -1) {
                textTrackStyle.setFontGenericFamily(fontFamily);
            }
            if (edgeType != -1) {
                textTrackStyle.setEdgeType(edgeType);
            }
            textTrackStyle.setEdgeColor(edgeColor);
            currentRemoteClient().setTextTrackStyle(textTrackStyle);
        }
    }

    /**
     * Volume is set on the session device with the 0.0 to 1.0 scale; only an IOException produces
     * a callback here.
     */
    private void setVolumeInternal(final float volume, final ResponseListener<Object> listener) {
        if (this.hasActiveMedia()) {
            try {
                this.currentCastSession().setVolume(volume);
            } catch (IOException e) {
                Log.w(logTag, "Error setting volume to " + volume + " : ", e);
                Util.postError(listener, new ServiceCommandError(-1, e.getMessage()));
            }
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * The exception is created only to log the call stack. On the UI, every other connected
     * service on the same ConnectableDevice is disconnected first, then the device listener
     * receives onDisconnect for this service.
     */
    private void postDisconnectMessage() {
        Log.i(logTag, "postDisconnectMessage " + getServiceDescription().getFriendlyName(), new Exception("Just for trace"));
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                DeviceServiceListener listener1 = getListener();
                if (listener1 != null) {
                    if (listener1 instanceof ConnectableDevice) {
                        ConnectableDevice cd = (ConnectableDevice) listener1;
                        for (DeviceService ds : cd.getServices()) {
                            // Other GoogleCastService instances are skipped so disconnecting
                            // siblings cannot trigger a chain of Cast disconnects.
                            if (!(ds instanceof GoogleCastService)) {
                                if (ds.isConnected()) {
                                    ds.disconnect(false);
                                }
                            }
                        }
                    }
                }
                if (listener1 != null) {
                    listener1.onDisconnect(GoogleCastService.this, null);
                }
            }
        });
    }

    /**
     * With active media the stop request's result is reported; without it the listener gets an
     * error and the service still disconnects with true, unselecting the route.
     */
    private void stopInternal(final ResponseListener<Object> listener) {
        if (this.hasActiveMedia()) {
            this.currentRemoteClient().stop().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
                @Override
                public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                    handleMediaResult(mediaChannelResult, listener);
                }
            });
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));

            // Need to disconnect here because user wants to stop.
            Log.w(logTag, "Going to disconnect because user wants to stop anyway");
            disconnect(true);
        }
    }

    /**
     * Lowers device volume by 0.01 per call, clamped at 0. For example, 0.005 becomes -0.005 and
     * is clamped to 0; at exactly 0 success is posted without any change.
     */
    private void volumeDownInternal(final ResponseListener<Object> listener) {
        MediaStatus status = currentMediaStatus();
        if (status != null) {
            CastSession session = currentCastSession();
            double currentVolume = session.getVolume();
            if (currentVolume <= 0.0d) {
                Util.postSuccess(listener, null);
            } else {
                float resultVol = (float) (currentVolume - .01d);
                if (resultVol < 0) {
                    resultVol = 0;
                }
                this.setVolume(resultVol, listener);
                Util.postSuccess(listener, null);
            }
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * The flag is set before the base class reports the connection so isConnected already returns
     * true inside any listener that reacts to it.
     */
    private void reportConnected() {
        connected = true;
        reportConnected(true);
    }

    /**
     * Raises device volume by 0.01 per call, clamped at 1. For example, 0.995 becomes 1.005 and is
     * clamped to 1.0; at 1.0 or above success is posted without any change.
     */
    private void volumeUpInternal(final ResponseListener<Object> listener) {
        MediaStatus status = currentMediaStatus();
        if (status != null) {
            CastSession session = currentCastSession();
            double currentVolume = session.getVolume();
            if (currentVolume >= 1.0d) {
                Util.postSuccess(listener, null);
            } else {
                float resultVol = (float) (currentVolume + .01d);
                if (resultVol > 1) {
                    resultVol = 1;
                }
                this.setVolume(resultVol, listener);
                Util.postSuccess(listener, null);
            }
        } else {
            Log.w(logTag, "Not connected ");
            Util.postError(listener, new ServiceCommandError(-1, "Not connected"));
        }
    }

    /**
     * Copies the Cast status code and message into the Connect SDK error so callers can tell
     * receiver failures apart.
     */
    private void postStatusError(ResponseListener<Object> listener, Status status) {
        Log.w(logTag, "Error " + status);
        Util.postError(listener, new ServiceCommandError(status.getStatusCode(), status.getStatusMessage()));
    }

    private void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    /**
     * Undoes what handleSessionConnect installed: the remote media callback when a client is still
     * reachable and the Cast listener when a session still exists. The connected flag is cleared
     * before the disconnect message is posted.
     */
    protected void disconnectCleanup() {
        Log.w(logTag, "Disconnect cleanup for " + getServiceDescription().getFriendlyName(), new Exception("Stack trace"));

        RemoteMediaClient client = currentRemoteClient();
        if (client != null) {
            client.unregisterCallback(remoteCallback);
            remoteCallback = null;
        }
        CastSession castSession = currentCastSession();
        if (castSession != null) {
            castSession.removeCastListener(castListener);
        }
        connected = false;
        postDisconnectMessage();
    }

    /**
     * Null unless hasActiveMedia holds, so callers can use a non-null result as proof that a
     * connected session with a known player state exists.
     */
    @UiThread
    protected MediaStatus currentMediaStatus() {
        MediaStatus retval = null;
        if (hasActiveMedia()) {
            RemoteMediaClient client = currentRemoteClient();
            if (client != null) {
                retval = client.getMediaStatus();
            }
        }
        return retval;
    }

    /**
     * Route lookup goes through findRoute each time rather than being cached, since routes appear
     * and disappear as discovery runs.
     */
    protected MediaRouter.RouteInfo currentRoute() {
        return findRoute();
    }

    /**
     * Binds the given session only if it is a CastSession for the same device as this service's
     * route. Returns true only when the remote client was attached at once; a delayed retry can
     * still connect afterwards even though false was returned.
     */
    protected boolean handleSessionConnect(final Session session, final boolean failOnNullRemoteClient) {
        Log.i(logTag, "Handle session connect", new Exception("Stack trace"));
        AppUtils.logMessage("Handle session connect");
        boolean handledIt = false;
        if (session != null && session instanceof CastSession) {
            Log.i(logTag, "not null and correct instance");
            AppUtils.logMessage("not null and correct instance");
            final CastSession castSession = (CastSession) session;
            CastDevice castDevice = castSession.getCastDevice();
            CastDevice castDevice2 = currentCastDevice();
            // The device comparison keeps a session opened for some other Cast device from being
            // bound to this service.
            if (castDevice != null && castDevice2 != null && castDevice2.isSameDevice(castDevice)) {
                // The Cast listener is added before remoteCallback is created and attached,
                // because attachRemoteClient registers whatever the field holds at that moment.
                castSession.addCastListener(castListener);
                // Register callback for remote media.
                remoteCallback = new RemoteMediaClient.Callback() {
                    @Override
                    public void onAdBreakStatusUpdated() {
                        super.onAdBreakStatusUpdated();
                        // nothing to do
                    }

                    @Override
                    public void onMetadataUpdated() {
                        super.onMetadataUpdated();
                        notifyInfoAndPlayState();
                    }

                    @Override
                    public void onPreloadStatusUpdated() {
                        super.onPreloadStatusUpdated();
                        // nothing to do
                    }

                    @Override
                    public void onQueueStatusUpdated() {
                        super.onQueueStatusUpdated();
                        // nothing to do
                    }

                    @Override
                    public void onSendingRemoteMediaRequest() {
                        super.onSendingRemoteMediaRequest();
                        // nothing to do
                    }

                    // Status updates carry player state changes, so subscribers get fresh info and
                    // play state each time.
                    @Override
                    public void onStatusUpdated() {
                        super.onStatusUpdated();
                        notifyInfoAndPlayState();
                    }
                };

                // The remote client and the session's connected state must both be ready;
                // otherwise one retry is scheduled.
                RemoteMediaClient client = currentRemoteClient();
                if (client != null && castSession.isConnected()) {
                    attachRemoteClient(client, castSession);
                    handledIt = true;
                } else {
                    // try again in 1 second.
                    UiUtils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GoogleCastService.this.currentRemoteClient();
                            // The retry reads the client from the captured session rather than the
                            // current one. It runs once after 1000 ms, and failure is reported
                            // through reportFailedToConnect only when failOnNullRemoteClient is
                            // true.
                            RemoteMediaClient client = castSession.getRemoteMediaClient();
                            if (client != null && castSession.isConnected()) {
                                attachRemoteClient(client, castSession);
                            } else {
                                Log.w(logTag, "Remote client is null, failed on retry " + failOnNullRemoteClient);
                                if (failOnNullRemoteClient) {
                                    reportFailedToConnect(new ServiceCommandError(-1, "Unable to get remote client."));
                                }
                            }
                        }
                    }, 1000);
                    Log.w(logTag, "Remote client is null, trying again");
                }
            } else {
                // No callbacks are installed in this branch, so the service stays unconnected and
                // false is returned.
                if (failOnNullRemoteClient) {
                    Log.w(logTag, "Cast device is null");
                }
                if (castDevice == null) {
                    Log.w(logTag, "Cast device is null");
                    AppUtils.logException(new Exception("Cast device is null"));
                } else {
                    Log.w(logTag, "Cast device from bundle null?" + castDevice2 + " or not same device");
                }
            }
        } else {
            // Non-Cast sessions and null sessions are logged and reported as exceptions but do not
            // fail the connect.
            Log.w(logTag, "Session was null?" + session + " or not correct instance");
            AppUtils.logException(new Exception("Session was null?" + (session == null) + " or not correct instance"));
        }
        return handledIt;
    }


    /**
     * True only when the session is connected, a remote client exists and its player state is
     * anything other than UNKNOWN; most control calls depend on this check.
     */
    @UiThread
    protected boolean hasActiveMedia() {
        boolean isConnected = isCastSessionConnected();
        boolean retval = false;
        if (isConnected) {
            RemoteMediaClient client = currentRemoteClient();
            retval = client != null;
            if (client != null) {
                // UNKNOWN is what the client reports before any media status arrives, so a freshly
                // joined session without media counts as inactive.
                switch (client.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_UNKNOWN:
                        retval = false;
                        break;
                    default:
                        break;
                }
            }
        }
        return retval;
    }

    @Override
    public void closeMedia(final LaunchSession launchSession, final ResponseListener<Object> listener) {
        // The launch session is ignored; closing always works on whatever media the current
        // session holds.
        UiUtils.runOnUiThread(() -> closeMediaInternal(listener));
    }

    /**
     * Starts or resumes the connection for this service's route; the connected state is reported
     * later through handleSessionConnect or the route selection that follows.
     */
    @Override
    public void connect() {
        MediaRouter.RouteInfo currentRouteInfo = currentRoute();
        Log.i(logTag, "Connect call for " + currentRouteInfo);
        // With no route, the first Google Cast discovery provider found is told to force a rescan
        // and the method returns, leaving the connection to a later attempt.
        if (currentRouteInfo == null) {
            Log.w(logTag, "Route was null");
            AppUtils.logException(new Exception("Null route"));
            List<DiscoveryProvider> discoveryProviders = DiscoveryManager.getInstance().getDiscoveryProviders();
            for (DiscoveryProvider discoveryProvider : discoveryProviders) {
                if (discoveryProvider instanceof GoogleCastDiscoveryProvider) {
                    GoogleCastDiscoveryProvider discoveryProvider2 = (GoogleCastDiscoveryProvider) discoveryProvider;
                    discoveryProvider2.setForceRescan(true);
                    discoveryProvider.rescan();
                    return;
                }

            }
        } else {
            MediaRouter.RouteInfo selectedRoute = mediaRouter.getSelectedRoute();
            Log.i(logTag, "Found selected route? " + selectedRoute);
            // Reference equality is used, so the router must hand back the same RouteInfo object
            // it listed for this route to count as already selected.
            if (selectedRoute != null && selectedRoute == currentRouteInfo) {
                Log.i(logTag, "Selected route is the same");
                Session session = sessionManager.getCurrentSession();
                Log.i(logTag, "Found session " + session);
                if (session instanceof CastSession) {
                    Log.i(logTag, "Found cast session " + session);
                    // The existing session is bound with failure reporting off; if it cannot be
                    // bound now, the route is reselected to get a fresh session.
                    boolean connected = handleSessionConnect(session, false);
                    if (!connected) {
                        Log.i(logTag, "Found cast session but not remote client " + session);
                        fallbackSelectRoute(currentRouteInfo, session);
                    }
                } else {
                    fallbackSelectRoute(currentRouteInfo, session);
                }
            } else {
                // Try to select the route
                Log.i(logTag, "Selecting route " + currentRouteInfo);
                // Selecting a new route makes the Cast framework start a session, which is
                // expected to reach handleSessionConnect from outside this class.
                mediaRouter.selectRoute(currentRouteInfo);
            }
        }
    }

    /**
     * The flag is passed to disconnectInternal as its force argument, so true unselects the route.
     */
    @Override
    public void disconnect(boolean gracefulDisconnect) {
        UiUtils.runOnUiThreadOrNow(() -> disconnectInternal(gracefulDisconnect));
    }

    /**
     * A forced removal disconnects at once; otherwise checkAndDisconnect confirms the device is
     * really gone before acting, starting at attempt 0.
     */
    @Override
    public void disconnectBecauseServiceWasRemovedWithAvailableCheck(ServiceDescription serviceDescription, ConnectableDevice connectableDevice, boolean force) {
        if (force) {
            Log.w(logTag, "Force remove " + serviceDescription);
            disconnectBecauseServiceWasRemovedWithoutCheck(serviceDescription, connectableDevice, false);
        } else {
            // The checkAndDisconnect will do the check and only disconnect if not available
            scheduleDisconnectCheck(serviceDescription, connectableDevice, 0);
        }
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        // Image display through this method is not supported and throws rather than posting an
        // error.
        throw new UnsupportedOperationException();
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        // Cast has no skip-ahead command here, so the listener gets the standard not-supported
        // error.
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Returns the cached rate, which changes only when getMediaInfoInternal reads media status.
     */
    @Override
    public float getCurrentPlaybackRate() {
        return playbackRate;
    }

    @Override
    public void getDuration(DurationListener listener) {
        UiUtils.runOnUiThread(() -> getDurationInternal(listener));
    }

    @Override
    public int getIconResource() {
        return iconResource;
    }

    /**
     * HIGH priority makes this service preferred over others offering the same capability on the
     * device.
     */
    @Override
    public CapabilityMethods.CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    /**
     * The mediaInfo argument only filters text tracks; the result reflects what the receiver has
     * loaded.
     */
    @Override
    public void getMediaInfo(final MediaInfo mediaInfo, final MediaInfoListener listener) {
        UiUtils.runOnUiThread(() -> getMediaInfoInternal(mediaInfo, listener));
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void getMute(final MuteListener listener) {
        UiUtils.runOnUiThread(() -> getMuteInternal(listener));
    }

    @Override
    public void getPlayState(final PlayStateListener listener) {
        UiUtils.runOnUiThread(() -> getPlayStateInternal(listener));
    }

    @Override
    public void getPosition(final PositionListener listener) {
        UiUtils.runOnUiThread(() -> getPositionInternal(listener));
    }

    /**
     * MediaPlayer, MediaControl and VolumeControl map to their priority getters; WebAppLauncher
     * and every other capability report NOT_SUPPORTED.
     */
    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(MediaPlayer.class)) {
            return getMediaPlayerCapabilityLevel();
        } else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        } else if (clazz.equals(VolumeControl.class)) {
            return getVolumeControlCapabilityLevel();
        } else if (clazz.equals(WebAppLauncher.class)) {
            return CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
        }
        return CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    @Override
    public void getVolume(final VolumeListener listener) {
        UiUtils.runOnUiThread(() -> getVolumeInternal(listener));
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getVolumeControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    /**
     * Returns the stored flag rather than querying the session, so it can lag behind the real
     * session state; isCastSessionConnected gives the live answer.
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void pause(final ResponseListener<Object> listener) {
        UiUtils.runOnUiThread(() -> pauseInternal(listener));
    }

    @Override
    public void play(final ResponseListener<Object> listener) {
        UiUtils.runOnUiThread(() -> playInternal(listener));
    }

    /**
     * Plays from position 0 with an end time of -1.
     */
    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        playMedia(mediaInfo, 0, -1, shouldLoop, listener);
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Asks the receiver through a custom message to drop subtitles; failures are only logged and
     * reported.
     */
    @Override
    public void removeSubtitlesOnTheFly() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("removeSubtitles", true);
            sendMessage(jsonObject.toString(), new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    // all is fine
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(logTag, "Error removing subtitle ", error);
                    AppUtils.logException(new Exception("Error removing subtitle ", error));
                }
            });
        } catch (JSONException e) {
            Log.w(logTag, "unexpected error removing subtitle", e);
            AppUtils.logException(e);
        }
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * The angle is sent as-is in a custom message for the receiver to apply; errors are only
     * logged.
     */
    @Override
    public void rotateImage(int angle) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rotate", angle);
            sendMessage(jsonObject.toString(), new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    // all is fine
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(logTag, "Error setting rotate ", error);
                }
            });
        } catch (JSONException e) {
            Log.w(logTag, "unexpected error sending rotate", e);
            AppUtils.logException(e);
        }
    }

    @Override
    public void seek(final long position, final ResponseListener<Object> listener) {
        UiUtils.runOnUiThread(() -> seekInternal(position, listener));
    }

    /**
     * Goes through UiUtils.runOnUiThreadOrNow, the same helper used for disconnect and loading.
     */
    @Override
    public void sendMessage(final String message, final ResponseListener<Object> listener) {
        UiUtils.runOnUiThreadOrNow(() -> sendMessageInternal(message, listener));
    }

    /**
     * mediaInfo must be non-null. HLS.js media that is not DASH switches tracks by a custom
     * message; everything else changes the Cast active track ids directly.
     */
    @Override
    public void setCurrentAudioTrack(TrackInfo trackInfo, MediaInfo mediaInfo) {
        String mime = mediaInfo.getMimeType();
        boolean isDash = mime == null ? false : MediaTypeUtils.isDashMime(mime);
        if (mediaInfo.isUseHLSJSForChromecast() && !isDash) {
            // JAVASCRIPT CAST
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("audioTrack", trackInfo.getTrack());
            } catch (JSONException e) {
                Log.w(logTag, e);
                AppUtils.logException(e);
            }
            sendMessage(jsonObject.toString(), new ResponseListener() {
                @Override
                public void onSuccess(Object object) {
                    Log.w(logTag, "Sennt track");
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(logTag, "Unable to send track");
                }
            });
        } else {
            final List<Long> activeIds = new ArrayList<>();
            // The native path requires a numeric track id; a non-numeric one throws
            // NumberFormatException from Long.parseLong.
            activeIds.add(Long.parseLong(trackInfo.getTrack()));
            // Without a remote client nothing is sent and no error is raised.
            RemoteMediaClient client = currentRemoteClient();
            final List<Long> activeIdsInitial = new ArrayList<>();
            if (client != null) {
                com.google.android.gms.cast.MediaInfo connectedMediaInfo = client.getMediaInfo();
                if (connectedMediaInfo != null) {
                    List<MediaTrack> mediaTracks = connectedMediaInfo.getMediaTracks();
                    if (mediaTracks != null) {
                        for (MediaTrack mediaTrack : mediaTracks) {
                            if (mediaTrack.getType() == MediaTrack.TYPE_AUDIO) {
                                activeIdsInitial.add(mediaTrack.getId());
                            }
                        }
                    }
                }
                MediaStatus mediaStatus = client.getMediaStatus();
                if (mediaStatus != null) {
                    long[] activeTrackIds = mediaStatus.getActiveTrackIds();
                    if (activeTrackIds != null) {
                        for (long id : activeTrackIds) {
                            // Active ids that are not audio tracks are kept, so only the audio
                            // choice changes. For example, with audio ids 1 and 2, text id 3 and
                            // active [1, 3], choosing 2 sends [2, 3].
                            if (!activeIdsInitial.contains(id)) {
                                activeIds.add(id);
                            }
                        }
                    }
                }
                long[] array = new long[activeIds.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = activeIds.get(i);
                }
                client.setActiveMediaTracks(array);
            }
        }
    }

    /**
     * Mirrors setCurrentAudioTrack for text tracks: the custom message uses the textTrack key and
     * the native path keeps every active id that is not a text track.
     */
    @Override
    public void setCurrentTextTrack(TrackInfo trackInfo, MediaInfo mediaInfo) {
        String mime = mediaInfo.getMimeType();
        boolean isDash = mime == null ? false : MediaTypeUtils.isDashMime(mime);
        if (mediaInfo.isUseHLSJSForChromecast() && !isDash) {
            // JAVASCRIPT CAST
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("textTrack", trackInfo.getTrack());
            } catch (JSONException e) {
                Log.w(logTag, e);
                AppUtils.logException(e);
            }
            sendMessage(jsonObject.toString(), new ResponseListener() {
                @Override
                public void onSuccess(Object object) {
                    Log.w(logTag, "Sennt track");
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(logTag, "Unable to send track");
                }
            });
        } else {
            final List<Long> activeIds = new ArrayList<>();
            activeIds.add(Long.parseLong(trackInfo.getTrack()));
            RemoteMediaClient client = currentRemoteClient();
            final List<Long> activeIdsInitial = new ArrayList<>();
            if (client != null) {
                com.google.android.gms.cast.MediaInfo connectedMediaInfo = client.getMediaInfo();
                if (connectedMediaInfo != null) {
                    List<MediaTrack> mediaTracks = connectedMediaInfo.getMediaTracks();
                    if (mediaTracks != null) {
                        for (MediaTrack mediaTrack : mediaTracks) {
                            if (mediaTrack.getType() == MediaTrack.TYPE_TEXT) {
                                activeIdsInitial.add(mediaTrack.getId());
                            }
                        }
                    }
                }
                MediaStatus mediaStatus = client.getMediaStatus();
                if (mediaStatus != null) {
                    long[] activeTrackIds = mediaStatus.getActiveTrackIds();
                    if (activeTrackIds != null) {
                        for (long id : activeTrackIds) {
                            // For example, with text ids 3 and 4, audio id 1 and active [1, 3],
                            // choosing 4 sends [4, 1].
                            if (!activeIdsInitial.contains(id)) {
                                activeIds.add(id);
                            }
                        }
                    }
                }
                long[] array = new long[activeIds.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = activeIds.get(i);
                }
                client.setActiveMediaTracks(array);
            }
        }
    }

    @Override
    public void setMute(final boolean mute, final ResponseListener<Object> listener) {
        UiUtils.runOnUiThread(() -> setMuteInternal(mute, listener));
    }

    /**
     * The actual change happens in setPlaybackRateInternal, which requires active media status.
     */
    @Override
    public void setPlaybackRate(double rate, ResponseListener<Object> listener) {
        UiUtils.runOnUiThread(() -> setPlaybackRateInternal(rate, listener));
    }

    /**
     * The arguments are reordered by position into applyTextTrackStyle's parameter list, starting
     * with fontSize, so check both signatures before changing either.
     */
    @Override
    public void setStyleOnSubtitles(int backgroundColor, int windowColor, float fontSize, boolean boldCaption, int textColor, int fontFamily, int edgeStyle, int textBackgroundColor) {
        UiUtils.runOnUiThread(() -> applyTextTrackStyle(fontSize, backgroundColor, windowColor, boldCaption, fontFamily, edgeStyle, textBackgroundColor));
    }

    /**
     * Sends the subtitle URL in a custom message for the receiver to load; errors are only logged.
     */
    @Override
    public void setSubtitleOnTheFly(String url) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("subtitleURL", url);
            sendMessage(jsonObject.toString(), new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    // all is fine
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(logTag, "Error setting subtitle ", error);
                }
            });
        } catch (JSONException e) {
            Log.w(logTag, "unexpected error adding subtitle", e);
            AppUtils.logException(e);
        }
    }

    @Override
    public void setVolume(final float volume, final ResponseListener<Object> listener) {
        UiUtils.runOnUiThread(() -> setVolumeInternal(volume, listener));
    }

    @Override
    public void stop(final ResponseListener<Object> listener) {
        UiUtils.runOnUiThread(() -> stopInternal(listener));
    }

    /**
     * Duration has no push updates here and subscribing throws.
     */
    @Override
    public ServiceSubscription<DurationListener> subscribeDuration(DurationListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Listeners registered here are fed by notifyInfoAndPlayState, which re-queries media info for
     * each one on every metadata, status and app change.
     */
    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        URLServiceSubscription<MediaInfoListener> subscription = new URLServiceSubscription<>(this, "info", null, null);
        subscription.addListener(listener);
        addSubscription(subscription);
        return subscription;
    }

    /**
     * Listeners registered here receive every raw text message from the custom namespace.
     */
    @Override
    public ServiceSubscription<MessageReceivedListener> subscribeMessageReceived(MessageReceivedListener listener) {
        URLServiceSubscription<MessageReceivedListener> subscription = new URLServiceSubscription<>(this, "message", null, null);
        subscription.addListener(listener);
        addSubscription(subscription);
        return subscription;
    }

    /**
     * Mute listeners are notified by notifyMuteAndVolume only when the session's mute state
     * differs from the last one seen.
     */
    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        URLServiceSubscription<MuteListener> subscription = new URLServiceSubscription<>(this, "mute", null, null);
        subscription.addListener(listener);
        addSubscription(subscription);
        return subscription;
    }

    /**
     * The target string must stay PlayState to match the case-insensitive lookup in
     * notifyInfoAndPlayState.
     */
    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        URLServiceSubscription<PlayStateListener> subscription = new URLServiceSubscription<>(this, "PlayState", null, null);
        subscription.addListener(listener);
        addSubscription(subscription);
        return subscription;
    }

    /**
     * Position has no push updates here and subscribing throws; callers must poll getPosition.
     */
    @Override
    public ServiceSubscription<PositionListener> subscribePosition(PositionListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Volume listeners are notified by notifyMuteAndVolume only when the session volume differs
     * from the last one seen.
     */
    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        URLServiceSubscription<VolumeListener> subscription = new URLServiceSubscription<>(this, "volume", null, null);
        subscription.addListener(listener);
        addSubscription(subscription);
        return subscription;
    }

    /**
     * Both public playMedia overloads funnel into this, which passes the load parameters to
     * playMediaInternal through UiUtils.runOnUiThreadOrNow.
     */
    public void playMediaImpl(final String mediaUrl, final long startTime, final String mimeType, final MediaType mediaType, final String title, final String description, final String iconUrl, final boolean shouldLoop, final SubtitleInfo subtitleInfo, final LaunchListener listener, final PlaylistInfo options, final boolean corsHelperOn, final String corsHelper, final boolean useHLSJSForChromecast) {
        UiUtils.runOnUiThreadOrNow(() -> playMediaInternal(mediaType, title, description, iconUrl, corsHelper, corsHelperOn, options, useHLSJSForChromecast, mimeType, mediaUrl, startTime, listener));
    }

    /**
     * Removal relies on List.remove, which drops the first entry equal to the given subscription.
     */
    @Override
    public void unsubscribe(URLServiceSubscription<?> subscription) {
        subscriptions.remove(subscription);
    }

    /**
     * Starts from the full media, volume and web app capability sets, then trims them by route
     * type. Every non-TV route loses image display and gets a speaker or generic cast icon;
     * without a route the full set and the default icon stay.
     */
    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<>();
        Collections.addAll(capabilities, MediaPlayer.Capabilities);
        capabilities.add(MediaPlayer.Subtitle_WebVTT);
        Collections.addAll(capabilities, VolumeControl.Capabilities);
        capabilities.add("MediaPlayer.Play.VideoAtPosition");
        capabilities.add(MediaControl.Play);
        capabilities.add(MediaControl.Pause);
        capabilities.add(MediaControl.Stop);
        capabilities.add(MediaControl.Duration);
        capabilities.add(MediaControl.Seek);
        capabilities.add(MediaControl.Position);
        capabilities.add(MediaControl.PlayState);
        capabilities.add(MediaControl.PlayState_Subscribe);
        capabilities.add(WebAppLauncher.Launch);
        capabilities.add(WebAppLauncher.Message_Send);
        capabilities.add(WebAppLauncher.Message_Receive);
        capabilities.add(WebAppLauncher.Message_Send_JSON);
        capabilities.add(WebAppLauncher.Message_Receive_JSON);
        capabilities.add(WebAppLauncher.Connect);
        capabilities.add(WebAppLauncher.Disconnect);
        capabilities.add(WebAppLauncher.Join);
        capabilities.add(WebAppLauncher.Close);
        MediaRouter.RouteInfo route = findRoute();
        if (route != null) {
            int type = route.getDeviceType();
            String description = route.getDescription();
            // Only routes reporting DEVICE_TYPE_TV keep image display; speakers and unknown device
            // types are treated as audio only.
            if (type == MediaRouter.RouteInfo.DEVICE_TYPE_TV) {
                setIconResource(R.drawable.ic_tv);
            } else {
                if (type == MediaRouter.RouteInfo.DEVICE_TYPE_SPEAKER) {
                    setIconResource(R.drawable.ic_speaker);
                } else {
                    setIconResource(R.drawable.ic_cast_device);
                }
                Log.i(logTag, "Route info type " + type + " must be audio only: " + description);
                capabilities.remove(MediaPlayer.Display_Image);
            }
        }
        setCapabilities(capabilities);
    }

    /**
     * Success posts a null result; any non-success status goes through postStatusError.
     */
    protected void handleMediaResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult, final ResponseListener<Object> listener) {
        Status status = mediaChannelResult.getStatus();
        if (status.isSuccess()) {
            Util.postSuccess(listener, null);
        } else {
            postStatusError(listener, status);
        }
    }

    /**
     * Each call lowers volume by one hundredth, handled in volumeDownInternal.
     */
    @Override
    public void volumeDown(final ResponseListener<Object> listener) {
        UiUtils.runOnUiThread(() -> volumeDownInternal(listener));
    }

    @Override
    public void volumeUp(final ResponseListener<Object> listener) {
        UiUtils.runOnUiThread(() -> volumeUpInternal(listener));
    }

    /**
     * For each info listener media info is re-queried with a null mediaInfo, so all Cast text
     * tracks are included; then play state is re-queried for each PlayState listener. Every query
     * is asynchronous and answers on its own.
     */
    protected void notifyInfoAndPlayState() {
        // Also need to notify of play state
        UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run() {
                if (subscriptions.size() > 0) {
                    for (URLServiceSubscription<?> sub : subscriptions) {
                        if (sub.getTarget().equalsIgnoreCase("info")) {
                            for (int i = 0; i < sub.getListeners().size(); i++) {
                                MediaInfoListener listener = (MediaInfoListener) sub.getListeners().get(i);
                                getMediaInfo(null, listener);
                            }
                        }
                    }
                    for (URLServiceSubscription<?> sub : subscriptions) {
                        if (sub.getTarget().equalsIgnoreCase("PlayState")) {
                            for (int i = 0; i < sub.getListeners().size(); i++) {
                                PlayStateListener listener = (PlayStateListener) sub.getListeners().get(i);
                                getPlayState(listener);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Last mute and volume values pushed to subscribers. Volume starts at -1, outside the 0 to 1
     * range, so the first real reading always differs and is delivered; mute starts false, so a
     * first notification is sent only when the device is muted.
     */
    private boolean muted = false;
    private float volume = -1;

    /**
     * Compares the session's current mute flag and volume with the stored values and notifies only
     * on change. For example, stored volume 0.5 and a reading of 0.5 sends nothing, while 0.6
     * notifies volume listeners and stores 0.6.
     */
    protected void notifyMuteAndVolume() {
        UiUtils.runOnUiThreadOrNow(new Runnable() {

            @Override
            public void run() {
                if (isCastSessionConnected()) {
                    CastSession castSession = currentCastSession();
                    if (castSession != null) {
                        boolean mute = castSession.isMute();
                        // Only notify on changes.
                        if (muted != mute) {
                            if (subscriptions.size() > 0) {
                                for (URLServiceSubscription<?> sub : subscriptions) {
                                    if (sub.getTarget().equalsIgnoreCase("mute")) {
                                        for (int i = 0; i < sub.getListeners().size(); i++) {
                                            MuteListener listener = (MuteListener) sub.getListeners().get(i);
                                            Util.postSuccess(listener, mute);
                                        }
                                    }
                                }
                            }
                            // The stored value is updated even with no subscribers, so later
                            // subscribers hear only about changes made after they joined.
                            muted = mute;
                        }

                        float v = (float) castSession.getVolume();
                        if (volume != v) {
                            if (subscriptions.size() > 0) {
                                for (URLServiceSubscription<?> sub : subscriptions) {
                                    if (sub.getTarget().equalsIgnoreCase("volume")) {
                                        for (int i = 0; i < sub.getListeners().size(); i++) {
                                            VolumeListener listener = (VolumeListener) sub.getListeners().get(i);
                                            Util.postSuccess(listener, v);
                                        }
                                    }
                                }
                            }
                            volume = v;
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the scale change as a custom message for the receiver to apply; errors are only
     * logged.
     */
    @Override
    public void zoom(float factor) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("scaleChange", factor);
            sendMessage(jsonObject.toString(), new ResponseListener<Object>() {

                @Override
                public void onSuccess(Object object) {
                    // all is fine
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.w(logTag, "Error setting rotate ", error);
                }
            });
        } catch (JSONException e) {
            Log.w(logTag, "unexpected error sending rotate", e);
            AppUtils.logException(e);
        }
    }

    /**
     * This overload of image display is also unsupported and throws.
     */
    @Override
    public void displayImage(String s, String s1, String s2, String s3, String s4, LaunchListener launchListener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unpacks the Connect SDK MediaInfo into separate load parameters; the first image's URL
     * becomes the icon.
     */
    @Override
    public void playMedia(MediaInfo info, final long startTime, final long endTime, boolean shouldLoop, LaunchListener listener) {
        String url = null;
        String mimeType = null;
        String title = null;
        String description = null;
        SubtitleInfo subtitleInfo = null;
        String iconUrl = null;
        if (info != null) {
            url = info.getUrl();
            subtitleInfo = info.getSubtitleInfo();
            mimeType = info.getMimeType();
            title = info.getTitle();
            description = info.getDescription();
            // Only the first image is used, and an empty image list leaves the icon null.
            if (info.getImages() != null && info.getImages().size() > 0) {
                iconUrl = info.getImages().get(0).getUrl();
            }
        }
        // The HLS analysis, CORS settings and HLS.js choice come straight from the MediaInfo and
        // reach playMediaInternal as load options.
        playMediaImpl(url, startTime, mimeType, info.getType(), title, description, iconUrl, shouldLoop, subtitleInfo, listener, info.getHlsAnalysis(), info.isCorsOn(), info.getCorsIP(), info.isUseHLSJSForChromecast());
    }

    /**
     * The plain-URL overload starts at position 0 with no playlist options, CORS off and HLS.js
     * off, so its stream type is always buffered.
     */
    @Override
    public void playMedia(String url, String mimeType, MediaType mediaType, String title, String description, String iconUrl, boolean shouldLoop, LaunchListener listener) {
        playMediaImpl(url, 0, mimeType, mediaType, title, description, iconUrl, shouldLoop, null, listener, null, false, null, false);
    }

    /**
     * These capability answers are fixed; the receiver handles playback rate, rotation, zoom and
     * live subtitles through the custom messages above.
     */
    @Override
    public boolean canChangePlayRate() {
        return true;
    }

    @Override
    public boolean canRotateImage() {
        return true;
    }

    @Override
    public boolean canRotateVideo() {
        return true;
    }

    @Override
    public boolean canSetSubtitlesOnTheFly() {
        return true;
    }

    @Override
    public boolean canZoomImage() {
        return true;
    }

    @Override
    public boolean canZoomVideo() {
        return true;
    }

    /**
     * Matches the id in discoveryFilter so discovery and this service agree on the service name.
     */
    @Override
    public String getID() {
        return "Chromecast";
    }

    /**
     * The service is its own control object, so capability lookups return this instance and share
     * its state.
     */
    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return this;
    }

    @Override
    public VolumeControl getVolumeControl() {
        return this;
    }

    /**
     * These flags are constants that tell callers which Cast integration this service uses.
     */
    @Override
    public boolean isChromecastSDK2() {
        return false;
    }

    @Override
    public boolean isChromecastSDK3() {
        return true;
    }

    @Override
    public boolean isChromecastServiceSDK2orHigher() {
        return true;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public boolean isGoogleCast() {
        return true;
    }

    @Override
    public boolean isSubtitleStyleSupported() {
        return true;
    }

    @Override
    public boolean isSubtitleTextEdgeColorSupported() {
        return true;
    }

    /**
     * Added to the session in handleSessionConnect and removed in disconnectCleanup; app and
     * device changes become subscriber notifications here.
     */
    private Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onActiveInputStateChanged(int i) {
            super.onActiveInputStateChanged(i);
        }

        // After any app disconnect subscribers are refreshed first; cleanup runs only if the whole
        // session is no longer connected, so a receiver app restart within a live session keeps
        // the service bound.
        @Override
        public void onApplicationDisconnected(final int errorCode) {
            super.onApplicationDisconnected(errorCode);
            UiUtils.runOnUiThreadOrNow(new Runnable() {
                public void run() {
                    notifyInfoAndPlayState();
                    Log.i(logTag, "App disconnected " + errorCode);
                    if (!isCastSessionConnected()) {
                        disconnectCleanup();
                    }
                }
            });
        }

        // Application metadata changes usually mean a different receiver app or media, so info and
        // play state are refreshed.
        @Override
        public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
            super.onApplicationMetadataChanged(applicationMetadata);
            notifyInfoAndPlayState();
        }

        @Override
        public void onApplicationStatusChanged() {
            super.onApplicationStatusChanged();
            notifyInfoAndPlayState();
        }

        // Standby changes can pause or resume output, so play state subscribers are refreshed.
        @Override
        public void onStandbyStateChanged(int i) {
            super.onStandbyStateChanged(i);
            notifyInfoAndPlayState();
        }

        // Device volume and mute changes both arrive here, and notifyMuteAndVolume decides which
        // of them actually changed.
        @Override
        public void onVolumeChanged() {
            super.onVolumeChanged();
            notifyMuteAndVolume();
        }
    };
}
