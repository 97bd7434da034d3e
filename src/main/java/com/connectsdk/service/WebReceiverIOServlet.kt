/*
 * Serves the HTTP endpoint that a browser-based media receiver page talks to. service() takes the
 * command name from the request path, reads the body as text and sets no-cache and CORS headers.
 * It answers HEAD, OPTIONS, "debug.js" and "log" directly; every other command needs a registered
 * listener and a matching Client-Id header, then a process* method parses the JSON and calls the
 * listener. Outgoing commands sit in one static blocking queue: addCommand fills it, and each
 * "longPoll" request takes one command, waiting up to 30 seconds and sending a ping if none
 * arrives. After a long poll ends, a 15-second timer is armed. Any verified request cancels it; if
 * none comes first, the listener's receiverMissedCall fires.
 */
package com.connectsdk.service

import android.text.TextUtils
import android.util.Log
import com.connectsdk.core.ImageInfo
import com.connectsdk.core.MediaInfo
import com.connectsdk.core.MediaInfo.MediaType
import com.connectsdk.core.TrackInfo
import com.connectsdk.service.capability.MediaControl.PlayStateStatus
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.bratavex.android.utils.DebugFlags
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.servlet.ServletException
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.json.JSONException
import org.json.JSONObject
import unnamed.AppUtils
import unnamed.HttpResponses
import unnamed.MediaProxy

class WebReceiverIOServlet : HttpServlet() {
    /**
     * Timer for the missed-call timeout, shared by all request threads on this servlet. It is
     * replaced or cleared only while holding this instance's monitor.
     */
    private var timer: Timer? = null

    /**
     * service() is overridden and never calls HttpServlet's default dispatch, so this body and the
     * doPost/doHead bodies are not reached through it.
     */
    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
        // Requests are handled in service()
    }

    override fun doPost(req: HttpServletRequest, resp: HttpServletResponse) {
        // Requests are handled in service()
    }

    override fun doHead(req: HttpServletRequest, resp: HttpServletResponse) {
        // Requests are handled in service()
    }

    /**
     * Holds the same monitor as the rescheduling block in processLongPoll, so a cancel cannot
     * interleave with a new timer being installed. Clearing the field makes a second call do
     * nothing.
     */
    @Synchronized
    private fun cancelTimeoutTimer() {
        val t = timer
        if (t != null) {
            try {
                t.cancel()
            } catch (e: IllegalStateException) {
                Log.w(TAG, e)
            }

            timer = null
        }
    }

    /**
     * Very simple servlet to support receiver status
     */
    @Throws(ServletException::class, IOException::class)
    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        try {
            val pathInf = req.getPathInfo()

            if (pathInf == null) {
                Log.w(TAG, "No path")

                return
            }

            // Only the first slash is removed: path info "/longPoll" gives ind 0, then 1, so cmd
            // is "longPoll". "/a/b" would give "a/b", which matches no command.
            var ind = pathInf.indexOf("/")

            if (ind < 0) {
                Log.w(TAG, "Unable to parse $pathInf")

                return
            }

            // First is empty
            ind++

            val cmd = pathInf.substring(ind)
            // The body is read line by line with CRLF appended to each line, so an empty body
            // yields "". InputStreamReader here uses the platform default charset.
            val reader = BufferedReader(InputStreamReader(req.getInputStream()))
            val builder = StringBuffer()
            var aux: String?

            while ((reader.readLine().also { aux = it }) != null) {
                builder.append(aux)
                builder.append("\r\n")
            }

            val jsonPayload = builder.toString()

            // Headers are set before the HEAD/OPTIONS early returns, so CORS preflight replies
            // also carry them. ALLOW_HEADERS is the lowercased "client-id, content-type".
            HttpResponses.addCorsHeaders(resp)

            resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate")
            resp.setHeader("Expires", "-1")
            resp.setHeader("Pragma", "no-cache")
            resp.setHeader("Access-Control-Allow-Headers", ALLOW_HEADERS)

            val method = req.getMethod()

            // A NullPointerException while building this log line is caught, so a logging failure
            // does not abort the request.
            try {
                Log.i(TAG, "Got cmd $cmd with payload $jsonPayload from ${req.getRemoteHost()} method $method")
            } catch (e: NullPointerException) {
                Log.w(TAG, e)
            }

            // HEAD and OPTIONS get 200 before the listener and client checks, so they succeed even
            // when no listener is registered.
            if ("HEAD" == method) {
                closeResponse(resp, HttpServletResponse.SC_OK)

                return
            }

            if ("OPTIONS" == method) {
                closeResponse(resp, HttpServletResponse.SC_OK)

                return
            }

            // Builds a small script, served with no listener or client check. Example: debugMode
            // SCREEN and version "6" give "vjsVersion=6;function ibDebug() { window.logger.logType
            // = 'screen';}". Any fallback value other than "5" or "6" adds no prefix.
            if ("debug.js" == cmd) {
                val useVJS = if (TextUtils.isEmpty(videoJSVersion)) AppUtils.appUtilsApplication.getCountry() else videoJSVersion
                var output = "function ibDebug() { window.logger.logType = 'off';}"

                if (debugMode !== DebugMode.NONE) {
                    output = "function ibDebug() { window.logger.logType = '" + (if (debugMode === DebugMode.SCREEN) "screen" else "remote") + "';}"
                    Log.w(TAG, "Sending debug")
                }

                if (!TextUtils.isEmpty(useVJS)) {
                    if ("5" == useVJS) {
                        output = "vjsVersion=5;$output"
                    } else if ("6" == useVJS) {
                        output = "vjsVersion=6;$output"
                    }
                }

                val os = resp.getOutputStream()

                os.write(output.toByteArray(Charset.forName("UTF-8")))
                closeResponse(resp, HttpServletResponse.SC_OK)

                return
            }

            // Receiver log lines are accepted without a listener or client id.
            if ("log" == cmd) {
                processLog(cmd, jsonPayload)

                return
            }

            // The weak reference is read once, so a concurrent removeListener cannot change the
            // listener partway through this request. A collected or removed listener yields 503.
            val currentListener: RemoteCommandListener? = currentListener

            if (currentListener == null) {
                Log.w(TAG, "No listener")
                closeResponse(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE)

                return
            }

            // The receiver must send the id the listener expects in the Client-Id header. A
            // missing or wrong id is answered with 409 Conflict.
            val clientToken = req.getHeader(CLIENT_ID_HEADER)
            val verified = currentListener.verifyClientID(clientToken)

            Log.i(TAG, "CMD verified $verified")

            if (!verified) {
                Log.w(TAG, "Got wrong client id from " + req.getRemoteHost())
                closeResponse(resp, HttpServletResponse.SC_CONFLICT)

                return
            }

            // Any verified request cancels the missed-call timer, so every command from the
            // receiver, not only a long poll, counts as a sign of life.
            cancelTimeoutTimer()

            when (cmd) {
                "longPoll" -> {
                    // processLongPoll writes and closes the response itself, so this branch
                    // returns instead of reaching the closing 200.
                    processLongPoll(resp, currentListener, clientToken)

                    return
                }
                "state" -> processState(cmd, jsonPayload, currentListener, req.getHeader("User-Agent"))
                "error" -> processError(cmd, jsonPayload, currentListener)
                "disconnect" -> processDisconnect(cmd, jsonPayload, currentListener)
                "deviceInfo" -> processDeviceInfo(cmd, jsonPayload, currentListener)
                "position" -> processPosition(cmd, jsonPayload, currentListener)
                "volume" -> processVolume(cmd, jsonPayload, currentListener)
                "media" -> processMediaInfo(cmd, jsonPayload, currentListener)
                else -> {
                    Log.w(TAG, "Got unknown command $jsonPayload")
                    AppUtils.logException(Exception("Unknown command $cmd"))
                }
            }

            closeResponse(resp, HttpServletResponse.SC_OK)
        } catch (e: IOException) {
            Log.w(TAG, e)
        } catch (e: InterruptedException) {
            Log.w(TAG, e)
        } catch (e: Throwable) {
            Log.w(TAG, e)
            AppUtils.logException(e)
        }
    }

    /**
     * The status is set before the stream is closed, because closing commits the response. A
     * response with nothing written goes out with an empty body.
     */
    private fun closeResponse(resp: HttpServletResponse, status: Int) {
        resp.setStatus(status)
        resp.getOutputStream().close()
    }

    private fun processVolume(
        cmd: String,
        jsonPayload: String,
        listener: RemoteCommandListener
    ) {
        val retObj = getJsonObject(cmd, jsonPayload)

        // Falls back to 1.0 when the payload has no "volume" field.
        listener.onVolumeEvent(retObj.optDouble("volume", 1.0))
    }

    private fun processPosition(
        cmd: String,
        jsonPayload: String,
        listener: RemoteCommandListener
    ) {
        val retObj = getJsonObject(cmd, jsonPayload)

        // A missing position or duration is passed as -1.
        listener.onPositionEvent(
            retObj.optLong("position", -1),
            retObj.optLong("duration", -1)
        )
    }

    private fun processDeviceInfo(
        cmd: String,
        jsonPayload: String,
        listener: RemoteCommandListener
    ) {
        // The raw payload text goes to the listener unparsed; cmd is not used.
        listener.onDeviceInfo(jsonPayload)
    }

    private fun processLongPoll(
        resp: HttpServletResponse,
        listener: RemoteCommandListener,
        clientId: String
    ) {
        // When the listener rejects the poll, 409 is returned before the try, so the timer is not
        // re-armed.
        val awaiting = listener.awaitingCommand(clientId)

        if (!awaiting) {
            closeResponse(resp, HttpServletResponse.SC_CONFLICT)

            return
        }

        cancelTimeoutTimer()

        val os = resp.getOutputStream()

        try {
            // Blocks this request thread for up to 30 seconds. The queue is static, so each queued
            // command goes to exactly one poll from any servlet instance.
            val wrCommand = commands.poll(30, TimeUnit.SECONDS)

            if (wrCommand == null) {
                // Empty-queue reply, e.g. {"cmd":"ping","ping":1700000000000}, keeps the receiver
                // polling.
                val json = JSONObject()

                try {
                    json.put("cmd", "ping")
                    json.put("ping", System.currentTimeMillis())
                } catch (e: JSONException) {
                    Log.w(TAG, "Error creating json ", e)
                }

                os.write(json.toString().toByteArray(Charset.forName("UTF-8")))
            } else {
                val jsonStr = wrCommand.jsonString

                if (DebugFlags.isDebugEnabled()) {
                    Log.w(TAG, "command: $jsonStr")

                    // Iterating a LinkedBlockingQueue does not remove anything, so this debug
                    // listing leaves the queue intact.
                    for (command in commands) {
                        Log.w(TAG, "command waiting: " + command.json)
                    }
                }

                if (jsonStr != null) os.write(jsonStr.toByteArray(Charset.forName("UTF-8")))
            }

            os.flush()
            os.close()
        } finally {
            // Runs even if writing fails. The timer is re-armed only while the listener reports a
            // connection, so a disconnected receiver raises no missed-call event.
            cancelTimeoutTimer()

            if (listener.isConnected()) {
                try {
                    // Cancel and re-create happen under one monitor, so two finishing polls cannot
                    // both leave a live Timer thread behind.
                    synchronized(this) {
                        cancelTimeoutTimer()
                        timer = Timer("webio")
                        // The task fires 15000 ms after this poll ends unless a verified request
                        // calls cancelTimeoutTimer first.
                        timer?.schedule(LongPollTimeoutTask(listener), 15000)
                    }
                } catch (e: IllegalStateException) {
                    Log.w(TAG, e)
                }
            }
        }
    }

    private fun processState(
        cmd: String,
        jsonPayload: String,
        listener: RemoteCommandListener,
        userAgent: String
    ) {
        val retObj = getJsonObject(cmd, jsonPayload)
        val state = retObj.optString("state")
        // Unknown is what reaches onStateEvent for "error" and for unrecognised states.
        var status = PlayStateStatus.Unknown

        Log.i(TAG, "Got state $state")

        when (state) {
            "buffering" -> status = PlayStateStatus.Buffering
            "playing" -> {
                status = PlayStateStatus.Playing
                // onMediaLoaded is called before onStateEvent(Playing) on every "playing" report.
                listener.onMediaLoaded()
            }
            "paused" -> status = PlayStateStatus.Paused
            "idle" -> status = PlayStateStatus.Finished
            "loading" -> return
            "loaded" -> return
            "error" -> listener.onErrorEvent(-9526, "StateError", "")
            else -> {
                Log.w(TAG, "Unknown state $jsonPayload")

                AppUtils.logException(Exception("Got state unknown $state for user agent $userAgent"))
            }
        }

        listener.onStateEvent(status)
    }

    private fun processError(
        cmd: String,
        jsonPayload: String,
        listener: RemoteCommandListener
    ) {
        Log.w(TAG, "Got error $jsonPayload")

        val retObj = getJsonObject(cmd, jsonPayload)
        val errorType = retObj.optString("type", "")
        // Only the playback-type branches use this -17905 default. The fullscreen, autoplay and
        // subtitle branches re-read "code" with default 0.
        val errorCode = retObj.optInt("code", -17905)
        val errorMessage = retObj.optString("message")

        if ("fullscreen" == errorType) {
            listener.onFullscreenFailed(retObj.optInt("code"), retObj.optString("message"))
        } else if ("videoAutoplay" == errorType) {
            listener.onAutoPlayFailed(retObj.optInt("code"), retObj.optString("message"))
        } else if ("subtitleLoad" == errorType) {
            listener.onSubtitleLoadFailed(retObj.optInt("code"), retObj.optString("message"))
        } else if ("videoPlayback" == errorType) {
            listener.onErrorEvent(errorCode, errorType, errorMessage)
        } else if ("image" == errorType) {
            listener.onErrorEvent(errorCode, errorType, errorMessage)
        } else if ("audioPlayback" == errorType) {
            listener.onErrorEvent(errorCode, errorType, errorMessage)
        } else if ("sending" == errorType || "polling" == errorType || "commandProcess" == errorType) {
            Log.w(TAG, "Got error $errorMessage with code $errorCode")
        } else {
            Log.w(TAG, "Unknown error type $errorType")
        }
    }

    private fun processLog(
        cmd: String,
        jsonPayload: String
    ) {
        val retObj = getJsonObject(cmd, jsonPayload)

        Log.w(
            TAG,
            "RECEIVER_LOG: " + retObj.optInt("level") + ":" + retObj.optString("message")
        )
    }

    private fun processDisconnect(
        @Suppress("unused") cmd: String,
        jsonPayload: String,
        listener: RemoteCommandListener
    ) {
        Log.i(TAG, "Disconnect received $jsonPayload")

        listener.onDisconnected()
    }

    @Throws(JSONException::class)
    private fun processMediaInfo(
        cmd: String,
        jsonPayload: String,
        listener: RemoteCommandListener
    ) {
        val retObj = getJsonObject(cmd, jsonPayload)
        // Returns null when "url" is absent. A JSON null value reads back as the text "null",
        // which the next check also rejects.
        val url = retObj.optString("url", null)

        if (url == null || "null" == url) {
            // Payloads without a media url are ignored
            return
        }

        val poster = retObj.optString("poster")
        val mimeType = retObj.optString("mimeType")
        val audioTracks: MutableList<TrackInfo> = ArrayList()
        val audioTracksArray = retObj.optJSONArray("audioTracks")

        // The do-while runs only when len > 0. getJSONObject throws a JSONException if an element
        // is not an object, and that aborts the whole update.
        if (audioTracksArray != null) {
            val len = audioTracksArray.length()

            if (len > 0) {
                var idx = 0

                do {
                    val o = audioTracksArray.getJSONObject(idx)
                    val trackOut = o.optString("track")
                    val language = o.optString("language")
                    val name = o.optString("name")
                    val current = o.optBoolean("current", false)

                    audioTracks.add(TrackInfo(trackOut, language, name, current))
                } while ((++idx) < len)
            }
        }

        val textTracks: MutableList<TrackInfo> = ArrayList()
        val textTracksArray = retObj.optJSONArray("textTracks")

        if (textTracksArray != null) {
            val len = textTracksArray.length()

            if (len > 0) {
                var idx = 0

                do {
                    val o = textTracksArray.getJSONObject(idx)
                    val trackOut = o.optString("track")
                    val language = o.optString("language")
                    val name = o.optString("name")
                    val current = o.optBoolean("current", false)

                    textTracks.add(TrackInfo(trackOut, language, name, current))
                } while ((++idx) < len)
            }
        }

        val mediaInfo = MediaInfo(
            url,
            mimeType,
            MediaType.getTypeFromString(retObj.getString("type")),
            retObj.optString("title"),
            null,
            audioTracks,
            textTracks
        )

        // The poster becomes a single image only when it is non-empty. Otherwise no images are
        // set.
        if (!TextUtils.isEmpty(poster)) {
            val images = ArrayList<ImageInfo>()

            images.add(ImageInfo(poster))

            mediaInfo.setImages(images)
        }

        listener.onMediaInfoUpdated(mediaInfo)
    }

    @Throws(JSONException::class)
    private fun getJsonObject(
        cmd: String,
        jsonPayload: String
    ): JSONObject {
        // Parsing happens before the debug log, so only payloads that parse are logged. Parse
        // errors propagate to service().
        val ret = JSONObject(jsonPayload)

        if (DebugFlags.isDebugEnabled()) {
            Log.i(TAG, "Receiver callback:  $cmd=$jsonPayload")
        }

        return ret
    }

    /**
     * Callbacks run on servlet request threads. receiverMissedCall runs on the Timer's own thread.
     */
    interface RemoteCommandListener {
        fun verifyClientID(clientID: String?): Boolean
        /**
         * Decides whether a long poll from this client may wait for a command. A false result
         * yields 409.
         */
        fun awaitingCommand(clientID: String?): Boolean

        /**
         * Checked after every long poll to decide whether to arm the missed-call timer.
         */
        fun isConnected(): Boolean

        fun onDeviceInfo(deviceInfo: String)

        fun onStateEvent(status: PlayStateStatus)

        fun onPositionEvent(position: Long, duration: Long)

        fun onMediaInfoUpdated(mediaInfo: MediaInfo)

        fun onSubtitleLoadFailed(code: Int, message: String)

        fun onFullscreenFailed(code: Int, message: String)

        fun onAutoPlayFailed(code: Int, message: String)

        fun onDisconnected()

        fun receiverMissedCall()

        /**
         * Used both for receiver "error" states (code -9526, type "StateError") and for playback,
         * image and audio errors.
         */
        fun onErrorEvent(code: Int, type: String, jsonPayload: String?)

        fun onVolumeEvent(volume: Double)

        fun onMediaLoaded()
    }

    /**
     * Fires once, 15 seconds after a long poll, unless a verified request cancels its Timer first.
     */
    internal class LongPollTimeoutTask(
        private val listener: RemoteCommandListener
    ) : TimerTask() {
        override fun run() {
            listener.receiverMissedCall()
        }
    }

    /**
     * Builds an outgoing command as a Gson JsonObject whose "cmd" property is set first. Each
     * addParam mutates the object and returns this for chaining.
     */
    class WebReceiverCommand(val command: String) {
        val json: JsonObject = JsonObject()

        init {
            json.addProperty("cmd", command)
        }

        fun addParam(key: String?, value: Long): WebReceiverCommand {
            json.addProperty(key, value)

            return this
        }

        fun addParam(key: String?, value: Float): WebReceiverCommand {
            json.addProperty(key, value)

            return this
        }

        fun addParam(key: String?, value: Double): WebReceiverCommand {
            json.addProperty(key, value)

            return this
        }

        fun addParam(key: String?, value: Boolean): WebReceiverCommand {
            json.addProperty(key, value)

            return this
        }

        fun addParam(key: String?, value: String?): WebReceiverCommand {
            json.addProperty(key, value)

            return this
        }

        fun addParam(key: String?, value: JsonArray?): WebReceiverCommand {
            json.add(key, value)

            return this
        }

        fun addParam(key: String?, value: JsonObject?): WebReceiverCommand {
            json.add(key, value)

            return this
        }

        /**
         * Serialised again on every access, so changes made after enqueueing show up in the text
         * sent and in equals and hashCode.
         */
        val jsonString: String get() = Gson().toJson(json)


        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other !is WebReceiverCommand) {
                return false
            }

            // Two commands are equal when their names and serialised JSON match. addCommand relies
            // on this to drop a duplicate that is still queued.
            return (command == other.command) && ((jsonString == null && other.jsonString == null) || (jsonString != null && jsonString == other.jsonString))
        }

        override fun hashCode(): Int {
            // Built from the same two values as equals, so equal commands hash alike.
            return command.hashCode() * 31 + jsonString.hashCode()
        }
    }

    /**
     * Chooses the logType written into debug.js: NONE gives 'off', SCREEN gives 'screen', REMOTE
     * gives 'remote'.
     */
    enum class DebugMode {
        NONE,
        SCREEN,
        REMOTE
    }

    /**
     * All this state is static, so every servlet instance shares one listener, one debug setting
     * and one command queue.
     */
    companion object {
        const val CLIENT_ID_HEADER: String = "Client-Id"
        val ALLOW_HEADERS: String = "Client-Id, Content-Type".lowercase()
        private val TAG = WebReceiverIOServlet::class.java.simpleName

        /**
         * Held weakly, so a listener the app no longer references can be collected. Requests then
         * get 503 until setListener is called again.
         */
        private var listenerRef: WeakReference<RemoteCommandListener>? = null
        private var debugMode: DebugMode = DebugMode.NONE
        private var videoJSVersion: String? = null
        private val commands: BlockingQueue<WebReceiverCommand> = LinkedBlockingQueue()
        const val PATH_PREFIX: String = "/web-receiver-io/"
        val serverPlusPrefix: String
            get() {
            val server = MediaProxy.serverUrl

            return "$server$PATH_PREFIX"
        }

        /**
         * Synchronized on the companion, the same monitor as setListener and removeListener.
         */
        @get:Synchronized
        private val currentListener: RemoteCommandListener?
            get() {
                return if ((listenerRef != null) && (listenerRef!!.get() != null)) listenerRef!!.get() else null
            }

        @JvmStatic
        @Synchronized
        fun setListener(listener: RemoteCommandListener) {
            // Replaces any earlier listener without clearing its reference.
            listenerRef = WeakReference<RemoteCommandListener>(listener)
        }

        @JvmStatic
        @Synchronized
        fun removeListener(remoteCommandListener: RemoteCommandListener) {
            // Clears only when the given instance is the one registered, so an older listener
            // removing itself cannot unregister a newer one.
            if ((listenerRef != null) && (listenerRef!!.get() === remoteCommandListener)) {
                listenerRef!!.clear()
                listenerRef = null
            }
        }

        @JvmStatic
        var debbugingReceiver: DebugMode
            get() = debugMode
            set(mode) {
                debugMode = mode
            }

        @JvmStatic
        fun setVideoJSVersion(version: String?) {
            videoJSVersion = version
        }

        @JvmStatic
        fun addCommand(command: WebReceiverCommand) {
            // Duplicates are found with WebReceiverCommand.equals, meaning same name and same
            // serialised JSON, against commands not yet taken by a poll.
            if (!commands.contains(command)) {
                Log.i(TAG, "Adding command " + command.command)

                commands.add(command)

                Log.i(TAG, "Added command " + command.command)
            } else {
                Log.i(TAG, "Ignoring duplicate command " + command.command)
            }
        }

        @JvmStatic
        fun clearCommandsForFreshConnect() {
            // Drops every queued command, so a new receiver connection does not receive commands
            // queued earlier.
            Log.i(TAG, "Clearing commands")

            commands.clear()
        }
    }
}
