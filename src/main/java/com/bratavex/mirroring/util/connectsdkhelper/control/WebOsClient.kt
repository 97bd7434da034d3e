/*
 * Pairs with a TV over a WebSocket using ssap messages and asks it to launch the dialAppId app,
 * then reports the outcome to a WebOsListener. After connect, onOpen sends a register request that
 * carries any client key saved for this uuid. A registered reply saves the new key and sends the
 * launch request. A response whose id matches dialAppId yields success or fail, and the socket
 * then closes. Errors from the TV or the socket report fail and close.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import com.bratavex.mirroring.util.connectsdkhelper.R
import com.bratavex.mirroring.util.connectsdkhelper.ui.SmartTvDialog
import java.net.URI
import javax.net.ssl.SSLParameters
import org.java_websocket.client.WebSocketClient
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AppUtils
import unnamed.MirroringPrefs
import unnamed.PhoneAudioHost
import org.java_websocket.exceptions.WebsocketNotConnectedException
import unnamed.getLogTag
import org.java_websocket.handshake.ServerHandshake

@SuppressLint("DefaultLocale")
class WebOsClient(
    serverUri: URI,
    private val dialAppId: String,
    private val callbackAddress: String,
    private val uuid: String,
    private val listener: WebOsListener,
) : WebSocketClient(serverUri) {
    /**
     * Marks construction time. isTimedOut treats the client as expired, and closes it, once 300000
     * ms (five minutes) have passed since then.
     */
    private val startTime = System.currentTimeMillis()

    private fun isTimedOut(): Boolean = if (startTime + 300000 < System.currentTimeMillis()) {
        Log.w(getLogTag(), "Ending socket on timeout")
        closeSocket()
        true
    } else false

    private fun closeSocket() { close() }

    private val clientKeyPrefix = "lg_websocket_client_key"
    /**
     * Keys are stored per device uuid, so each TV keeps its own key. For example, a uuid of abc
     * gives lg_websocket_client_key_abc.
     */
    private val storedKeyName: String
        get() {
            return "${clientKeyPrefix}_${uuid}"
        }

    /**
     * Asks the TV launcher to start dialAppId, passing callbackAddress as its address parameter.
     * onMessage recognises the reply by that same id.
     */
    private fun sendLaunchRequest() =
        sendMessage(
            payload = JSONObject().apply {
                put("id", dialAppId)
                put("params", JSONObject().apply {
                    put("address", callbackAddress)
                })
            },
            id = (requestCounter++).toString(),
            type = "request",
            uri = "ssap://system.launcher/launch"
        )

    private fun sendMessage(payload: JSONObject, id: String, type: String, uri: String?) {
        try {
            if (isTimedOut()) return

            // Sending stops and the socket closes once the cast controller is already connected or
            // the TV dialog is no longer showing. Pairing therefore proceeds only while that
            // dialog is open.
            if (CastController.getInstance(AppUtils.appUtilsApplication as PhoneAudioHost).isConnected || !SmartTvDialog.isTvDialogShowing()) {
                closeSocket()
                return
            }

            val json = JSONObject().apply {
                put("id", id)
                put("type", type)
                uri?.let { put("uri", it) }
                put("payload", payload)
            }

            send(json.toString())
        } catch (e: WebsocketNotConnectedException) {
            Log.w(getLogTag(), e)
            closeSocket()
        } catch (e: IllegalArgumentException) {
            Log.w(getLogTag(), e)
        }
    }

    override fun connect() {
        connectionLostTimeout = 15
        super.connect()
    }

    override fun onOpen(handshakedata: ServerHandshake?) {
        Log.i(getLogTag(), "WebOS Connected")
        val manifest = JSONObject()
        val payload = JSONObject()
        // The key saved from an earlier registered reply is sent back to the TV. A missing or
        // blank key is left out of the payload.
        val storedKey = MirroringPrefs.getPrefs(AppUtils.appUtilsApplication.getApplication()).getString(storedKeyName, null)

        if (!storedKey.isNullOrBlank()) {
            payload.put("client-key", storedKey)
        }

        manifest.apply {
            put("manifestVersion", 1)
            put("pairingType", "PROMPT")
            put("permissions", JSONArray().apply {
                put("LAUNCH")
                put("LAUNCH_WEBAPP")
            })
            put("localizedAppNames", JSONObject().apply {
                put("", AppUtils.appUtilsApplication.getApplication().getString(R.string.app_name))
            })
        }
        payload.put("manifest", manifest)

        sendMessage(payload, (requestCounter++).toString(), "register", null)
    }

    override fun onMessage(message: String?) {
        Log.i(getLogTag(), "WebOS message $message")
        if (isTimedOut()) return

        if (message != null) {
            val json = JSONObject(message)
            when (json.optString("type", "")) {
                "error" -> {
                    Log.w(getLogTag(), "Error: $message")
                    listener.fail()
                    closeSocket()
                }
                "response" -> {
                    Log.i(getLogTag(), "response")
                    json.optJSONObject("payload")?.let { payload ->
                        val pairingType = payload.optString("pairingType")

                        if (pairingType == null || pairingType.equals("PIN", ignoreCase = true)) {
                            listener.fail()
                            closeSocket()
                        }
                        // A payload id equal to dialAppId, ignoring case, marks the launch reply.
                        // Its returnValue decides between success and fail, and the socket closes
                        // either way.
                        payload.optString("id")?.let {
                            if (it.equals(dialAppId, ignoreCase = true)) {
                                if (payload.optBoolean("returnValue")) {
                                    listener.success()
                                } else {
                                    listener.fail()
                                }
                                closeSocket()
                            }
                        }
                    }
                }
                "registered" -> {
                    // The client-key from the registered payload is saved under storedKeyName
                    // before the launch is sent, so later connections to the same uuid reuse it.
                    json.optJSONObject("payload")?.let { payload ->
                        payload.optString("client-key", null)?.let { clientKey ->
                            MirroringPrefs.savePrefString(AppUtils.appUtilsApplication.getApplication(), storedKeyName, clientKey)
                        }
                    }
                    sendLaunchRequest()
                }
            }
        }
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Log.i(getLogTag(), "WebOS closed $reason")
    }

    override fun onError(ex: Exception) {
        Log.i(getLogTag(), "WebOS error ", ex)
        listener.fail()
        closeSocket()
    }

    override fun onSetSSLParameters(sslParameters: SSLParameters) {
        // The library's default SSL parameter setup runs only on API 24 (N) and newer. On older
        // versions the parameters are left as passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.onSetSSLParameters(sslParameters)
        }
    }

    interface WebOsListener {
        fun success()
        fun fail()
    }

    /**
     * Both register and launch messages take their ids from this counter. The first message gets
     * id 0 and each later one the next integer.
     */
    private var requestCounter: Int = 0
}
