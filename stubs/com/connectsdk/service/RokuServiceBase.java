// ConnectSDK replacement: stand-in for the Roku device protocol (Roku's External Control Protocol over HTTP):
// keypresses, app queries, launching and installing channels. Playback itself is the Roku Channel service's
// (RokuChannelService); here it answers "not supported".
package com.connectsdk.service;

import android.net.Uri;
import android.util.Log;

import com.connectsdk.R;
import com.connectsdk.core.AppInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TrackInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.etc.helper.DeviceServiceReachability;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ErrorListener;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends Roku control requests as HTTP calls to the device's own address, using port 8060 when the
 * description gives none, and runs them one at a time on a single background thread that every
 * instance shares. Key presses, app queries, launches and installs report back through their
 * listeners. The app list and running app are read from `<app>` elements by regular expression.
 * Seeking, position, duration, play state, media playback and messaging only post "not supported".
 * Subtitle, track, rotation and zoom calls only write a log line.
 */
public abstract class RokuServiceBase extends DeviceService implements Launcher, MediaPlayer, MediaControl {
    private static final String TAG = "RokuServiceBase";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Pattern APP = Pattern.compile("<app\\s+id=\"([^\"]+)\"[^>]*>([^<]*)</app>");
    /** Addresses the user typed in for Roku devices that discovery does not find. */
    private static final Set<String> addedIPs = new CopyOnWriteArraySet<>();

    protected DeviceServiceReachability mServiceReachability;

    public RokuServiceBase(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static void addIP(String ip) {
        addedIPs.add(ip);
    }

    public static Set<String> getAddedIPs() {
        return addedIPs;
    }

    /** Roku shows images of any size it is sent, so the address stays as it is. */
    public static String changeImageIfTooLarge(String url) {
        return url;
    }

    /** The key under which the app's remote-playback servlet routes this device's callbacks. */
    public String getUuidHashCode() {
        String uuid = getServiceDescription().getUUID();
        return String.valueOf(uuid == null ? 0 : uuid.hashCode());
    }

    /**
     * Where the Roku channel posts its events: the prefix of RokuChannelService.RemotePlaybackServlet on the
     * app's server plus this device's key; null while that servlet is not available.
     */
    public String getCallbackAddress() {
        try {
            Object prefix = Class.forName("com.connectsdk.service.RokuChannelService$RemotePlaybackServlet")
                    .getMethod("getServerPlusPrefix").invoke(null);
            return prefix == null ? null : prefix + getUuidHashCode();
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "No callback address", e);
            return null;
        }
    }

    /** Launch parameters handed to the channel: where to post its events; null without a callback address. */
    protected JSONObject getInstallAndLaunchParams() {
        String callback = getCallbackAddress();
        if (callback == null) {
            return null;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("callback", callback);
        } catch (org.json.JSONException e) {
            return null;
        }
        return params;
    }

    /** Shown on the TV when the phone connects: the app's name. */
    protected String getTVWelcomeMessage() {
        return DiscoveryManager.getInstance().getContext().getString(R.string.app_name);
    }

    private String baseUrl() {
        ServiceDescription description = getServiceDescription();
        int port = description.getPort() > 0 ? description.getPort() : 8060;
        return "http://" + description.getIpAddress() + ":" + port;
    }

    /** Runs an HTTP request to the device off the main thread; the listener gets the response body. */
    private void request(final String method, final String path, final ResponseListener<String> listener) {
        final String address = path.startsWith("http") ? path : baseUrl() + path;
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if ("POST".equals(method)) {
                    connection.setDoOutput(true);
                    connection.getOutputStream().close();
                }
                int code = connection.getResponseCode();
                if (code >= 400) {
                    Util.postError(listener, new ServiceCommandError(code, connection.getResponseMessage(), address));
                    return;
                }
                Util.postSuccess(listener, read(connection.getInputStream()));
            } catch (IOException e) {
                Util.postError(listener, new ServiceCommandError(0, e.getMessage(), e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Answers {@code listener} with {@code result} when the request succeeds. */
    private <T> ResponseListener<String> forward(final ResponseListener<T> listener, final T result) {
        return new ResponseListener<String>() {
            @Override
            public void onSuccess(String body) {
                Util.postSuccess(listener, result);
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        };
    }

    private static String query(Object params) {
        if (!(params instanceof JSONObject)) {
            return params == null ? "" : "?" + params;
        }
        JSONObject json = (JSONObject) params;
        Uri.Builder builder = new Uri.Builder();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            builder.appendQueryParameter(key, json.optString(key));
        }
        String query = builder.build().getEncodedQuery();
        return query == null ? "" : "?" + query;
    }

    /** Commands carry an absolute device address (or a path); they are POSTed. */
    @Override
    public void sendCommand(ServiceCommand<?> command) {
        final Object listener = command.getResponseListener();
        request("POST", command.getTarget(), new ResponseListener<String>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(String body) {
                if (listener instanceof ResponseListener) {
                    ((ResponseListener<Object>) listener).onSuccess(body);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (listener instanceof ErrorListener) {
                    ((ErrorListener) listener).onError(error);
                }
            }
        });
    }

    private void keypress(String key, ResponseListener<Object> listener) {
        request("POST", "/keypress/" + Uri.encode(key), forward(listener, null));
    }

    public void back(ResponseListener<Object> listener) {
        keypress("Back", listener);
    }

    public void home(ResponseListener<Object> listener) {
        keypress("Home", listener);
    }

    /** Types the text on the TV, one letter key at a time. */
    public void sendText(String text) {
        for (int i = 0; i < text.length(); i++) {
            keypress("Lit_" + text.charAt(i), null);
        }
    }

    /** The app in front; null when none (home screen). */
    @Override
    public void getRunningApp(final AppInfoListener listener) {
        request("GET", "/query/active-app", new ResponseListener<String>() {
            @Override
            public void onSuccess(String body) {
                List<AppInfo> apps = parseApps(body);
                AppInfo app = apps.isEmpty() ? null : apps.get(0);
                if (app != null) {
                    app.setScreensaverRunning(body.contains("<screensaver"));
                }
                Util.postSuccess(listener, app);
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        });
    }

    public void getAppList(final AppListListener listener) {
        request("GET", "/query/apps", new ResponseListener<String>() {
            @Override
            public void onSuccess(String body) {
                Util.postSuccess(listener, parseApps(body));
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        });
    }

    private static List<AppInfo> parseApps(String xml) {
        List<AppInfo> apps = new ArrayList<>();
        Matcher matcher = APP.matcher(xml == null ? "" : xml);
        while (matcher.find()) {
            AppInfo app = new AppInfo();
            app.setId(matcher.group(1));
            app.setName(matcher.group(2).trim());
            apps.add(app);
        }
        return apps;
    }

    private LaunchSession sessionFor(String appId) {
        LaunchSession session = LaunchSession.launchSessionForAppId(appId);
        session.setService(this);
        session.setSessionType(LaunchSession.LaunchSessionType.App);
        return session;
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        request("POST", "/launch/" + Uri.encode(appInfo.getId()) + query(params), forward(listener, sessionFor(appInfo.getId())));
    }

    /** Opens the channel store page to install the channel, passing the launch parameters. */
    public void launchInstallApp(String appId, JSONObject params, AppLaunchListener listener) {
        request("POST", "/install/" + Uri.encode(appId) + query(params), forward(listener, sessionFor(appId)));
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        keypress("Play", listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        keypress("Play", listener);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        keypress("Rev", listener);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        keypress("Fwd", listener);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        keypress("Back", listener);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getDuration(DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getPosition(PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getPlayState(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public ServiceSubscription<DurationListener> subscribeDuration(DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public ServiceSubscription<PositionListener> subscribePosition(PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityPriorityLevel.LOW;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
        return CapabilityPriorityLevel.LOW;
    }

    @Override
    public CapabilityPriorityLevel getPriorityLevel(Class<? extends com.connectsdk.service.capability.CapabilityMethods> clazz) {
        if (clazz == MediaPlayer.class) {
            return getMediaPlayerCapabilityLevel();
        }
        if (clazz == MediaControl.class) {
            return getMediaControlCapabilityLevel();
        }
        return super.getPriorityLevel(clazz);
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void displayImage(String url, String mimeType, String title, String description, String iconSrc, LaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, long startPosition, long endPosition, boolean shouldLoop, LaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void playMedia(String url, String mimeType, MediaInfo.MediaType type, String title, String description, String iconSrc, boolean shouldLoop, LaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
        home(listener);
    }

    @Override
    public void getMediaInfo(MediaInfo mediaInfo, MediaInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public ServiceSubscription<MessageReceivedListener> subscribeMessageReceived(MessageReceivedListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public void sendMessage(String message, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public float getCurrentPlaybackRate() {
        return 1f;
    }

    @Override
    public void setPlaybackRate(double rate, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void setSubtitleOnTheFly(String url) {
        Log.w(TAG, "Subtitles not supported by " + getID());
    }

    @Override
    public void removeSubtitlesOnTheFly() {
        Log.w(TAG, "Subtitles not supported by " + getID());
    }

    @Override
    public void setStyleOnSubtitles(int backgroundColor, int textColor, float textScale, boolean bold, int edgeColor, int fontFamily, int edgeType, int edgeOrWindowColor) {
        Log.w(TAG, "Subtitle style not supported by " + getID());
    }

    @Override
    public void setCurrentAudioTrack(TrackInfo track, MediaInfo info) {
        Log.w(TAG, "Audio tracks not supported by " + getID());
    }

    @Override
    public void setCurrentTextTrack(TrackInfo track, MediaInfo info) {
        Log.w(TAG, "Text tracks not supported by " + getID());
    }

    @Override
    public void rotateImage(int angle) {
        Log.w(TAG, "Rotation not supported by " + getID());
    }

    @Override
    public void zoom(float factor) {
        Log.w(TAG, "Zoom not supported by " + getID());
    }

    @Override
    public boolean canChangePlayRate() {
        return false;
    }

    @Override
    public boolean canRotateImage() {
        return false;
    }

    @Override
    public boolean canRotateVideo() {
        return false;
    }

    @Override
    public boolean canSetSubtitlesOnTheFly() {
        return false;
    }

    @Override
    public boolean canZoomImage() {
        return false;
    }

    @Override
    public boolean canZoomVideo() {
        return false;
    }

    @Override
    public boolean isSubtitleStyleSupported() {
        return false;
    }

    @Override
    public boolean isSubtitleTextEdgeColorSupported() {
        return false;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public void unsubscribe(com.connectsdk.service.command.URLServiceSubscription<?> subscription) {
        Log.i(TAG, "Nothing subscribed on " + getID());
    }

    /** Key presses and app launches. */
    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<>();
        java.util.Collections.addAll(capabilities, Launcher.Capabilities);
        capabilities.add(MediaControl.Play);
        capabilities.add(MediaControl.Pause);
        capabilities.add(MediaControl.Rewind);
        capabilities.add(MediaControl.FastForward);
        setCapabilities(capabilities);
    }
}
