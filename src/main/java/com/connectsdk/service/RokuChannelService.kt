/*
 * Drives a media channel on a Roku device. Commands go out as HTTP requests to the device's input
 * path with a callback address. Most results come back later as HTTP posts that
 * RemotePlaybackServlet routes to this service's listener on the main thread. A caller's listener
 * waits in pendingRequests, where the first matching event consumes it, or in subscriptions, which
 * receive every matching event; both are matched by tag. Connecting launches or installs the
 * channel when needed, sends deviceConnect once the channel reports ready, and reports success
 * only when a deviceInfo event arrives.
 */
package com.connectsdk.service

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import com.connectsdk.R
import com.connectsdk.core.AppInfo
import com.connectsdk.core.ImageInfo
import com.connectsdk.core.MediaInfo
import com.connectsdk.core.MediaInfo.MediaType
import com.connectsdk.core.SubtitleInfo
import com.connectsdk.core.TrackInfo
import com.connectsdk.core.Util
import com.connectsdk.discovery.DiscoveryFilter
import com.connectsdk.etc.helper.DeviceServiceReachability
import com.connectsdk.service.capability.CapabilityMethods.CapabilityPriorityLevel
import com.connectsdk.service.capability.Launcher.AppInfoListener
import com.connectsdk.service.capability.Launcher.AppLaunchListener
import com.connectsdk.service.capability.Launcher.AppListListener
import com.connectsdk.service.capability.MediaControl
import com.connectsdk.service.capability.MediaControl.DurationListener
import com.connectsdk.service.capability.MediaControl.PlayStateListener
import com.connectsdk.service.capability.MediaControl.PlayStateStatus
import com.connectsdk.service.capability.MediaControl.PositionListener
import com.connectsdk.service.capability.MediaPlayer
import com.connectsdk.service.capability.MediaPlayer.LaunchListener
import com.connectsdk.service.capability.MediaPlayer.MediaInfoListener
import com.connectsdk.service.capability.MediaPlayer.MediaLaunchObject
import com.connectsdk.service.capability.MediaPlayer.MessageReceivedListener
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommand
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.command.ServiceSubscription
import com.connectsdk.service.command.URLServiceSubscription
import com.connectsdk.service.config.ServiceConfig
import com.connectsdk.service.config.ServiceDescription
import com.connectsdk.service.sessions.LaunchSession
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.NetUtils
import com.bratavex.android.utils.StringUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.servlet.ServletException
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import unnamed.AppUtils
import unnamed.MediaProxy
import unnamed.MediaTypeUtils
import unnamed.UiUtils
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class RokuChannelService(serviceDescription: ServiceDescription?, serviceConfig: ServiceConfig?) : RokuServiceBase(serviceDescription, serviceConfig) {
    /**
     * Chooses which channel ID getChannelID and isRokuChannelID use. It stays false until
     * connectFromZero sets it from the installed app list, which prefers the beta channel when
     * both channels are present.
     */
    var isUseBetaChannel: Boolean = false
        private set
    /**
     * Holds one-shot listener holders keyed by tag; getPendingRequest removes the ones it returns,
     * so each holder is answered at most once. The list is synchronized because
     * actualPlayMediaAfterSubtitles adds to it from an IO coroutine while event parsing reads it
     * on the main thread.
     */
    var pendingRequests: MutableList<URLServiceSubscription<*>> =
        Collections.synchronizedList(ArrayList<URLServiceSubscription<*>>())
    /**
     * Holds persistent listener holders added by the subscribe methods. The parse methods copy
     * their listeners into the recipients of every matching event and never remove them. Unlike
     * pendingRequests, this list is a plain ArrayList.
     */
    var subscriptions: MutableList<URLServiceSubscription<*>> =
        ArrayList<URLServiceSubscription<*>>()
    /**
     * Created by the first position event and reused afterwards, so later events only feed
     * positionPublisher.
     */
    private var positionThrottle: Disposable?
    private val positionPublisher: PublishSubject<JSONObject> = PublishSubject.create<JSONObject>()
    /**
     * Holds the DeviceInfo holder from the latest registerForDeviceInfoOnConnect call; each call
     * replaces it.
     */
    private var deviceInfoRequest: URLServiceSubscription<ResponseListener<Any?>>? =
        null
    /**
     * Receives the servlet's callbacks for this service. The servlet keeps only a weak reference,
     * so this field is what keeps the listener reachable while the service exists.
     */
    private val serverListener: RemotePlaybackServlet.RemotePlaybackEventListener =
        object : RemotePlaybackServlet.RemotePlaybackEventListener {
            override fun event(type: String, json: JSONObject) {
                // The servlet calls event on its own request thread. Posting moves parsing onto
                // the main thread, where subscriptions and the parse state are read.
                val handler: Handler = UiUtils.getMainHandler()
                handler.post {
                    Log.w(
                        RokuChannelService.Companion.TAG,
                        type + ":" + json
                    )
                    try {
                        // The event name is the last path segment of the callback URL; an unknown
                        // name is ignored without any error.
                        if (type == "channelState") {
                            parseChannelState(json)
                        } else if (type == "state") {
                            parseVideoState(json)
                        } else if (type == "position") {
                            parsePositionAndDuration(json)
                        } else if (type == "deviceInfo") {
                            parseDeviceInfo(json)
                        } else if (type == "mediaInfo") {
                            parseMediaInfo(json)
                        }
                    } catch (e: JSONException) {
                        // A missing required key, such as "state" in a channelState event, makes
                        // getString throw JSONException. The failure is logged and the raw payload
                        // is sent as an analytics event instead of reaching any listener.
                        Log.w(
                            RokuChannelService.Companion.TAG,
                            e
                        )
                        AppUtils.logException(e)
                        sendRokuError("event", json)
                    } catch (e: Throwable) {
                        // Any other failure while parsing is handled the same way, so one bad
                        // event never escapes the posted runnable.
                        Log.w(
                            RokuChannelService.Companion.TAG,
                            e
                        )
                        AppUtils.logException(e)
                        sendRokuError("event", json)
                    }
                }
            }
        }
    /**
     * Stays true until a deviceInfo event carries a "subtitlesstyle" flag, which parseDeviceInfo
     * then copies here.
     */
    private var supportsSubtitleStyle: Boolean = true

    init {
        // No throttle pipeline exists until the first position event arrives.
        this.positionThrottle = null
    }

    /**
     * Marks listeners waiting under the ChannelReady tag so parseChannelState can retrieve them as
     * one type.
     */
    interface ChannelReadyListener : ResponseListener<Any?> {
    }

    /**
     * Receives the device's callbacks over HTTP and forwards each one to the listener registered
     * for the path's id segment. The static listeners map is shared by all service instances, each
     * keyed by the id it registers in connect.
     */
    class RemotePlaybackServlet : HttpServlet() {
        /**
         * Handles the request in one place and answers 200 once the body is read, even when the
         * body is not JSON or no listener is found for the id.
         */
        @Throws(ServletException::class, IOException::class)
        override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
            try {
                val url = req.pathInfo
                // questionMark holds the index of the last slash. For a path ending in
                // "/abc/state", event becomes "state" and uuidHashCode becomes "abc", the segment
                // before it.
                val questionMark = url.lastIndexOf("/")
                val event = url.substring(questionMark + 1)
                val uuid = url.substring(0, questionMark)
                val nextSlash = uuid.lastIndexOf("/")
                val uuidHashCode = uuid.substring(nextSlash + 1)
                val reader: BufferedReader = BufferedReader(
                    InputStreamReader(
                        req.getInputStream()
                    )
                )
                // Reads the whole body line by line and joins the lines with CRLF; the separators
                // don't affect how JSONObject parses the text.
                val sb: StringBuffer = StringBuffer()
                while (true) {
                    val read: String = reader.readLine() ?: break
                    sb.append(read)
                    sb.append("\r\n")
                }
                val message: String = sb.toString()
                try {
                    val json: JSONObject = JSONObject(message)
                    if (DebugFlags.isDebugEnabled()) {
                        Log.i(
                            RokuChannelService.Companion.TAG,
                            "Roku callback:  " + event + "=" + message
                        )
                    } else {
                        Log.i(RokuChannelService.Companion.TAG, "Got rooku callback")
                    }
                    // A registered listener that has been garbage collected is dropped from the
                    // map on its next callback. An id with no entry is ignored silently.
                    val listenerRef =
                        listeners[uuidHashCode]
                    if (listenerRef != null) {
                        val listener = listenerRef.get()
                        if (listener == null) {
                            removeListener(uuidHashCode)
                        } else {
                            listener.event(event, json)
                        }
                    }
                } catch (e: JSONException) {
                    // A body that isn't a JSON object is logged and dropped; the 200 response is
                    // still sent below.
                    Log.w(RokuChannelService.Companion.TAG, "Unable to read " + message, e)
                    AppUtils.logException(e)
                }
                resp.setStatus(200)
                resp.getOutputStream().close()
            } catch (t: Throwable) {
                // Failures outside JSON parsing, such as a path with no slash making substring
                // throw, skip setting the response status and are only logged.
                Log.w(RokuChannelService.Companion.TAG, t)
                AppUtils.logException(t)
            }
        }

        @Throws(ServletException::class, IOException::class)
        override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        }

        @Throws(ServletException::class, IOException::class)
        override fun doPost(request: HttpServletRequest, response: HttpServletResponse) {
        }

        @Throws(ServletException::class, IOException::class)
        override fun doHead(request: HttpServletRequest, response: HttpServletResponse) {
        }

        interface RemotePlaybackEventListener {
            fun event(type: String, json: JSONObject)
        }

        companion object {
            /**
             * Path segment joined to the local server URL by getServerPlusPrefix.
             */
            const val PATH_PREFIX: String = "/remote_playback/"
            /**
             * Uses weak values so that registering does not keep a service alive. The map is
             * synchronized because it is read on servlet request threads and changed by the
             * services.
             */
            private val listeners: MutableMap<String, WeakReference<RemotePlaybackEventListener>> =
                Collections.synchronizedMap(HashMap<String, WeakReference<RemotePlaybackEventListener>>())

            /**
             * A second registration under the same id replaces the first.
             */
            fun addListener(uuidHashCode: String, clientThreadListener: RemotePlaybackEventListener) {
                listeners.put(uuidHashCode, WeakReference<RemotePlaybackEventListener>(clientThreadListener))
            }

            fun removeListener(uuidHashCode: String?) {
                listeners.remove(uuidHashCode)
            }

            /**
             * Concatenates MediaProxy.serverUrl with PATH_PREFIX as plain strings.
             */
            @JvmStatic
            fun getServerPlusPrefix(): String {
                val server: String? = MediaProxy.serverUrl
                return server + PATH_PREFIX
            }
        }
    }

    /**
     * Called by sendCommand when the running app is missing or is not this channel.
     * disconnect(false) tears down without pressing home, and the command that triggered the check
     * is dropped without notifying its listener.
     */
    protected fun handleAppNotRunningOnCommand() {
        Log.w(RokuChannelService.Companion.TAG, "Channel not running, disconnecting")
        disconnect(false)
    }

    override fun getID(): String {
        return ID
    }

    /**
     * The service implements both capability interfaces itself, so each getter returns this.
     */
    override fun getMediaControl(): MediaControl {
        return this
    }

    override fun getMediaPlayer(): MediaPlayer {
        return this
    }

    protected fun setNotConnected() {
        // Removing the servlet registration means later callbacks for this service's id are
        // ignored.
        connected = false
        RemotePlaybackServlet.removeListener(uuidHashCode)
    }

    override fun getIconResource(): Int {
        return R.drawable.wvc_device_icon_roku
    }

    /**
     * Every command shares this shape: an http URL to the device's address and port, with path
     * "input", the action in "cmd" and the callback address in "callback". For example, action
     * "play" yields cmd=play, and callers append further parameters.
     */
    protected fun getRequestUriBuilder(action: String): Uri.Builder {
        val builder: Uri.Builder =
            Uri.Builder().scheme("http").encodedAuthority((serviceDescription.getIpAddress() + ":" + serviceDescription.getPort())).path("input")
                .appendQueryParameter("cmd", action).appendQueryParameter("callback", callbackAddress)
        return builder
    }

    /**
     * The servlet listener is registered before anything is sent, so events from the device always
     * have a listener to reach.
     */
    override fun connect() {
        Log.w(RokuChannelService.Companion.TAG, "Call to check if app is running on roku")
        RemotePlaybackServlet.addListener(uuidHashCode, serverListener)
        getRunningApp(object : AppInfoListener {
            override fun onSuccess(aRunningApp: AppInfo?) {
                Log.w(RokuChannelService.Companion.TAG, "Got running app" + aRunningApp)
                // Only the channel selected by isUseBetaChannel counts here. On a first connect
                // the flag is still false, so a running beta channel takes the connectFromZero
                // path.
                if (aRunningApp != null && isRokuChannelID(aRunningApp, isUseBetaChannel)) {
                    // With a screensaver showing, back is sent first, and the connection proceeds
                    // whether back succeeds or fails.
                    if (aRunningApp.isScreensaverRunning) {
                        back(object : ResponseListener<Any?> {
                            override fun onSuccess(aObject: Any?) {
                                connectToAlreadyInUseApp()
                            }

                            override fun onError(error: ServiceCommandError?) {
                                connectToAlreadyInUseApp()
                            }
                        })
                    } else {
                        connectToAlreadyInUseApp()
                    }
                } else {
                    connectFromZero()
                }
            }

            override fun onError(error: ServiceCommandError?) {
                Log.w(RokuChannelService.Companion.TAG, "error getting app list", error)
                // Failing to learn the running app is treated the same as the channel not running.
                connectFromZero()
            }
        })
    }

    /**
     * Used when the channel is already running. It skips launching, queues the DeviceInfo holder
     * that reports the connection, and sends deviceConnect.
     */
    fun connectToAlreadyInUseApp() {
        registerForDeviceInfoOnConnect()
        registerCallback()
    }

    /**
     * Accepts a holder of any listener type; the holder waits until getPendingRequest matches its
     * tag.
     */
    fun addPendingRequest(subscription: URLServiceSubscription<out ResponseListener<out Any?>?>) {
        pendingRequests.add(subscription)
    }

    /**
     * Local state is cleared first so no further callbacks are dispatched. The device listener is
     * told of the disconnect once getRunningApp answers, on success or error. Home is sent only
     * when this channel is the running app and home is true.
     */
    override fun disconnect(home: Boolean) {
        setNotConnected()
        val mServiceReachability: DeviceServiceReachability? = this.mServiceReachability
        if (mServiceReachability != null) {
            mServiceReachability.stop()
        }
        getRunningApp(object : AppInfoListener {
            override fun onSuccess(aRunningApp: AppInfo?) {
                sendDisconnectToDeviceListener()
                if (aRunningApp == null) {
                    return
                }
                if (isRokuChannelID(aRunningApp, isUseBetaChannel)) {
                    if (aRunningApp.isScreensaverRunning && home) {
                        this@RokuChannelService.home(null)
                    }
                    if (home) {
                        this@RokuChannelService.home(null)
                    }
                }
            }

            override fun onError(error: ServiceCommandError?) {
                sendDisconnectToDeviceListener()
            }
        })
    }

    /**
     * Runs the full start-up when the channel isn't running. getInstallAndLaunchParams must return
     * non-null, otherwise the attempt fails at once. The DeviceInfo and ChannelReady holders are
     * queued before launching so the channel's first events find them.
     */
    protected fun connectFromZero() {
        val params: JSONObject? = getInstallAndLaunchParams()
        if (params == null) {
            setNotConnected()
            reportFailedToConnect(
                ServiceCommandError(
                    1914,
                    "Unable to connect"
                )
            )
            return
        }
        registerForDeviceInfoOnConnect()
        // parseChannelState answers this holder when a "ready" channelState event arrives; its
        // success then sends deviceConnect through registerCallback.
        val subscription: URLServiceSubscription<ChannelReadyListener> =
            URLServiceSubscription<ChannelReadyListener>(
                this,
                RokuChannelService.Companion.CHANNEL_READY_LISTENER_TAG,
                null,
                null
            )
        subscription.addListener(object : ChannelReadyListener {
            override fun onSuccess(aObject: Any?) {
                Log.i(RokuChannelService.Companion.TAG, "Channel ready")
                registerCallback()
            }

            override fun onError(error: ServiceCommandError?) {
                Log.w(RokuChannelService.Companion.TAG, "Failed to connect ", error)
                reportFailedToConnect(error)
            }
        })
        addPendingRequest(subscription)
        getAppList(object : AppListListener {
            override fun onSuccess(appList: List<AppInfo>?) {
                // The beta channel wins when both channels are installed. isUseBetaChannel is set
                // before launchChannel because launchChannel reads it to pick the ID.
                if (appList != null && hasRokuBetaChannel(appList)) {
                    isUseBetaChannel = true
                    launchChannel(params)
                } else if (appList != null && hasProductionRokuChannel(appList)) {
                    isUseBetaChannel = false
                    launchChannel(params)
                } else {
                    // With neither channel installed, the install uses the ID for the flag's
                    // current value. Its success callback does nothing because completion arrives
                    // later as a channelState event.
                    launchInstallApp(getChannelID(isUseBetaChannel), params, object : AppLaunchListener {
                        override fun onSuccess(launchSession: LaunchSession?) {
                        }

                        override fun onError(error: ServiceCommandError?) {
                            Log.w(RokuChannelService.Companion.TAG, "Failed to install channel ", error)
                            reportFailedToConnect(error)
                        }
                    })
                }
            }

            override fun onError(error: ServiceCommandError?) {
                Log.w(RokuChannelService.Companion.TAG, "Failed to get app list ", error)
                reportFailedToConnect(error)
            }
        })
    }

    private fun hasProductionRokuChannel(appList: List<AppInfo>): Boolean {
        for (appInfo in appList) {
            // Uses the ID overload directly, so the result doesn't depend on isUseBetaChannel.
            if (isRokuChannelID(appInfo, ROKU_CHANNEL_ID)) {
                return true
            }
        }
        return false
    }

    private fun hasRokuBetaChannel(appList: List<AppInfo>): Boolean {
        for (appInfo in appList) {
            if (isRokuChannelID(appInfo, PRIVATE_ROKU_CHANNEL_ID)) {
                return true
            }
        }
        return false
    }

    /**
     * Sends deviceConnect with the optional welcome message after checking that the channel is
     * running. The command itself has no listener and expects no callback; the deviceInfo event
     * completes the connection.
     */
    protected fun registerCallback() {
        val RequestUrl = getRequestUriBuilder("deviceConnect")
        RequestUrl.appendQueryParameter("callback", callbackAddress)
        val welcomeMessage: String? = getTVWelcomeMessage()
        if (welcomeMessage != null) {
            RequestUrl.appendQueryParameter("welcomeMessage", welcomeMessage)
        }
        sendCommand<Void?>(null, RequestUrl, false, true)
    }

    /**
     * The DeviceInfo holder turns the first deviceInfo event into reportConnected(true). An error
     * instead marks the service not connected, removes the servlet listener and reports a failed
     * connection.
     */
    private fun registerForDeviceInfoOnConnect() {
        deviceInfoRequest = URLServiceSubscription<ResponseListener<Any?>>(
            this,
            DEVICE_INFO_LISTENER_TAG,
            null,
            null
        )
        deviceInfoRequest?.addListener(object : ResponseListener<Any?> {
            override fun onSuccess(aResponseObject: Any?) {
                reportConnected(true)
            }

            override fun onError(error: ServiceCommandError?) {
                Log.w(RokuChannelService.Companion.TAG, "Failed to connect ", error)
                setNotConnected()
                reportFailedToConnect(error)
            }
        })
        val request = deviceInfoRequest
        if (request != null) {
            addPendingRequest(request)
        }
    }

    /**
     * Launches the channel chosen by isUseBetaChannel with the given params. Launch success is
     * ignored here because readiness is signalled by a later channelState event.
     */
    private fun launchChannel(params: JSONObject) {
        val appInfo: AppInfo = AppInfo()
        val channelID: String = getChannelID(isUseBetaChannel)
        appInfo.id = channelID
        AppUtils.logEvent("roku_launch", channelID, null)
        launchAppWithInfo(appInfo, params, object : AppLaunchListener {
            override fun onSuccess(launchSession: LaunchSession?) {
            }

            override fun onError(error: ServiceCommandError?) {
                Log.w(RokuChannelService.Companion.TAG, "Failed to launch channel ", error)
                reportFailedToConnect(error)
            }
        })
    }

    private fun parseChannelState(state: JSONObject) {
        // Only the "ready" state is handled. It resolves every pending ChannelReady listener with
        // null and removes them from pendingRequests. Any other state is logged as an exception
        // and leaves those listeners waiting.
        if (state.getString("state") == "ready") {
            val listeners: MutableList<ChannelReadyListener> =
                getPendingRequest<ChannelReadyListener>(RokuChannelService.Companion.CHANNEL_READY_LISTENER_TAG)
            if (!listeners.isEmpty()) {
                for (listener in listeners) {
                    Util.postSuccess(listener, null)
                }
            }
        } else {
            AppUtils.logException(Exception("Got unknwon channel state " + state))
        }
    }

    /**
     * Sends the offending payload as an analytics event under the given key, for example "state"
     * or "roku_no_position".
     */
    private fun sendRokuError(key: String, json: JSONObject) {
        val bundle = Bundle()
        bundle.putString(key, json.toString())
        AppUtils.logEventWithParams("Roku_event_error", bundle)
    }

    /*
     * MediaPlayer
     */
    override fun getMediaPlayerCapabilityLevel(): CapabilityPriorityLevel {
        return CapabilityPriorityLevel.HIGH
    }

    /**
     * Defaults to true and reflects the latest deviceInfo event's "subtitlesstyle" value.
     */
    override fun isSubtitleStyleSupported(): Boolean {
        return supportsSubtitleStyle
    }

    override fun isSubtitleTextEdgeColorSupported(): Boolean {
        return false
    }


    override fun displayImage(
        mediaInfo: MediaInfo,
        listener: LaunchListener
    ) {
        playMedia(mediaInfo, false, listener)
    }

    /**
     * With checkIfRunning true, the command is sent only after getRunningApp confirms this channel
     * is the running app. A screensaver is first dismissed with back, and the command goes out
     * whatever back returns. A different or missing app disconnects instead, and a failed lookup
     * sends the command anyway.
     */
    protected fun <T> sendCommand(
        listener: ResponseListener<T>?,
        builder: Uri.Builder, expectingCallback: Boolean, checkIfRunning: Boolean
    ) {
        if (checkIfRunning) {
            getRunningApp(object : AppInfoListener {
                override fun onSuccess(aRunningApp: AppInfo?) {
                    Log.i(RokuChannelService.Companion.TAG, "Got running app " + aRunningApp)
                    if (aRunningApp == null) {
                        handleAppNotRunningOnCommand()
                    } else if (isRokuChannelID(aRunningApp, isUseBetaChannel)) {
                        if (aRunningApp.isScreensaverRunning) {
                            back(object : ResponseListener<Any?> {
                                override fun onSuccess(aObject: Any?) {
                                    _sendCommand(listener, builder, expectingCallback)
                                }

                                override fun onError(error: ServiceCommandError?) {
                                    _sendCommand(listener, builder, expectingCallback)
                                }
                            })
                        } else {
                            _sendCommand(listener, builder, expectingCallback)
                        }
                    } else {
                        handleAppNotRunningOnCommand()
                    }
                }

                override fun onError(error: ServiceCommandError?) {
                    Log.w(
                        RokuChannelService.Companion.TAG,
                        "Error getting app, sending command anyway",
                        error
                    )
                    _sendCommand(listener, builder, expectingCallback)
                }
            })
        } else {
            _sendCommand(listener, builder, expectingCallback)
        }
    }

    /**
     * Sends the built URL once. With expectingCallback false, the listener gets success as soon as
     * the request succeeds. A request failure reaches the listener here in both modes.
     */
    protected fun <T> _sendCommand(
        listener: ResponseListener<T>?,
        builder: Uri.Builder, expectingCallback: Boolean
    ) {
        val uri: String = builder.build().toString()
        if (DebugFlags.isDebugEnabled()) {
            Log.i(RokuChannelService.Companion.TAG, "Sending $uri")
        }
        val responseListener = object : ResponseListener<Any?> {
            override fun onSuccess(response: Any?) {
                // when a callback is expected, the result arrives later through the servlet
                if (!expectingCallback) {
                    Util.postSuccess(listener, null)
                }
            }

            override fun onError(error: ServiceCommandError?) {
                Util.postError(listener, error)
            }
        }
        val command: ServiceCommand<ResponseListener<Any?>> =
            ServiceCommand<ResponseListener<Any?>>(
                this,
                uri,
                null,
                responseListener
            )
        command.send()
    }


    /**
     * Returns at once; the rest runs on an IO coroutine, so cookie lookup and queuing the launch
     * listener happen off the caller's thread.
     */
    protected fun playMediaAfterSubtitles(
        mediaUrl: String,
        subtitlesUrl: String?,
        mimeType: String?,
        type: MediaType,
        startTime: Long,
        title: String?,
        iconURL: String?,
        listener: LaunchListener?,
        headers: Map<String, String>?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            actualPlayMediaAfterSubtitles(
                mediaUrl,
                subtitlesUrl,
                mimeType,
                type,
                startTime,
                title,
                listener,
                headers
            )
        }
    }

    private suspend fun actualPlayMediaAfterSubtitles(
        mediaUrl: String,
        subtitlesUrl: String?,
        mimeType: String?,
        type: MediaType,
        startTime: Long,
        title: String?,
        listener: LaunchListener?,
        headers: Map<String, String>?
    ) {
        var mimeType: String? = mimeType
        // A null or empty subtitle URL counts as no subtitles; the flag is sent to the device as
        // "sub".
        val hasSubtitles: Boolean = !(subtitlesUrl == null || subtitlesUrl.isEmpty())
        var format: String? = null
        val sanitizedTitle: String? = if (title == null) null else StringUtils.sanitizeTitle(title)
        if (type == MediaType.IMAGE) {
            // For images, a single-space text is sent through sendText before the play command.
            val r: () -> Unit = { this@RokuChannelService.sendText(" ") }
            r.invoke()
        }
        // Derives the format from the MIME type. Streaming types become "dash" or "hls". Otherwise
        // the lowercased subtype is used, so "video/MP4" gives "mp4" and "image/png" gives "png".
        // A null or unmatched type such as "application/octet-stream" falls back to "mp4".
        if (MediaTypeUtils.isStreamingMime(mimeType)) {
            format = if (MediaTypeUtils.isDashLike(mimeType)) "dash" else "hls"
        } else {
            mimeType = mimeType?.lowercase(Locale.getDefault()) ?: ""
            if (mimeType.startsWith("video/")) {
                format = mimeType.replace("video/", "")
            } else if (mimeType.startsWith("image/")) {
                format = mimeType.replace("image/", "")
            } else if (mimeType.startsWith("audio/")) {
                // "audio/mpeg" becomes "mp3" only when FileUtils reports an "mp3" extension for
                // the URL; otherwise it becomes "mpeg".
                if (mimeType.equals("audio/mpeg", ignoreCase = true)) {
                    val extension: String? = FileUtils.getFileExtension(mediaUrl)
                    format = if (extension == "mp3") "mp3" else mimeType.replace("audio/", "")
                } else {
                    format = mimeType.replace("audio/", "")
                }
            } else {
                format = "mp4"
            }
        }
        val url: Uri.Builder = getRequestUriBuilder("play")
        // The start time is sent in whole seconds, truncated, so 90500 ms becomes "90". The media
        // parameter is the lowercased MediaType string.
        url.appendQueryParameter("url", mediaUrl)
            .appendQueryParameter("pos", (startTime / 1000).toString() + "")
            .appendQueryParameter("sub", hasSubtitles.toString() + "").appendQueryParameter("tit", sanitizedTitle)
            .appendQueryParameter("media", type.toString().lowercase(Locale.getDefault()))
            .appendQueryParameter("fmt", format)

        // cookies, user agent, referer and forwarding address are only sent for media not served by the local server
        if (!mediaUrl.startsWith(MediaProxy.serverUrl)) {
            val cookie: String? = NetUtils.getCookie(mediaUrl)
            appendParameterIfItFits(url, "coo", cookie)
            appendParameterIfItFits(url, "ua", headers?.get("User-Agent"))
            appendParameterIfItFits(url, "ref", headers?.get("Referer"))
            //look for x forwarded for
            if (mediaUrl.contains("X-Forwarded-For")) {
                // The forwarding value is everything from one character past the marker to the end
                // of the URL, trimmed. For a URL ending in "X-Forwarded-For=abc " this gives
                // "abc". A marker with nothing after its separator is skipped.
                val xffStart: Int = mediaUrl.indexOf("X-Forwarded-For", 0) + "X-Forwarded-For".length + 1
                if (xffStart < mediaUrl.length) {
                    val xff: String = mediaUrl.substring(xffStart)
                    appendParameterIfItFits(url, "xff", xff.trim { it <= ' ' })
                }
            }
        }
        // The launch listener is queued under MediaLaunch before the command is sent. A later
        // "playing" or "ready" state resolves it, and an "error" or "failed" state rejects it.
        val sub: URLServiceSubscription<LaunchListener?> = URLServiceSubscription<LaunchListener?>(
            this,
            RokuChannelService.Companion.PLAY_COMMAND_LISTENER_TAG,
            null,
            null
        )
        sub.addListener(listener)
        addPendingRequest(sub)
        //checks that the channel is running and dismisses the screensaver before playing
        sendCommand(listener, url, true, true)
    }

    /**
     * Here value is the query parameter name and key is its value. A null or blank key adds
     * nothing. The parameter is added only if the key's raw length plus the builder's current
     * string length is at most 3000; the name, separator and percent-encoding aren't counted. For
     * example, a 2990-character URL and a 20-character cookie give 3010, so the cookie is skipped
     * and logged.
     */
    internal fun appendParameterIfItFits(builder: Uri.Builder, value: String, key: String?) {
        if (key == null || key.isBlank()) {
            return
        }
        val builderLength: Int = builder.toString().length
        if (key.length + builderLength <= 3000) {
            builder.appendQueryParameter(value, key)
        } else {
            Log.w(
                RokuChannelService.Companion.TAG,
                "Skipping " + value + " because of total length " + builderLength + " + " + key.length
            )
        }
    }

    /**
     * Main playback entry point. With a subtitle URL, subtitlesSet is sent first and playback
     * starts once that command finishes, whether it succeeded or failed. Without a subtitle URL,
     * playback starts directly.
     */
    fun playMedia(
        mediaUrl: String,
        mimeType: String?,
        type: MediaType,
        subtitlesModel: SubtitleInfo?,
        startTime: Long,
        title: String?,
        description: String?,
        iconURL: String?,
        shouldLoop: Boolean,
        listener: LaunchListener?,
        headers: Map<String, String>?
    ) {
        if (subtitlesModel != null && !TextUtils.isEmpty(subtitlesModel.getUrl())) {
            val subtitlesAction: ResponseListener<Any?> = object : ResponseListener<Any?> {
                override fun onSuccess(aObject: Any?) {
                    playMediaAfterSubtitles(
                        mediaUrl,
                        subtitlesModel.getUrl(),
                        mimeType,
                        type,
                        startTime,
                        title,
                        iconURL,
                        listener,
                        headers
                    )
                }

                override fun onError(error: ServiceCommandError?) {
                    playMediaAfterSubtitles(
                        mediaUrl,
                        subtitlesModel.getUrl(),
                        mimeType,
                        type,
                        startTime,
                        title,
                        iconURL,
                        listener,
                        headers
                    )
                }
            }
            setSubtitleOnTheFly(subtitlesModel.getUrl(), subtitlesAction)
        } else {
            playMediaAfterSubtitles(
                mediaUrl,
                null,
                mimeType,
                type,
                startTime,
                title,
                iconURL,
                listener,
                headers
            )
        }
    }

    /**
     * Maps any color to one of eight named colors through ImageUtils.closestColor. A result that
     * isn't one of the eight is logged as an analytics event and treated as "White".
     */
    private fun getColorString(color: Int): String {
        val rokuColor: Int = ImageUtils.closestColor(
            color,
            Color.WHITE,
            Color.BLACK,
            Color.RED,
            Color.GREEN,
            Color.BLUE,
            Color.YELLOW,
            Color.MAGENTA,
            Color.CYAN
        )
        when (rokuColor) {
            Color.WHITE -> return "White"
            Color.BLACK -> return "Black"
            Color.RED -> return "Red"
            Color.GREEN -> return "Green"
            Color.BLUE -> return "Blue"
            Color.YELLOW -> return "Yellow"
            Color.MAGENTA -> return "Magenta"
            Color.CYAN -> return "Cyan"
            else -> {
                AppUtils.logEvent("roku color match fail", color.toString(), rokuColor.toString())
                return "White"
            }
        }
    }

    /**
     * Maps the edge type to a device label; any value outside 0 to 4, including a negative one,
     * gives "Default".
     */
    private fun getTextEdge(edge: Int): String {
        when (edge) {
            0 -> return "None"
            1 -> return "Uniform"
            2 -> return "Drop shadow (left)"
            3 -> return "Raised"
            4 -> return "Depressed"
            else -> return "Default"
        }
    }

    /**
     * Maps the alpha channel to an opacity label. For example, 200 gives "75%", 150 gives "50%",
     * 127 gives "25%", and 63 or below gives "off". Only 255 and above reach "100%".
     */
    private fun getBackgroundOpacity(color: Int): String {
        val alpha: Int = ImageUtils.getAlpha(color)
        if (alpha >= 191 && alpha < 255) {
            return "75%"
        } else if (alpha > 127 && alpha < 191) {
            return "50%"
        } else if (alpha > 63 && alpha <= 127) {
            return "25%"
        } else if (alpha <= 63) {
            return "off"
        }
        return "100%"
    }

    /**
     * Maps the scale factor to a size label. For example, 0.5 gives "Small", 0.8 gives "Medium",
     * exactly 1 gives "Default" and 1.2 gives "Large". NaN fails every comparison and also ends at
     * "Default".
     */
    private fun getTextSize(value: Float): String {
        if (value < 0.75) {
            return "Small"
        } else if (value >= 0.75 && value < 1) {
            return "Medium"
        } else if (value == 1f) {
            return "Default"
        } else if (value > 1) {
            return "Large"
        }
        return "Default"
    }

    /**
     * Maps the font family index to the device's text style label; anything outside 0 to 6 gives
     * "Default".
     */
    private fun getTextStyleFromFontFamily(style: Int): String {
        when (style) {
            0 -> return "Sans Serif Proportional"
            1 -> return "Sans Serif Fixed Width"
            2 -> return "Serif Proportional"
            3 -> return "Serif Fixed Width"
            4 -> return "Casual"
            5 -> return "Cursive"
            6 -> return "Small Caps"
            else -> return "Default"
        }
    }

    /**
     * Sends the whole style as one subtitlesStyleSet command carrying font, edge, background
     * opacity and color, text color and size. No listener is attached, and the running-app check
     * is skipped.
     */
    override fun setStyleOnSubtitles(
        backgroundColor: Int,
        textColor: Int,
        textSize: Float,
        isItalic: Boolean,
        edgeColor: Int,
        fontType: Int,
        textEdge: Int,
        textAlign: Int
    ) {
        val requestUrl: Uri.Builder = getRequestUriBuilder("subtitlesStyleSet")
        requestUrl.appendQueryParameter("textStyle", getTextStyleFromFontFamily(fontType))
        requestUrl.appendQueryParameter("textEdgeEffect", getTextEdge(textEdge))
        requestUrl.appendQueryParameter("backgroundOpacity", getBackgroundOpacity(backgroundColor))
        requestUrl.appendQueryParameter("backgroundColor", getColorString(backgroundColor))
        requestUrl.appendQueryParameter("textColor", getColorString(textColor))
        requestUrl.appendQueryParameter("textSize", getTextSize(textSize))
        sendCommand<Void>(null, requestUrl, true, false)
    }

    override fun removeSubtitlesOnTheFly() {
        throw UnsupportedOperationException()
    }

    override fun setSubtitleOnTheFly(subtitlePath: String) {
        setSubtitleOnTheFly(subtitlePath, null)
    }

    /**
     * Loads a subtitle URL with the language fixed to "eng". The command checks that the channel
     * is running and expects no callback, so the listener is told of success when the request
     * succeeds.
     */
    protected fun setSubtitleOnTheFly(mediaUrl: String?, listener: ResponseListener<Any?>?) {
        val RequestUrl = getRequestUriBuilder("subtitlesSet")
        RequestUrl.appendQueryParameter("url", mediaUrl)
        RequestUrl.appendQueryParameter("lang", "eng")
        sendCommand(listener, RequestUrl, false, true)
    }

    /**
     * Runs on the UI thread and reads the device listener when the post runs, so a listener
     * cleared before then is not called.
     */
    protected fun sendDisconnectToDeviceListener() {
        Util.runOnUI {
            val listener = this.listener
            if (listener != null) {
                listener.onDisconnect(this, null)
            }
        }
    }

    /**
     * Answers pending MediaInfo requests and every MediaInfo subscription with one MediaInfo built
     * from the event. Pending holders are removed before parsing, so a malformed event still
     * consumes them and rejects each listener with an error.
     */
    private fun parseMediaInfo(state: JSONObject) {
        val listeners: MutableList<MediaInfoListener?> =
            getPendingRequest<MediaInfoListener?>(
                RokuChannelService.Companion.MEDIA_INFO_LISTENER_TAG
            )
        // Subscription tags are compared ignoring case, like pending ones.
        if (subscriptions.size > 0) {
            for (subscription in subscriptions) {
                if (subscription.target.equals(
                        RokuChannelService.Companion.MEDIA_INFO_LISTENER_TAG,
                        ignoreCase = true
                    )
                ) {
                    run {
                        var i: Int = 0
                        val l: Int = subscription.listeners.size - 1
                        while (i <= l) {
                            listeners.add(subscription.listeners.get(i) as MediaInfoListener?)
                            i++
                        }
                    }
                }
            }
        }
        try {
            val audioTrackList: MutableList<TrackInfo?> =
                ArrayList<TrackInfo?>()

            //Parse audio tracks
            val audioTracks: JSONArray? = state.optJSONArray("audiotracks")
            // A missing "audiotracks" array leaves the audio list empty. Each entry adds its
            // track, language, name and current flag, and optString gives "" for any missing key.
            if (audioTracks != null) {
                val audioTrackCount: Int = audioTracks.length()
                if (audioTrackCount > 0) {
                    var i: Int = 0
                    while (i < audioTrackCount) {
                        val track: JSONObject? = audioTracks.getJSONObject(i)
                        val id: String =
                            track!!.optString("track")
                        val lang: String =
                            track.optString("language")
                        val name: String =
                            track.optString("name")
                        val current: Boolean =
                            track.optBoolean("current", false)
                        audioTrackList.add(TrackInfo(id, lang, name, current))
                        i++
                    }
                }
            }

            //Parse text tracks
            val subTrackList: MutableList<TrackInfo?> =
                ArrayList<TrackInfo?>()
            // Text tracks come from the "textTracks" key and are parsed like the audio tracks.
            val subtitleTracks: JSONArray? = state.optJSONArray("textTracks")
            if (subtitleTracks != null) {
                val mAudioTrackCount: Int = subtitleTracks.length()

                //Parse subtitle tracks
                if (mAudioTrackCount > 0) {
                    var i: Int = 0
                    while (i < mAudioTrackCount) {
                        val mTrackObject: JSONObject? = subtitleTracks.getJSONObject(i)
                        val id: String =
                            mTrackObject!!.optString("track")
                        val lang: String =
                            mTrackObject.optString("language")
                        val format: String =
                            mTrackObject.optString("name")
                        val current: Boolean =
                            mTrackObject.optBoolean("current", false)
                        subTrackList.add(TrackInfo(id, lang, format, current))
                        i++
                    }
                }
            }
            // These four keys are required. A missing one throws JSONException, and the catch
            // below then sends an error to every collected listener.
            val url: String = state.getString("url")
            val mimeType: String = state.getString("format")
            val mediaType: String = state.getString("media")
            val title: String = state.getString("title")
            val mediaInfo: MediaInfo = MediaInfo(
                url,
                mimeType,
                MediaType.getTypeFromString(mediaType),
                title,
                null,
                audioTrackList,
                subTrackList
            )
            for (listener in listeners) {
                if (listener != null) {
                    Util.postSuccess(listener, mediaInfo)
                }
            }
        } catch (e: JSONException) {
            Log.w(RokuChannelService.Companion.TAG, e)
            AppUtils.logException(e)
            for (listener in listeners) {
                if (listener != null) {
                    Util.postError(
                        listener,
                        ServiceCommandError(
                            1913,
                            "Error getting media info",
                            e
                        )
                    )
                }
            }
        }
    }

    /**
     * Applies the "subtitlesstyle" flag before resolving pending DeviceInfo listeners with the
     * whole payload. With the listener from registerForDeviceInfoOnConnect, this is what reports
     * the connection.
     */
    private fun parseDeviceInfo(state: JSONObject) {
        if (state.has("subtitlesstyle")) {
            supportsSubtitleStyle = state.getBoolean("subtitlesstyle")
        }
        val requests: List<ResponseListener<Any?>> =
            getPendingRequest<ResponseListener<Any?>>(RokuChannelService.Companion.DEVICE_INFO_LISTENER_TAG)
        for (listener in requests) {
            Util.postSuccess(listener, state)
        }
    }

    /**
     * Collects the play state recipients: pending PlayState holders plus subscriptions. When the
     * event has a nonzero "errorcode", the list stays empty and pending PlayState holders wait for
     * a later event. The state is still parsed so that launch listeners can be rejected.
     */
    protected fun parseVideoState(state: JSONObject) {
        val listeners: MutableList<PlayStateListener?>
        if (state.has("errorcode") && state.getInt("errorcode") != 0) {
            listeners = ArrayList<PlayStateListener?>()
        } else {
            listeners = getPendingRequest<PlayStateListener?>(RokuChannelService.Companion.PLAY_STATE_LISTENER_TAG)

            if (subscriptions.size > 0) {
                for (subscription in subscriptions) {
                    if (subscription.target.equals(
                            RokuChannelService.Companion.PLAY_STATE_LISTENER_TAG,
                            ignoreCase = true
                        )
                    ) {
                        var i: Int = 0
                        val j: Int = subscription.listeners.size - 1
                        while (i <= j) {
                            listeners.add(subscription.listeners.get(i) as PlayStateListener?)
                            i++
                        }
                    }
                }
            }
        }
        parseVideoState(state, listeners)
    }

    /**
     * Rejects pending MediaLaunch listeners with the event's error code and message, preferring
     * httperror.code when present. For example, errorcode 3 with an httperror code of 404 gives
     * 404. "errorcode" and "errormessage" are both required, otherwise JSONException propagates to
     * the event handler.
     */
    private fun parseError(state: JSONObject) {
        var errorCode: Int = state.getInt("errorcode")
        var msg: String? = state.getString("errormessage")
        if (state.has("httperror") && state.getJSONObject("httperror").has("code")) {
            errorCode = state.getJSONObject("httperror").getInt("code")
        }
        val listeners: MutableList<LaunchListener?> =
            getPendingRequest<LaunchListener?>(RokuChannelService.Companion.PLAY_COMMAND_LISTENER_TAG)
        for (success in listeners) {
            if (success != null) {
                Util.postError(
                    success,
                    ServiceCommandError(errorCode, msg, state)
                )
            }
        }
    }

    /**
     * Translates the device's state string into a PlayStateStatus and sends it to every listener
     * given. "stopped", "none", "idle" and "finished" give Finished, and "loading" and "buffering"
     * give Buffering. "playing" and "ready" also resolve pending launch listeners, while "error"
     * and "failed" reject them. An unknown string gives Unknown and an analytics event. Without a
     * "state" key, every listener gets an error.
     */
    private fun parseVideoState(
        state: JSONObject,
        listeners: List<PlayStateListener?>
    ) {
        if (state.has("state")) {
            val result: String = state.getString("state")
            var status: PlayStateStatus
            when (result) {
                "stopped" -> status = PlayStateStatus.Finished
                "loading" -> status = PlayStateStatus.Buffering
                "playing", "ready" -> {
                    val listenersPlay: MutableList<LaunchListener?> =
                        getPendingRequest<LaunchListener?>(RokuChannelService.Companion.PLAY_COMMAND_LISTENER_TAG)

                    for (success in listenersPlay) {
                        if (success != null) {
                            // Each launch listener gets its own LaunchSession of type Media bound
                            // to this service.
                            val launchSession: LaunchSession = LaunchSession()
                            launchSession.setService(this)
                            launchSession.setSessionType(LaunchSession.LaunchSessionType.Media)
                            Util.postSuccess(
                                success,
                                MediaLaunchObject(
                                    launchSession,
                                    this
                                )
                            )
                        }
                    }
                    status = PlayStateStatus.Playing
                }

                "paused" -> status = PlayStateStatus.Paused
                "none" -> status = PlayStateStatus.Finished
                "idle" -> status = PlayStateStatus.Finished
                "error" -> {
                    status = PlayStateStatus.Finished
                    parseError(state)
                }

                "failed" -> {
                    status = PlayStateStatus.Finished
                    parseError(state)
                }

                "buffering" -> status = PlayStateStatus.Buffering
                "finished" -> status = PlayStateStatus.Finished
                else -> {
                    status = PlayStateStatus.Unknown
                    sendRokuError("state", state)
                }
            }
            for (listener in listeners) {
                Util.postSuccess(listener, status)
            }
        } else {
            for (listener in listeners) {
                Util.postError(
                    listener,
                    ServiceCommandError("Error getting state")
                )
            }
            sendRokuError("no_state", state)
        }
    }

    override fun closeMedia(launchSession: LaunchSession, listener: ResponseListener<Any?>) {
        throw UnsupportedOperationException()
    }

    override fun rotateImage(degrees: Int) {
        getRequestUriBuilder("rotate")
    }

    override fun canRotateImage(): Boolean {
        return false
    }

    /**
     * Queues the listener under MediaInfo and asks the channel for mediaInfo; the answer arrives
     * as a mediaInfo event handled by parseMediaInfo. The running-app check is skipped.
     */
    override fun getMediaInfo(
        mediaInfo: MediaInfo?,
        listener: MediaInfoListener
    ) {
        val sub: URLServiceSubscription<MediaInfoListener> = URLServiceSubscription<MediaInfoListener>(
            this,
            RokuChannelService.Companion.MEDIA_INFO_LISTENER_TAG,
            null,
            null
        )
        sub.addListener(listener)
        addPendingRequest(sub)
        sendCommand(listener, getRequestUriBuilder("mediaInfo"), true, false)
    }

    /**
     * The subscription stays in subscriptions, so the listener receives every later mediaInfo
     * event, including events requested by other callers.
     */
    override fun subscribeMediaInfo(listener: MediaInfoListener): ServiceSubscription<MediaInfoListener> {
        val subscription: URLServiceSubscription<MediaInfoListener> = URLServiceSubscription<MediaInfoListener>(
            this,
            RokuChannelService.Companion.MEDIA_INFO_LISTENER_TAG,
            null,
            null
        )
        subscription.addListener(listener)
        addSubscription(subscription)
        return subscription
    }

    /**
     * Convenience form with no subtitles, a start time of zero and no headers.
     */
    override fun playMedia(
        url2: String,
        mimeType2: String,
        type: MediaType,
        title: String,
        description: String,
        iconURL: String,
        shouldLoop: Boolean,
        listener: LaunchListener
    ) {
        playMedia(url2, mimeType2, type, null, 0L, title, description, iconURL, shouldLoop, listener, null)
    }

    override fun playMedia(
        mediaInfo: MediaInfo,
        shouldLoop: Boolean,
        listener: LaunchListener
    ) {
        // Starts playback from position zero.
        playMedia(mediaInfo,  0L, -1L, shouldLoop, listener)
    }

    override fun playMedia(
        mediaInfo: MediaInfo,
        startPosition: Long,
        duration: Long,
        shouldLoop: Boolean,
        listener: LaunchListener
    ) {
        // Only the first image's URL is used as the icon; with no images the icon is null.
        var image: ImageInfo? = null
        if (mediaInfo.getImages() != null && !mediaInfo.getImages().isEmpty()) {
            image = mediaInfo.getImages().get(0)
        }
        playMedia(
            mediaInfo.url, mediaInfo.mimeType, mediaInfo.type,
            mediaInfo.subtitleInfo, startPosition, mediaInfo.title, mediaInfo.description, if (image == null) null else image.getUrl(), shouldLoop, listener,
            mediaInfo.headers
        )
    }

    override fun displayImage(
        url: String,
        mimeType: String,
        title: String,
        description: String,
        iconURL: String,
        listener: LaunchListener
    ) {
        // Delegates to playMedia with the IMAGE type and looping off.
        playMedia(url, mimeType, MediaType.IMAGE, title, description, iconURL, false, listener)
    }

    override fun seek(position: Long, listener: ResponseListener<Any?>) {
        val seekUrl: Uri.Builder = getRequestUriBuilder("positionSet")
        // The position is sent in whole seconds, so 12345 ms becomes "12".
        seekUrl.appendQueryParameter("position", (position / 1000).toString() + "")
        sendCommand<Any?>(listener, seekUrl, true, false)
    }

    /**
     * Queues the listener under Position and sends positionGet; the reply comes back through the
     * throttled pipeline in parsePositionAndDuration.
     */
    override fun getPosition(listener: PositionListener) {
        val sub: URLServiceSubscription<PositionListener> =
            URLServiceSubscription<PositionListener>(this, POSITION_LISTENER_TAG, null, null)
        sub.addListener(listener)
        addPendingRequest(sub)
        sendCommand(listener, getRequestUriBuilder("positionGet"), true, false)
    }

    /**
     * Feeds each position event into positionPublisher. The first call also builds the pipeline
     * that resolves pending and subscribed Position and Duration listeners from the latest event.
     */
    private fun parsePositionAndDuration(state: JSONObject) {
        Log.w(RokuChannelService.Companion.TAG, "Parse position and duration")
        // position and duration updates are forwarded at most once a second
        if (positionThrottle == null) {
            // throttleLatest emits the first event at once, then the most recent event at the end
            // of each window, dropping those in between. The scheduler posts its work to the main
            // handler, so listeners are gathered on the main thread.
            positionThrottle = positionPublisher.doOnNext { }
                .throttleLatest(1000L, TimeUnit.MILLISECONDS, Schedulers.from { r -> UiUtils.getMainHandler().post(r) })
                .subscribe { json ->
                    val listeners: MutableList<PositionListener> =
                        getPendingRequest<PositionListener>(RokuChannelService.Companion.POSITION_LISTENER_TAG)
                    if (subscriptions.size > 0) {
                        for (subscription in subscriptions) {
                            if (subscription.target.equals(RokuChannelService.Companion.POSITION_LISTENER_TAG, ignoreCase = true)) {
                                run {
                                    var i: Int = 0
                                    val j: Int = subscription.listeners.size - 1
                                    while (i <= j) {
                                        listeners.add(subscription.listeners.get(i) as PositionListener)
                                        i++
                                    }
                                }
                            }
                        }
                    }

                    Log.w(RokuChannelService.Companion.TAG, "sending position ")
                    // Both values come from the same event: "position" goes to position listeners
                    // and "duration" goes to duration listeners.
                    getSecondInMillis(
                        json,
                        listeners,
                        "position"
                    )
                    val durationListeners: MutableList<DurationListener> =
                        getPendingRequest<DurationListener>(DURATION_LISTENER_TAG)
                    if (subscriptions.size > 0) {
                        for (subscription in subscriptions) {
                            if (subscription.target.equals(DURATION_LISTENER_TAG, ignoreCase = true)) {
                                run {
                                    var i: Int = 0
                                    val j: Int = subscription.listeners.size - 1
                                    while (i <= j) {
                                        durationListeners.add(subscription.listeners.get(i) as DurationListener)
                                        i++
                                    }
                                }
                            }
                        }
                    }
                    Log.w(RokuChannelService.Companion.TAG, "sending duration ")
                    getSecondInMillis(
                        json,
                        durationListeners,
                        "duration"
                    )
                }
        }
        positionPublisher.onNext(state)
    }

    /**
     * Reads a seconds value under the given key and sends it to listeners in milliseconds, so 42
     * becomes 42000. Without the key, each listener gets an error and an analytics event is sent.
     * The return value is in seconds, or null when the key is missing.
     */
    private fun getSecondInMillis(
        state: JSONObject,
        listeners: List<ResponseListener<Long>>,
        positionKey: String
    ): Long? {
        var duration: Long? = null
        if (state.has(positionKey)) {
            val position: Long = state.getLong(positionKey)
            duration = position
            for (listener in listeners) {
                Util.postSuccess(listener, 1000 * position)
            }
        } else {
            for (listener in listeners) {
                Util.postError(
                    listener,
                    ServiceCommandError("Error getting $positionKey")
                )
            }
            sendRokuError("roku_no_$positionKey", state)
        }
        return duration
    }

    /**
     * Uses the same positionGet command as getPosition. The listener waits under Duration and is
     * resolved from the "duration" key of the reply.
     */
    override fun getDuration(listener: DurationListener) {
        val sub: URLServiceSubscription<DurationListener> =
            URLServiceSubscription<DurationListener>(this, DURATION_LISTENER_TAG, null, null)
        sub.addListener(listener)
        addPendingRequest(sub)
        sendCommand(listener, getRequestUriBuilder("positionGet"), true, false)
    }

    override fun getPlayState(listener: PlayStateListener) {
        //note that postSuccess is called in parseVideoState
        val stateSubscribe: URLServiceSubscription<PlayStateListener> =
            URLServiceSubscription<PlayStateListener>(this, PLAY_STATE_LISTENER_TAG, null, null)
        stateSubscribe.addListener(listener)
        addPendingRequest(stateSubscribe)
        // The state command checks that the channel is running first. If it isn't, the service
        // disconnects and the queued listener stays unanswered.
        requestPlayState(listener)
    }

    private fun requestPlayState(listener: PlayStateListener?) {
        sendCommand(listener, getRequestUriBuilder("state"), true, true)
    }

    override fun canChangePlayRate(): Boolean {
        return false
    }

    override fun canSetSubtitlesOnTheFly(): Boolean {
        return false
    }

    override fun canZoomVideo(): Boolean {
        return false
    }

    override fun canRotateVideo(): Boolean {
        return false
    }

    /*
     * Media Control
     */
    override fun getMediaControlCapabilityLevel(): CapabilityPriorityLevel {
        return CapabilityPriorityLevel.NORMAL
    }

    /**
     * Play state subscribers receive every later state event that has no error code, alongside any
     * pending requests that event resolves.
     */
    override fun subscribePlayState(listener: PlayStateListener): ServiceSubscription<PlayStateListener> {
        val subscription: URLServiceSubscription<PlayStateListener> =
            URLServiceSubscription<PlayStateListener>(this, PLAY_STATE_LISTENER_TAG, null, null)
        subscription.addListener(listener)
        addSubscription(subscription)
        return subscription
    }

    override fun subscribePosition(listener: PositionListener): ServiceSubscription<PositionListener> {
        val subscription: URLServiceSubscription<PositionListener> =
            URLServiceSubscription<PositionListener>(this, POSITION_LISTENER_TAG, null, null)
        subscription.addListener(listener)
        addSubscription(subscription)
        return subscription
    }

    override fun subscribeDuration(listener: DurationListener): ServiceSubscription<DurationListener> {
        val subscription: URLServiceSubscription<DurationListener> =
            URLServiceSubscription<DurationListener>(this, DURATION_LISTENER_TAG, null, null)
        subscription.addListener(listener)
        addSubscription(subscription)
        return subscription
    }

    /**
     * Sends stop after the running-app check; no pending holder is queued for it.
     */
    override fun stop(listener: ResponseListener<Any?>) {
        sendCommand(listener, getRequestUriBuilder("stop"), true, true)
    }

    override fun sendMessage(
        message: String,
        listener: ResponseListener<Any?>
    ) {
        throw UnsupportedOperationException()
    }

    /**
     * Sends the command without a listener, without the running-app check and without expecting a
     * callback.
     */
    override fun setCurrentAudioTrack(
        trackInfo: TrackInfo,
        currentMediaInfo: MediaInfo
    ) {
        val RequestUrl: Uri.Builder = getRequestUriBuilder("audioTrackSet")
        RequestUrl.appendQueryParameter("track", trackInfo.getTrack())
        sendCommand<Void>(null, RequestUrl, false, false)
    }

    override fun setCurrentTextTrack(trackInfo: TrackInfo?, currentMediaInfo: MediaInfo?) {
        val RequestUrl: Uri.Builder = getRequestUriBuilder("textTrackSet")
        RequestUrl.appendQueryParameter("track", trackInfo?.getTrack())
        sendCommand<Void>(null, RequestUrl, false, false)
    }

    /**
     * Message subscription is not offered; callers always get null.
     */
    override fun subscribeMessageReceived(messageReceivedListener: MessageReceivedListener): ServiceSubscription<MessageReceivedListener>? {
        return null
    }

    private fun addSubscription(subscription: URLServiceSubscription<*>) {
        subscriptions.add(subscription)
    }

    /**
     * Gathers the listeners of every pending holder whose tag matches, ignoring case, and removes
     * those holders, so each pending request is answered once. It iterates over a copy, so a
     * concurrent add from another thread doesn't disturb the loop. Listeners are cast to T without
     * a check, so a holder queued under the wrong tag fails only where its listener is used.
     */
    private fun <T> getPendingRequest(listenerName: String): MutableList<T> {
        val requests: MutableList<T> = ArrayList<T>()
        val tmpPending: ArrayList<URLServiceSubscription<*>> =
            ArrayList<URLServiceSubscription<*>>(
                pendingRequests
            )
        if (tmpPending.size > 0) {
            val toRemove: ArrayList<URLServiceSubscription<*>> =
                ArrayList<URLServiceSubscription<*>>()

            for (subscription in tmpPending) {
                if (subscription.getTarget().equals(listenerName, ignoreCase = true)) {
                    for (i in 0..<subscription.getListeners().size) {
                        requests.add(subscription.getListeners().get(i) as T)
                        toRemove.add(subscription)
                    }
                }
            }
            pendingRequests.removeAll(toRemove)
        }
        return requests
    }

    override fun isChromecastSDK2(): Boolean {
        return false
    }

    override fun isChromecastSDK3(): Boolean {
        return false
    }

    override fun isShouldTintResource(): Boolean {
        return false
    }

    /**
     * Starts from the base class's capabilities, adds all MediaPlayer and MediaControl
     * capabilities, then adds four more capability strings.
     */
    override fun updateCapabilities() {
        super.updateCapabilities()
        val capabilities: MutableList<String?> = ArrayList<String?>(capabilities)
        Collections.addAll(capabilities, *MediaPlayer.Capabilities)
        Collections.addAll(capabilities, *MediaControl.Capabilities)
        capabilities.add("MediaPlayer.Play.VideoAtPosition")
        capabilities.add("MediaPlayer.Subtitle.WebVTT")
        capabilities.add("MediaControl.Position.Subscribe")
        capabilities.add("MediaControl.Duration.Subscribe")
        setCapabilities(capabilities)
    }

    override fun zoom(factor: Float) {
        val RequestUrl: Uri.Builder = getRequestUriBuilder("zoom")
        RequestUrl.appendQueryParameter("value", factor.toString() + "")
        sendCommand<Void>(null, RequestUrl, false, false)
    }

    override fun canZoomImage(): Boolean {
        return true
    }

    override fun setPlaybackRate(rate: Double, listener: ResponseListener<Any?>) {
        throw UnsupportedOperationException()
    }

    companion object {
        const val ID: String =
            "Roku Channel"
        val SERVICE_FILTER: String = "roku:ecp_channel"

        /**
         * Log tag: the class's simple name.
         */
        val TAG: String = RokuChannelService::class.java.getSimpleName()

        val UUID_END: String = "_roku_channel"
        protected val ERROR_CODE_TAG: String = "errorcode"
        private val PRIVATE_ROKU_CHANNEL_ID: String =
            "253530"
        private val ROKU_CHANNEL_ID: String = "259656"
        val PLAY_STATE_LISTENER_TAG: String = "PlayState"
        const val CHANNEL_FAILED_TO_INSTALL: Int = 5473274
        private val PLAY_COMMAND_LISTENER_TAG: String = "MediaLaunch"
        private val DEVICE_INFO_LISTENER_TAG: String = "DeviceInfo"
        private val CHANNEL_READY_LISTENER_TAG: String = "ChannelReady"
        val POSITION_LISTENER_TAG: String = "Position"
        private val DURATION_LISTENER_TAG: String = "Duration"
        private val MEDIA_INFO_LISTENER_TAG: String = "MediaInfo"
        /**
         * Returns the beta ID when isBetaChannel is true and the production ID otherwise.
         */
        fun getChannelID(isBetaChannel: Boolean): String {
            val id: String = if (isBetaChannel) PRIVATE_ROKU_CHANNEL_ID else ROKU_CHANNEL_ID
            DebugFlags.isDebugEnabled()
            return id
        }

        fun isRokuChannelID(appInfo: AppInfo, isBetaChannel: Boolean): Boolean {
            return isRokuChannelID(appInfo, getChannelID(isBetaChannel))
        }

        /**
         * Case-insensitive prefix test that is true when the channel ID starts with the app's ID,
         * so an app ID of "2596" matches "259656". appInfo.id must not be null, or the !! throws.
         */
        fun isRokuChannelID(appInfo: AppInfo, id: String): Boolean {
            return id.lowercase(Locale.getDefault()).startsWith(appInfo.id!!.lowercase(Locale.getDefault()))
        }

        /**
         * Pairs the service ID with SERVICE_FILTER so discovery can match devices to this service.
         */
        @JvmStatic
        fun discoveryFilter(): DiscoveryFilter {
            return DiscoveryFilter(ID, RokuChannelService.Companion.SERVICE_FILTER)
        }
    }
}
