/*
 * Drives a media receiver that polls a servlet for work: outgoing actions become
 * WebReceiverCommand objects queued on WebReceiverIOServlet, and the receiver's replies come back
 * through the remoteCommandListener callbacks. A call that expects an answer parks its listener in
 * pendingRequests under a target string. Each reply event removes and notifies the matching
 * pending listeners once, and also notifies every long-lived listener in subscriptions with the
 * same target. connect has to run first, since it registers the callback object that receives
 * replies; disconnect unregisters it, clears the client ID and informs the device listener. Reply
 * handlers move onto the UI thread before reading the shared lists.
 */
package com.connectsdk.service

import android.text.TextUtils
import android.util.Log
import androidx.annotation.UiThread
import com.connectsdk.core.ImageInfo
import com.connectsdk.core.MediaInfo
import com.connectsdk.core.MediaInfo.MediaType
import com.connectsdk.core.SubtitleInfo
import com.connectsdk.core.TrackInfo
import com.connectsdk.core.Util
import com.connectsdk.device.ConnectableDevice
import com.connectsdk.service.DeviceService.DeviceServiceListener
import com.connectsdk.service.WebReceiverIOServlet.RemoteCommandListener
import com.connectsdk.service.WebReceiverIOServlet.WebReceiverCommand
import com.connectsdk.service.capability.CapabilityMethods
import com.connectsdk.service.capability.CapabilityMethods.CapabilityPriorityLevel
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
import com.connectsdk.service.capability.VolumeControl
import com.connectsdk.service.capability.VolumeControl.MuteListener
import com.connectsdk.service.capability.VolumeControl.VolumeListener
import com.connectsdk.service.capability.WebAppLauncher
import com.connectsdk.service.capability.listeners.ResponseListener
import com.connectsdk.service.command.ServiceCommandError
import com.connectsdk.service.command.ServiceSubscription
import com.connectsdk.service.command.URLServiceSubscription
import com.connectsdk.service.config.ServiceConfig
import com.connectsdk.service.config.ServiceDescription
import com.connectsdk.service.sessions.LaunchSession
import com.connectsdk.service.sessions.LaunchSession.LaunchSessionType
import com.google.gson.JsonObject
import com.bratavex.android.utils.ImageUtils
import com.bratavex.android.utils.NetUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.ColorHelper
import unnamed.AppUtils
import unnamed.HlsPlaylistProxy
import unnamed.UiUtils
import java.util.Collections
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Abstract base for receiver-backed services. It implements MediaPlayer, MediaControl and
 * VolumeControl on top of the servlet's command queue, so it must be subclassed before it can be
 * instantiated.
 */
abstract class AbstractReceiverService(
    description: ServiceDescription?,
    config: ServiceConfig?,
) : DeviceService(description, config), MediaPlayer, MediaControl, VolumeControl {
    /**
     * ID of the receiver client that claimed the connection. It stays null until awaitingCommand
     * runs while disconnected, and disconnect resets it to null; while it is null, verifyClientID
     * accepts any client.
     */
    private var connectedClientID: String? = null
    /**
     * One-shot listeners keyed by target. getPendingRequest removes a matched entry when its reply
     * is dispatched, so each listener here fires at most once. The list is synchronized because
     * entries are added from callers' threads (playMedia adds from an IO coroutine) and drained on
     * the UI thread.
     */
    var pendingRequests: MutableList<URLServiceSubscription<*>> =
        Collections.synchronizedList<URLServiceSubscription<*>>(ArrayList())
    /**
     * Long-lived listeners keyed by target. They stay in the list until unsubscribe and are
     * notified on every matching event, next to any pending one-shot listeners.
     */
    var subscriptions: MutableList<URLServiceSubscription<*>> =
        Collections.synchronizedList<URLServiceSubscription<*>>(ArrayList())

    /**
     * Last device string reported by the receiver through onDeviceInfo; it is written only through
     * setCurrentDeviceInfo.
     */
    var deviceInfo: String? = null
        private set

    /**
     * Rate last requested through setPlaybackRate and returned by getCurrentPlaybackRate. It is
     * stored locally and never read back from the receiver; it starts at normal speed 1.0.
     */
    var lastPlaybackRate = 1.0f
    /**
     * Callback object that connect registers with the servlet. The servlet calls it when a client
     * polls and when the receiver reports events, and disconnect removes it again.
     */
    private val remoteCommandListener: RemoteCommandListener = object : RemoteCommandListener {
        // Decides whether a polling client may take commands. The first client to poll while the
        // service is disconnected claims the connection, its ID is stored and the connection is
        // reported. A client whose ID matches the stored one is accepted again, and other clients
        // get false.
        override fun awaitingCommand(clientId: String?): Boolean {
            return if (!this@AbstractReceiverService.connected) {
                Log.i(TAG, "Not connected, setting to connected $clientId")
                this@AbstractReceiverService.connected = true
                this@AbstractReceiverService.connectedClientID = clientId
                // Empties the servlet's command queue before the new client is served, so commands
                // queued before this connection are not handed to it.
                WebReceiverIOServlet.clearCommandsForFreshConnect()
                reportConnected(this@AbstractReceiverService.connected)
                true
            } else if (this@AbstractReceiverService.connected && (clientId == null && this@AbstractReceiverService.connectedClientID == null) || (clientId == this@AbstractReceiverService.connectedClientID)) {
                Log.i(TAG, "Already connected to $clientId")
                true
            } else {
                Log.w(TAG, "Returning false on connect for $clientId")
                false
            }
        }

        // Requires both the connected flag and a stored client ID. A connection claimed with a
        // null clientId therefore reports false here, while the service's own isConnected returns
        // true.
        override fun isConnected(): Boolean {
            return this@AbstractReceiverService.connected && this@AbstractReceiverService.connectedClientID != null
        }

        // Accepts any client while no ID is stored, for example before the first connection or
        // after disconnect. Once an ID is stored, only an exact match passes.
        override fun verifyClientID(clientId: String?): Boolean {
            return this@AbstractReceiverService.connectedClientID == null || connectedClientID == clientId
        }

        // Gathers the one-shot GET_MEDIA listeners, which are removed from pendingRequests as they
        // are gathered, and adds every GET_MEDIA subscriber. The same info object is then posted
        // to each of them.
        override fun onMediaInfoUpdated(info: MediaInfo) {
            UiUtils.runOnUiThread {
                val listeners: MutableList<MediaInfoListener> =
                    getPendingRequest<MediaInfoListener>(GET_MEDIA)

                if (this@AbstractReceiverService.subscriptions.size > 0) {
                    for (subscription in this@AbstractReceiverService.subscriptions) {
                        if (subscription.target.equals(GET_MEDIA, ignoreCase = true)) {
                            for (i in subscription.listeners.indices) {
                                listeners.add(subscription.listeners[i] as MediaInfoListener)
                            }
                        }
                    }
                }

                for (listener in listeners) {
                    Util.postSuccess(listener, info)
                }
            }
        }

        // A single receiver event answers two targets: currentTime goes to POSITION_GET listeners
        // and totalTime goes to DURATION_GET listeners. getDuration sends the positionGet command
        // but registers under DURATION_GET, which is why its reply is routed through this handler.
        override fun onPositionEvent(currentTime: Long, totalTime: Long) {
            UiUtils.runOnUiThread {
                run {
                    val listeners: MutableList<PositionListener> =
                        getPendingRequest<PositionListener>(
                            POSITION_GET
                        )

                    if (this@AbstractReceiverService.subscriptions.size > 0) {
                        for (subscription in this@AbstractReceiverService.subscriptions) {
                            if (subscription.target.equals(POSITION_GET, ignoreCase = true)) {
                                for (i in subscription.listeners.indices) {
                                    listeners.add(subscription.listeners[i] as PositionListener)
                                }
                            }
                        }
                    }

                    for (listener in listeners) {
                        Util.postSuccess(listener, currentTime)
                    }
                }


                // Same drain-and-merge as the position block, but for duration. A pending
                // getDuration listener is used up by the first position event after it was queued.
                // For example, currentTime 30000 and totalTime 120000 give position listeners
                // 30000 and duration listeners 120000.
                run {
                    val listeners: MutableList<DurationListener> =
                        getPendingRequest<DurationListener>(
                            DURATION_GET
                        )

                    if (this@AbstractReceiverService.subscriptions.size > 0) {
                        for (subscription in this@AbstractReceiverService.subscriptions) {
                            if (subscription.target.equals(DURATION_GET, ignoreCase = true)) {
                                for (i in subscription.listeners.indices) {
                                    listeners.add(subscription.listeners[i] as DurationListener)
                                }
                            }
                        }
                    }

                    for (listener in listeners) {
                        Util.postSuccess(listener, totalTime)
                    }
                }
            }
        }

        // Play state uses the getMedia command on the wire (see getPlayState) but is matched under
        // its own PLAY_STATE_LISTENER_TAG target. Because of that, getMediaInfo listeners and
        // getPlayState listeners do not use up each other's entries.
        override fun onStateEvent(state: PlayStateStatus) {
            UiUtils.runOnUiThread {
                val listeners: MutableList<PlayStateListener> =
                    getPendingRequest<PlayStateListener>(PLAY_STATE_LISTENER_TAG)

                if (this@AbstractReceiverService.subscriptions.size > 0) {
                    for (subscription in this@AbstractReceiverService.subscriptions) {
                        if (subscription.target.equals(PLAY_STATE_LISTENER_TAG, ignoreCase = true)) {
                            for (i in subscription.listeners.indices) {
                                listeners.add(subscription.listeners[i] as PlayStateListener)
                            }
                        }
                    }
                }

                for (listener in listeners) {
                    Util.postSuccess(listener, state)
                }
            }
        }

        // Volume arrives as a Double and is narrowed to Float before it is posted, to match what
        // VolumeListener receives.
        override fun onVolumeEvent(volume: Double) {
            UiUtils.runOnUiThread {
                val listeners: MutableList<VolumeListener> =
                    getPendingRequest<VolumeListener>(VOLUME_SUBSCRIPTION_TAG)

                if (this@AbstractReceiverService.subscriptions.size > 0) {
                    for (subscription in this@AbstractReceiverService.subscriptions) {
                        if (subscription.target.equals(
                                VOLUME_SUBSCRIPTION_TAG,
                                ignoreCase = true
                            )
                        ) {
                            for (i in subscription.listeners.indices) {
                                listeners.add(subscription.listeners[i] as VolumeListener)
                            }
                        }
                    }
                }

                for (listener in listeners) {
                    Util.postSuccess(listener, volume.toFloat())
                }
            }
        }

        // Only pending loadMedia listeners are answered here; subscriptions are not consulted. All
        // waiting launch listeners share one LaunchSession of type Media that points back to this
        // service, and nothing happens when no load is pending.
        override fun onMediaLoaded() {
            UiUtils.runOnUiThread {
                val pendingRequests: MutableList<LaunchListener> =
                    getPendingRequest<LaunchListener>(LOAD_MEDIA)

                if (pendingRequests.isNotEmpty()) {
                    val launchSession: LaunchSession = LaunchSession()
                    launchSession.service = this@AbstractReceiverService
                    launchSession.sessionType = LaunchSessionType.Media

                    for (listener in pendingRequests) {
                        Util.postSuccess(listener, MediaLaunchObject(launchSession, this@AbstractReceiverService))
                    }
                }
            }
        }

        // Errors go only to pending loadMedia listeners, which are removed in the process. An
        // error that arrives with no load pending is dropped. Each listener gets a
        // ServiceCommandError built from code, errorDesc and msg.
        override fun onErrorEvent(code: Int, msg: String, errorDesc: String?) {
            UiUtils.runOnUiThread {
                val listeners: MutableList<LaunchListener> =
                    getPendingRequest<LaunchListener>(LOAD_MEDIA)

                if (listeners.isNotEmpty()) {
                    for (listener in listeners) {
                        Util.postError(listener, ServiceCommandError(code, errorDesc, msg))
                    }
                }
            }
        }

        // Reports a possible autoplay failure to the DeviceServiceListener, if one is set; pending
        // requests are left untouched.
        override fun onAutoPlayFailed(errorCode: Int, errorMsg: String) {
            UiUtils.runOnUiThread {
                Log.w(
                    TAG,
                    "Autoplay might have failed $errorCode : $errorMsg"
                )
                listener?.onFailedToAutoPlay(this@AbstractReceiverService)
            }
        }

        // The device string is stored on the UI thread, the same thread as the other event
        // handlers.
        override fun onDeviceInfo(deviceInfo: String) {
            UiUtils.runOnUiThread { setCurrentDeviceInfo(deviceInfo) }
        }

        // Checks whether the receiver is still alive after it missed a poll, by racing a
        // getPlayState probe against a one-shot timer. A state reply cancels the timer. An error
        // reply, or the timer firing first, calls disconnect(false).
        override fun receiverMissedCall() {
            UiUtils.runOnUiThread {
                Log.w(
                    TAG,
                    "Call was missed, disconnect after check"
                )
                // the receiver gets 20 seconds to answer the state check, else it is disconnected
                val disconnectTimer = Timer()
                disconnectTimer.schedule(
                    object : TimerTask() {
                        override fun run() {
                            // Cancelling the Timer from inside its own task lets the Timer's
                            // background thread end once this single run finishes.
                            disconnectTimer.cancel()
                            disconnect(false)
                        }
                    },
                    20000
                )
                // The probe is queued as a pending PLAY_STATE_LISTENER_TAG request, so it is
                // settled by the next onStateEvent or by an error path.
                getPlayState(
                    object : PlayStateListener {
                        override fun onSuccess(status: PlayStateStatus?) {
                            disconnectTimer.cancel()
                        }

                        // The timer is cancelled before disconnecting so that it cannot fire a
                        // second disconnect afterwards.
                        override fun onError(error: ServiceCommandError?) {
                            disconnectTimer.cancel()
                            disconnect(false)
                        }
                    }
                )
            }
        }

        // Ignored when the service is already disconnected, so a repeated event does not run
        // disconnect again or post another disconnect message.
        override fun onDisconnected() {
            UiUtils.runOnUiThread {
                if (this@AbstractReceiverService.connected) {
                    Log.w(TAG, "Got disconnected event")
                    disconnect(false)
                }
            }
        }

        // Only logs and forwards to the DeviceServiceListener; the current media and the pending
        // requests are not affected.
        override fun onSubtitleLoadFailed(errorCode: Int, errorMsg: String) {
            UiUtils.runOnUiThread {
                Log.w(
                    TAG,
                    "onSubtitleLoadFailed might have failed $errorCode : $errorMsg"
                )
                listener?.onSubtitleLoadFailed(this@AbstractReceiverService)
            }
        }

        // Same pattern as the autoplay and subtitle failures: log, then notify the
        // DeviceServiceListener if one is set.
        override fun onFullscreenFailed(errorCode: Int, errorMsg: String) {
            UiUtils.runOnUiThread {
                Log.w(
                    TAG,
                    "Fullscreen might have failed $errorCode : $errorMsg"
                )
                listener?.onFailedToGoFullScreen(this@AbstractReceiverService)
            }
        }
    }

    override fun getCurrentPlaybackRate(): Float {
        return lastPlaybackRate
    }

    /**
     * Wraps a single listener in a URLServiceSubscription keyed by target and appends it to
     * pendingRequests, where the next matching reply will find it.
     */
    private fun <T : ResponseListener<*>?> addPendingRequest(listener: T?, target: String): URLServiceSubscription<T> {
        val subscription = URLServiceSubscription<T>(this, target, null, null)
        subscription.addListener(listener)
        addPendingRequest(subscription)
        return subscription
    }

    private fun addPendingRequest(subscription: URLServiceSubscription<out ResponseListener<*>?>):
            URLServiceSubscription<out ResponseListener<*>?> {
        pendingRequests.add(subscription)
        return subscription
    }

    /**
     * Used by the subscribe methods. Unlike pending requests, these entries survive dispatch and
     * leave the list only through unsubscribe.
     */
    private fun addSubscription(subscription: URLServiceSubscription<out ResponseListener<*>?>):
            URLServiceSubscription<out ResponseListener<*>?> {
        subscriptions.add(subscription)
        return subscription
    }

    /**
     * Divides the 0..255 value from ImageUtils.getAlpha by 255 to get an opacity from 0 to 1. For
     * example, 128 gives about 0.502 and 255 gives 1.0.
     */
    private fun getBackgroundOpacity(backgroundColor: Int): Float {
        return ImageUtils.getAlpha(backgroundColor).toFloat() / 255
    }

    /**
     * Removes and returns every pending listener whose target matches, ignoring case, in queue
     * order; the result is an empty list when nothing matches. The scan and the removal happen
     * under the list's lock, so a concurrent addPendingRequest cannot change the list partway
     * through. The cast to T is unchecked, so each caller must pass the target whose listeners are
     * really of type T.
     */
    @UiThread
    private fun <T> getPendingRequest(target: String): MutableList<T> {
        val listeners: MutableList<T> = ArrayList()

        if (this@AbstractReceiverService.pendingRequests.size > 0) {
            val toBeRemoved: MutableList<URLServiceSubscription<*>> = ArrayList()

            synchronized(this@AbstractReceiverService.pendingRequests) {
            for (subscription in this@AbstractReceiverService.pendingRequests) {
                if (subscription.target.equals(target, ignoreCase = true)) {
                    for (i in subscription.listeners.indices) {
                        listeners.add(subscription.listeners[i] as T)
                        // The subscription is added once per listener it holds. removeAll deletes
                        // every entry equal to any item, so adding the same subscription more than
                        // once has no extra effect.
                        toBeRemoved.add(subscription)
                    }
                }
            }

            this@AbstractReceiverService.pendingRequests.removeAll(toBeRemoved)
            }
        }

        return listeners
    }

    /**
     * Logs with a throwaway exception to record the caller's stack. Then, on the UI thread, it
     * disconnects every other connected service of the owning ConnectableDevice that is not a
     * receiver service, and finally reports this service's disconnect to the listener with a null
     * error.
     */
    private fun postDisconnectMessage() {
        Log.i(
            TAG,
            "postDisconnectMessage " + serviceDescription.friendlyName,
            Exception("Just for trace")
        )
        Util.runOnUI(Runnable {
            val deviceListener: DeviceServiceListener? = this@AbstractReceiverService.getListener()

            if (deviceListener is ConnectableDevice) {
                val services = deviceListener.services

                for (service in services) {
                    // Receiver services are skipped, and that includes this one, so the loop never
                    // calls disconnect on itself and recurses back here.
                    if (service !is AbstractReceiverService) {
                        if (service.isConnected) {
                            service.disconnect(false)
                        }
                    }
                }
            }

            deviceListener?.onDisconnect(this@AbstractReceiverService, null)
        })
    }

    private fun setCurrentDeviceInfo(deviceInfo: String?) {
        this.deviceInfo = deviceInfo
    }

    /**
     * Entry point for code in the same module; the target defaults to the command name.
     */
    internal fun <T : ResponseListener<*>?> sendCommand(
        cmd: WebReceiverCommand,
        listener: T?
    ) {
        sendCommand(cmd, listener, null)
    }

    /**
     * When a listener is given, it is queued under target before the command reaches the servlet;
     * if target is null, the command's own name is used. Registering first means a reply cannot
     * come back before its listener is listed. With a null listener, the command is sent with no
     * reply expected.
     */
    private fun <T : ResponseListener<*>?> sendCommand(
        cmd: WebReceiverCommand,
        listener: T?,
        target: String?
    ) {
        if (listener != null) {
            var target = target
            if (target == null) {
                target = cmd.command
            }
            addPendingRequest<T>(listener, target!!)
        }

        WebReceiverIOServlet.addCommand(cmd)
    }

    /**
     * For commands the receiver does not acknowledge. The command goes out with no pending entry,
     * and the caller's listener, if any, gets an immediate success with null. That success only
     * means the command was queued.
     */
    private fun <T : ResponseListener<*>?> sendCommandWithoutExpectingCallback(
        cmd: WebReceiverCommand,
        listener: T?
    ) {
        sendCommand(cmd, null as T)

        if (listener != null) {
            Util.postSuccess(listener as ResponseListener<Any?>, null)
        }
    }

    /**
     * Only registers the callback. The connection itself comes about later, when a client polls
     * and awaitingCommand accepts it.
     */
    override fun connect() {
        WebReceiverIOServlet.setListener(this.remoteCommandListener)
    }

    /**
     * With fromReceiver true, a disconnect command with reason app is queued first for the
     * receiver to pick up. Local state is reset in every case and the disconnect message is
     * posted. pendingRequests and subscriptions are left as they are.
     */
    override fun disconnect(fromReceiver: Boolean) {
        if (fromReceiver) {
            val cmd = WebReceiverCommand("disconnect")
            cmd.addParam("reason", "app")

            sendCommand<ResponseListener<out Any?>?>(cmd, null)
        }

        WebReceiverIOServlet.removeListener(this.remoteCommandListener)
        connected = false
        this.connectedClientID = null
        postDisconnectMessage()
    }

    /**
     * Unless forceDisconnect is set, a play-state probe decides the outcome: an error reply
     * removes the service, while any state reply keeps it and is only logged. Both removal paths
     * pass false as the last argument.
     */
    override fun disconnectBecauseServiceWasRemovedWithAvailableCheck(
        description: ServiceDescription,
        device: ConnectableDevice,
        forceDisconnect: Boolean
    ) {
        if (forceDisconnect) {
            Log.w(TAG, "Force remove $description")
            disconnectBecauseServiceWasRemovedWithoutCheck(description, device, false)
        } else {
            getPlayState(object : PlayStateListener {
                override fun onError(error: ServiceCommandError?) {
                    Log.w(TAG, "Disconnecting ", error)
                    AppUtils.logMessage("Got state an error, disconnecting$error")
                    disconnectBecauseServiceWasRemovedWithoutCheck(description, device, false)
                }

                override fun onSuccess(status: PlayStateStatus?) {
                    AppUtils.logMessage(
                        "Got state on service removed, ignoring disconnect " + status
                    )
                }
            })
        }
    }

    override fun displayImage(mediaInfo: MediaInfo, listener: LaunchListener) {
        throw UnsupportedOperationException()
    }

    override fun displayImage(url: String, mimeType: String, title: String, description: String, iconSrc: String, listener: LaunchListener) {
        throw UnsupportedOperationException()
    }

    /**
     * Unsupported actions either post notSupported to the listener, as here, or throw
     * UnsupportedOperationException, depending on the method.
     */
    override fun fastForward(listener: ResponseListener<Any?>) {
        Util.postError(listener, ServiceCommandError.notSupported())
    }

    /**
     * Sends positionGet but registers the listener under DURATION_GET, so onPositionEvent answers
     * it with totalTime.
     */
    override fun getDuration(listener: DurationListener) {
        val cmd = WebReceiverCommand("positionGet")
        sendCommand<DurationListener?>(cmd, listener, DURATION_GET)
    }

    override fun getMediaControlCapabilityLevel(): CapabilityPriorityLevel {
        return CapabilityPriorityLevel.HIGH
    }

    /**
     * The info argument is not sent; the listener receives whatever media the receiver reports.
     */
    override fun getMediaInfo(info: MediaInfo?, listener: MediaInfoListener) {
        val cmd = WebReceiverCommand(GET_MEDIA)
        sendCommand<MediaInfoListener?>(cmd, listener)
    }

    override fun getMediaPlayerCapabilityLevel(): CapabilityPriorityLevel {
        return CapabilityPriorityLevel.HIGH
    }

    override fun getMute(listener: MuteListener) {
        throw UnsupportedOperationException()
    }

    /**
     * Sends the same wire command as getMediaInfo but registers under a different target;
     * onStateEvent settles it.
     */
    override fun getPlayState(listener: PlayStateListener) {
        val cmd = WebReceiverCommand(GET_MEDIA)
        sendCommand<PlayStateListener?>(cmd, listener, PLAY_STATE_LISTENER_TAG)
    }

    override fun getPosition(listener: PositionListener) {
        val cmd = WebReceiverCommand(POSITION_GET)
        sendCommand<PositionListener?>(cmd, listener)
    }

    /**
     * Maps each implemented capability interface to its level. WebAppLauncher and any other class
     * fall through to NOT_SUPPORTED.
     */
    override fun getPriorityLevel(clazz: Class<out CapabilityMethods>): CapabilityPriorityLevel {
        if (clazz == MediaPlayer::class.java) {
            return this.mediaPlayerCapabilityLevel
        }

        if (clazz == MediaControl::class.java) {
            return this.mediaControlCapabilityLevel
        }

        if (clazz == VolumeControl::class.java) {
            return this.volumeControlCapabilityLevel
        }

        if (clazz == WebAppLauncher::class.java) {
            // WebAppLauncher is not reported as supported
        }

        return CapabilityPriorityLevel.NOT_SUPPORTED
    }

    override fun getVolume(listener: VolumeListener) {
        val cmd = WebReceiverCommand("volumeGet")
        sendCommand<VolumeListener?>(cmd, listener, VOLUME_SUBSCRIPTION_TAG)
    }

    override fun getVolumeControl(): VolumeControl? {
        return this
    }

    override fun getVolumeControlCapabilityLevel(): CapabilityPriorityLevel {
        return CapabilityPriorityLevel.HIGH
    }

    override fun isConnectable(): Boolean {
        return true
    }

    /**
     * Checks only the flag, which is looser than remoteCommandListener.isConnected because that
     * one also requires a client ID.
     */
    override fun isConnected(): Boolean {
        return connected
    }

    override fun next(listener: ResponseListener<Any?>) {
        Util.postError(listener, ServiceCommandError.notSupported())
    }

    /**
     * Sent with no reply expected: the listener succeeds as soon as the command is queued.
     */
    override fun pause(listener: ResponseListener<Any?>) {
        val cmd = WebReceiverCommand("pause")
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(cmd, listener)
    }

    override fun play(listener: ResponseListener<Any?>) {
        val cmd = WebReceiverCommand("play")
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(cmd, listener)
    }

    /**
     * Delegates with start 0 and end -1. The overload it calls does not forward the end position.
     */
    override fun playMedia(mediaInfo: MediaInfo, shouldLoop: Boolean, listener: LaunchListener) {
        playMedia(mediaInfo, 0, -1, shouldLoop, listener)
    }

    override fun playMedia(
        mediaInfo: MediaInfo,
        startPosition: Long,
        endPosition: Long,
        shouldLoop: Boolean,
        listener: LaunchListener
    ) {
        val mediaUrl = mediaInfo.url
        val subtitleInfo = mediaInfo.subtitleInfo
        val mimeType = mediaInfo.mimeType
        val title = mediaInfo.title
        val description = mediaInfo.description

        var iconSrc: String? = null
        // Only the first image becomes the poster; when the list is null or empty, no poster is
        // sent.
        if ((mediaInfo.images != null) && (mediaInfo.images.size > 0)) {
            iconSrc = (mediaInfo.images[0] as ImageInfo).url
        }

        val mediaType = mediaInfo.type
        val hlsOptions = mediaInfo.hlsAnalysis
        val isCors = mediaInfo.isCorsOn
        val corsServer = mediaInfo.corsIP
        val headers = mediaInfo.headers

        playMedia(
            mediaUrl,
            startPosition,
            mimeType,
            mediaType,
            title,
            description,
            iconSrc,
            shouldLoop,
            subtitleInfo,
            listener,
            hlsOptions,
            isCors,
            corsServer,
            headers
        )
    }

    override fun playMedia(url: String, mimeType: String, type: MediaType, title: String, description: String, iconSrc: String, shouldPlay: Boolean, listener: LaunchListener) {
        throw UnsupportedOperationException()
    }

    /**
     * Builds and queues the loadMedia command on an IO coroutine, because the cookie lookup
     * suspends, and returns before the command is queued. The launch listener is answered later by
     * onMediaLoaded or onErrorEvent, or right away with error 1252 when the service is not
     * connected. shouldPlay, title, description and hlsStreamData are not sent.
     */
    fun playMedia(
        mediaUrl: String?,
        startPosition: Long,
        mimeType: String?,
        type: MediaType,
        title: String?,
        description: String?,
        iconSrc: String?,
        shouldPlay: Boolean,
        subtitleInfo: SubtitleInfo?,
        listener: LaunchListener,
        hlsStreamData: HlsPlaylistProxy.PlaylistInfo?,
        isCorsOn: Boolean,
        corsServer: String?,
        passedHeaders: Map<String, String>
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            if (!this@AbstractReceiverService.isConnected()) {
                val error: ServiceCommandError =
                    ServiceCommandError(1252, "Not connected", null)
                Util.postError(listener, error)


                // Runs the full disconnect, which resets state and posts the disconnect message
                // even if the service was already disconnected.
                disconnect(false)
                return@launch
            }

            // every video type is passed to the receiver as video/mp4
            var mimeType = mimeType
            // The check is by prefix, ignoring case. For example, video/webm and VIDEO/X-MATROSKA
            // become video/mp4, while audio/mpeg and null pass through unchanged.
            if ((mimeType != null) && mimeType.lowercase(Locale.getDefault())
                    .startsWith("video/")
            ) {
                mimeType = "video/mp4"
            }

            val cmd = WebReceiverCommand(LOAD_MEDIA)
                .addParam("media", type.name.lowercase(Locale.getDefault()))
                .addParam("url", mediaUrl)
                .addParam("position", startPosition)
                .addParam("mimeType", mimeType)
                .addParam("corsOn", isCorsOn)
                .addParam("corsServer", corsServer)

            // Caller headers are copied into a JSON object. A cookie from the cookie store
            // replaces any caller header named exactly Cookie, because addProperty overwrites a
            // member with the same name.
            val headers = JsonObject()
            for (header in passedHeaders.keys) {
                headers.addProperty(header, passedHeaders[header])
            }

            var cookie: String? = null

            //add the cookie
            if (mediaUrl != null) {
                cookie = NetUtils.getCookieOnSuspend(mediaUrl)
            }

            if (!TextUtils.isEmpty(cookie)) {
                headers.addProperty("Cookie", cookie)
            }

            // The headers param is sent only when it is non-empty, so an empty header map with no
            // cookie leaves it out.
            if (headers.size() > 0) {
                cmd.addParam("headers", headers)
            }

            if (!TextUtils.isEmpty(iconSrc)) {
                cmd.addParam("poster", iconSrc)
            }

            if ((subtitleInfo != null) && !TextUtils.isEmpty(subtitleInfo.url)) {
                cmd.addParam("subtitle", subtitleInfo.url)
            }

            // The launch listener is queued under LOAD_MEDIA, which is the target that
            // onMediaLoaded and onErrorEvent drain.
            sendCommand<LaunchListener?>(cmd, listener)
        }
    }

    override fun previous(listener: ResponseListener<Any?>) {
        Util.postError(listener, ServiceCommandError.notSupported())
    }

    /**
     * Sent with no reply expected; no listener is involved.
     */
    override fun removeSubtitlesOnTheFly() {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand(
                "subtitlesStop"
            ), null
        )
    }

    override fun rewind(listener: ResponseListener<Any?>) {
        Util.postError(listener, ServiceCommandError.notSupported())
    }

    /**
     * Only the sign matters: any positive counter rotates clockwise, and zero or a negative
     * counter rotates counter-clockwise.
     */
    override fun rotateImage(rotateCounter: Int) {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand(
                if (rotateCounter > 0) "rotateCW" else "rotateCCW"
            ), null
        )
    }

    /**
     * The position is sent as given, with no range check; the listener succeeds once the command
     * is queued.
     */
    override fun seek(position: Long, listener: ResponseListener<Any?>) {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand("positionSet")
                .addParam("position", position), listener
        )
    }

    override fun sendMessage(message: String, listener: ResponseListener<Any?>) {
        throw UnsupportedOperationException()
    }

    override fun setCurrentAudioTrack(track: TrackInfo, info: MediaInfo) {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand(
                "audioTrackSet"
            ).addParam("track", track.track), null
        )
    }

    /**
     * A null track still sends textTrackSet, with null passed as the track value.
     */
    override fun setCurrentTextTrack(track: TrackInfo?, info: MediaInfo?) {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand(
                "textTrackSet"
            ).addParam("track", track?.track), null
        )
    }

    override fun setMute(mute: Boolean, listener: ResponseListener<Any?>) {
        throw UnsupportedOperationException()
    }

    /**
     * The local rate is updated after the command is queued, whatever the receiver does with it.
     * For example, rate 1.5 makes getCurrentPlaybackRate return 1.5f.
     */
    override fun setPlaybackRate(rate: Double, listener: ResponseListener<Any?>) {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand(
                "speedSet"
            ).addParam("speed", rate), listener
        )

        this.lastPlaybackRate = rate.toFloat()
    }

    /**
     * Translates subtitle settings into receiver params: colours go through
     * ColorHelper.formatColor, background alpha becomes a 0 to 1 opacity, and the font family and
     * edge effect codes go through the companion lookups. mSubtitleTextStyle is not sent; the
     * weight comes from isBold.
     */
    override fun setStyleOnSubtitles(
        mSubtitleBackgroundColor: Int,
        mSubtitleTextColor: Int,
        mSubtitleCaptionScale: Float,
        isBold: Boolean,
        mSubtitleTextStyle: Int,
        mSubtitleFontFamily: Int,
        mSubtitleTextEffect: Int,
        subtitleTextEdgeColor: Int
    ) {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand("subtitlesStyleSet")
                .addParam("backgroundColor", ColorHelper.formatColor(mSubtitleBackgroundColor))
                .addParam("textColor", ColorHelper.formatColor(mSubtitleTextColor))
                .addParam("edgeColor", ColorHelper.formatColor(subtitleTextEdgeColor))
                .addParam("backgroundOpacity", getBackgroundOpacity(mSubtitleBackgroundColor))
                .addParam("textFont", getTextStyleFromFontFamily(mSubtitleFontFamily))
                .addParam("textSize", mSubtitleCaptionScale)
                .addParam("textStyle", if (isBold) "bold" else "normal")
                .addParam("edgeStyle", getTextEdge(mSubtitleTextEffect)), null
        )
    }

    override fun setSubtitleOnTheFly(subtitlePath: String) {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand(
                "subtitlesSet"
            ).addParam("url", subtitlePath), null
        )
    }

    override fun setVolume(volume: Float, listener: ResponseListener<Any?>) {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand(
                "volumeSet"
            ).addParam("volume", volume), listener
        )
    }

    override fun stop(listener: ResponseListener<Any?>) {
        val cmd = WebReceiverCommand("stop")
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(cmd, listener)
    }

    /**
     * Subscribing sends nothing to the receiver. The listener only rides along with replies to
     * matching requests and events, until unsubscribe.
     */
    override fun subscribeDuration(listener: DurationListener): ServiceSubscription<DurationListener?> {
        val subscription = URLServiceSubscription<DurationListener?>(this, DURATION_GET, null, null)
        subscription.addListener(listener)
        return addSubscription(subscription) as ServiceSubscription<DurationListener?>
    }

    override fun subscribeMediaInfo(listener: MediaInfoListener): ServiceSubscription<MediaInfoListener?> {
        val subscription = URLServiceSubscription<MediaInfoListener?>(this, GET_MEDIA, null, null)
        subscription.addListener(listener)
        addSubscription(subscription)
        return subscription
    }


    override fun subscribeMessageReceived(messageReceivedListener: MessageReceivedListener): ServiceSubscription<MessageReceivedListener?> {
        throw UnsupportedOperationException()
    }

    override fun subscribeMute(listener: MuteListener): ServiceSubscription<MuteListener?> {
        throw UnsupportedOperationException()
    }

    override fun subscribePlayState(listener: PlayStateListener): ServiceSubscription<PlayStateListener?> {
        val subscription =
            URLServiceSubscription<PlayStateListener?>(this, PLAY_STATE_LISTENER_TAG, null, null)
        subscription.addListener(listener)
        return addSubscription(subscription) as ServiceSubscription<PlayStateListener?>
    }

    override fun subscribePosition(listener: PositionListener): ServiceSubscription<PositionListener?> {
        val subscription = URLServiceSubscription<PositionListener?>(this, POSITION_GET, null, null)
        subscription.addListener(listener)
        return addSubscription(subscription) as ServiceSubscription<PositionListener?>
    }

    override fun subscribeVolume(listener: VolumeListener): ServiceSubscription<VolumeListener?> {
        val subscription =
            URLServiceSubscription<VolumeListener?>(this, VOLUME_SUBSCRIPTION_TAG, null, null)
        subscription.addListener(listener)
        addSubscription(subscription)
        return subscription
    }

    /**
     * Removes by equality, so a null or unknown subscription leaves the list unchanged.
     */
    override fun unsubscribe(subscription: URLServiceSubscription<*>?) {
        subscriptions.remove(subscription)
    }

    /**
     * Lists the MediaPlayer and VolumeControl defaults, WebVTT subtitles, playing at a position,
     * the MediaControl actions and subscriptions implemented here, and the WebAppLauncher entries,
     * then hands the list to setCapabilities.
     */
    override fun updateCapabilities() {
        val capabilities: MutableList<String> = ArrayList()
        capabilities.addAll(MediaPlayer.Capabilities)
        capabilities.add("MediaPlayer.Subtitle.WebVTT")

        capabilities.addAll(VolumeControl.Capabilities)

        capabilities.add("MediaPlayer.Play.VideoAtPosition")

        capabilities.add("MediaControl.Play")
        capabilities.add("MediaControl.Pause")
        capabilities.add("MediaControl.Stop")
        capabilities.add("MediaControl.Duration")
        capabilities.add("MediaControl.Seek")
        capabilities.add("MediaControl.Position")
        capabilities.add("MediaControl.PlayState")
        capabilities.add("MediaControl.PlayState.Subscribe")
        capabilities.add("MediaControl.Duration.Subscribe")
        capabilities.add("MediaControl.Position.Subscribe")

        capabilities.add("WebAppLauncher.Launch")
        capabilities.add("WebAppLauncher.Connect")
        capabilities.add("WebAppLauncher.Disconnect")
        capabilities.add("WebAppLauncher.Join")
        capabilities.add("WebAppLauncher.Close")

        setCapabilities(capabilities)
    }

    override fun volumeDown(listener: ResponseListener<Any?>) {
        throw UnsupportedOperationException()
    }

    override fun volumeUp(listener: ResponseListener<Any?>) {
        throw UnsupportedOperationException()
    }

    /**
     * The scale factor is sent unchanged, with no reply expected.
     */
    override fun zoom(zoomFactor: Float) {
        sendCommandWithoutExpectingCallback<ResponseListener<Any?>?>(
            WebReceiverCommand("zoom")
                .addParam("scale", zoomFactor), null
        )
    }

    /**
     * Does nothing and never calls the listener.
     */
    override fun closeMedia(launchSession: LaunchSession, listener: ResponseListener<Any?>) {
        //noop
    }

    override fun canChangePlayRate(): Boolean {
        return true
    }

    override fun canRotateImage(): Boolean {
        return true
    }

    override fun canRotateVideo(): Boolean {
        return true
    }

    override fun canSetSubtitlesOnTheFly(): Boolean {
        return true
    }

    override fun canZoomImage(): Boolean {
        return true
    }

    override fun canZoomVideo(): Boolean {
        return true
    }

    override fun getMediaPlayer(): MediaPlayer? {
        return this
    }

    override fun getMediaControl(): MediaControl? {
        return this
    }

    override fun isGoogleCast(): Boolean {
        return false
    }

    override fun isSubtitleStyleSupported(): Boolean {
        return true
    }

    override fun isSubtitleTextEdgeColorSupported(): Boolean {
        return true
    }

    /**
     * GET_MEDIA, LOAD_MEDIA and POSITION_GET are both wire command names and target tags. The
     * other constants only tag listeners.
     */
    companion object {
        private val TAG: String = AbstractReceiverService::class.java.getSimpleName()
        const val GET_MEDIA: String = "getMedia"
        const val LOAD_MEDIA: String = "loadMedia"
        /**
         * Never sent as a command; it only tags duration listeners, which are answered by position
         * events.
         */
        private const val DURATION_GET = "durationGet"
        const val POSITION_GET: String = "positionGet"
        const val PLAY_STATE_LISTENER_TAG: String = "PlayState"
        const val VOLUME_SUBSCRIPTION_TAG: String = "volume"
        const val MESSAGE_LISTENER_TAG: String = "message"

        /**
         * Edge effect code lookup: 0, 3 or any other unlisted code gives none.
         */
        private fun getTextEdge(mSubtitleTextEffect: Int): String {
            when (mSubtitleTextEffect) {
                1 -> {
                    return "outline"
                }

                2 -> {
                    return "shadow"
                }

                else -> {
                    return "none"
                }
            }
        }

        /**
         * Unknown font family codes fall back to serif; for example, 7 gives serif and 5 gives
         * sans-serif.
         */
        private fun getTextStyleFromFontFamily(mSubtitleTextStyle: Int): String {
            when (mSubtitleTextStyle) {
                0 -> return "sans-serif"
                4, 5 -> return "sans-serif"
                2 -> return "serif"
                1, 3, 6 -> return "monospace"
                else -> return "serif"
            }
        }
    }
}
