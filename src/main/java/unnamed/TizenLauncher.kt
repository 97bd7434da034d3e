package unnamed

import android.os.Build
import android.util.Log
import com.connectsdk.device.ConnectableDevice
import com.bratavex.android.utils.NetUtils
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController
import com.bratavex.mirroring.util.connectsdkhelper.ui.SmartTvDialog
import java.net.URI
import java.util.Timer
import java.util.TimerTask
import javax.net.ssl.SSLParameters
import okhttp3.RequestBody
import org.java_websocket.client.WebSocketClient
import org.java_websocket.exceptions.WebsocketNotConnectedException
import org.java_websocket.handshake.ServerHandshake

// Launches the app on a Tizen TV and sends it the callback address over a websocket channel.
object TizenLauncher {
    @JvmStatic
    fun launch(dialDevice: ConnectableDevice, callbackAddress: String) {
        val ipAddress = dialDevice.ipAddress
        if (ipAddress != null) {
            // The HTTP calls run on the app executor. A device with no IP address is silently
            // skipped.
            AppUtils.appUtilsApplication.getExecutor().execute { sendLaunchRequests(ipAddress, callbackAddress) }
        }
    }

    private fun sendLaunchRequests(ipAddress: String, callbackAddress: String) {
        // An empty POST launches the app. A 404 is taken to mean the app is not installed, so a
        // PUT on the same URL tries to install it.
        val response =
            NetUtils.getResponse("http://$ipAddress:8001/api/v2/applications/TIZEN_APP_ID", null, "POST", RequestBody.create(null, ByteArray(0)))
        if (response != null) {
            val c = response.code
            Log.i(this.getLogTag(), "Tizen launch got code $c")
            if (c == 404) {
                //If we get a 404, try to install the app with a PUT.
                if (c == 404) {
                    val r = NetUtils.getResponse(
                        "http://$ipAddress:8001/api/v2/applications/TIZEN_APP_ID",
                        null,
                        "PUT",
                        RequestBody.create(null, ByteArray(0))
                    )
                    if (r != null) {
                        val rc = r.code
                        Log.i(this.getLogTag(), "Tried to install tizen app $rc")
                    } else {
                        Log.i(this.getLogTag(), "Tizen launch got null response")
                    }
                }
            }
        } else {
            Log.i(this.getLogTag(), "Tizen launch got null response")
        }

        // Open the app channel socket to send the callback address.
        TizenWebSocketClient(
            URI("ws://$ipAddress:8001/api/v2/channels/com.bratavex.mirroring.bigscreen"),
            callbackAddress
        )
            .connect()
    }

    //Keeps a websocket alive so we can resend our address multiple times.
    class TizenWebSocketClient(serverUri: URI, private val callbackAddress: String) : WebSocketClient(serverUri) {
        private var timeoutTask: TimerTask? = null
        private val timer = Timer()

        /**
         * Taken at construction, so the 5-minute window also covers the connect handshake.
         */
        private val startTime = System.currentTimeMillis()

        /**
         * @return true if expired.
         */
        private fun isExpired(): Boolean {
            // 5 * 60 * 1000 = 300000 ms. Checking expiry also closes the socket, so callers only
            // need to return.
            if (startTime + 5 * 60 * 1000 < System.currentTimeMillis()) {
                //After 5 minutes, we should just throw in the towel.
                Log.w(this.getLogTag(), "Ending socket on timeout")
                closeSocket()
                return true
            }
            return false
        }

        private fun closeSocket() {
            // Cancel the resend task before closing, so no further sends hit a closing socket.
            timeoutTask?.cancel()
            close()
        }

        private fun sendKeepAlive() {
            try {
                if (isExpired()) {
                    return
                }
                val cc = CastController.getInstance(AppUtils.appUtilsApplication as PhoneAudioHost)
                // Keep resending only while the cast is not connected and the TV dialog is still
                // open. Either change ends the loop.
                if (!cc.isConnected && SmartTvDialog.isTvDialogShowing()) {
                    //Not connected yet, send the address again.
                    send(
                        "{\"params\":{\"to\":\"broadcast\",\"data\":{\"address\":\"" + callbackAddress + "\"},\"event\":\"address\"},\"method\":\"ms.channel.emit\"}"
                    )
                } else {
                    //We have connected. Close socket.
                    closeSocket()
                }
            } catch (cn: WebsocketNotConnectedException) {
                //We have disconnected, too.
                Log.w(this.getLogTag(), cn)
                // A send on a dropped connection ends the loop rather than retrying every two
                // seconds.
                closeSocket()
            } catch (e: IllegalArgumentException) {
                Log.w(this.getLogTag(), e)
            }
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            Log.i(this.getLogTag(), "Tizen closed $reason")
            timer.cancel()
        }

        override fun onError(ex: Exception?) {
            Log.i(this.getLogTag(), "Tizen error ", ex)
        }

        override fun onMessage(message: String?) {
            Log.i(this.getLogTag(), "Tizen message $message")
            // A connect message that arrives after expiry closes the socket instead of starting
            // the resend timer.
            if (isExpired()) {
                return
            }
            if (message != null && message.contains("ms.channel.connect")) {
                // A later connect message cancels the running task and schedules a new one.
                timeoutTask?.cancel()
                timeoutTask = null
                //Start sending the address once the channel is connected.
                if (timeoutTask == null) {
                    // Runs at once, then every 2000 ms, until closeSocket cancels it or the five
                    // minutes expire.
                    timeoutTask = object : TimerTask() {
                        override fun run() {
                            sendKeepAlive()
                        }
                    }
                    //Two seconds seems a fair interval
                    timer.scheduleAtFixedRate(timeoutTask, 0, 2000)
                }
            }
        }

        override fun onOpen(handshakedata: ServerHandshake?) {
            Log.i(this.getLogTag(), "Tizen Connected")
        }

        override fun onSetSSLParameters(sslParameters: SSLParameters?) {
            // Only apply the default parameters on Android N and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                super.onSetSSLParameters(sslParameters)
            }
        }
    }
}
