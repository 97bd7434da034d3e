package unnamed

import android.util.Log
import com.bratavex.android.utils.DebugFlags
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import unnamed.OtfServlet.Companion.TAG

/**
 * The exchange works like this. onOpen sends the request id. The first binary message
 * "<a>_<total>" gives the total size, and the reply is the byte offset to start from. Later binary
 * messages carry data. A single "0" ends a chunk and triggers the next request, until the end of
 * the requested range (the total, when none was asked for) is reached.
 */
class OtfSocketListener(private val otfRequest: OtfServlet.OtfRequest,
                        private val servletRequest: HttpServletRequest,
                        private val servlet: OtfServlet,
                        private val servletResponse: HttpServletResponse,
                        private val headOnly: Boolean,
                        private val completion: CompletionFlag
) : WebSocketListener() {
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        completion.done = true
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        // A failure also releases the servlet thread, which would otherwise poll forever.
        completion.done = true
    }


    /**
     * -1 means the first message has not arrived yet. After that, this holds the total size taken
     * from that message.
     */
    private var startOffset: Long = -1
    private var range: HttpResponses.Range? = null
    private var sentBytes = 0L

    /** The position after the last byte to send: the requested range's end + 1, at most the total. */
    private fun endOffset(): Long = minOf(range?.end?.takeIf { it >= 0 }?.plus(1) ?: startOffset, startOffset)

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        super.onMessage(webSocket, bytes)
        if (startOffset < 0) {
            if (DebugFlags.isDebugEnabled()) {
                Log.i(TAG, "OTFS: got $bytes ${bytes.toByteArray().size}")
            }
            val split = bytes.utf8().split("_")
            // Expects at least two '_'-separated fields with a numeric second field.
            startOffset = split[1].toLong()
            range = HttpResponses.parseRange(servletRequest, startOffset.toLong())
            // sentBytes is an absolute position, starting at the requested range start. For
            // example, "bytes=500-" makes the first reply "500".
            sentBytes = range?.start ?: 0
            if (DebugFlags.isDebugEnabled()) {
                Log.i(TAG, "OTFS: got range $range")
            }
            servlet.serveContent(
                    servletRequest,
                    servletResponse,
                    headOnly,
                    startOffset,
                    range,
                    "video/mp4"
            )
            if (headOnly) {
                completion.done = true
                servletResponse.outputStream.close()
                return
            }
            webSocket.send("$sentBytes")
        } else {
            if (DebugFlags.isDebugEnabled()) {
                Log.i(TAG, "OTFS: total before processing $sentBytes")
            }
            // Anything other than a lone "0" is treated as data.
            if (bytes.size != 1 || bytes.utf8() != "0") {
                val first2Bytes = bytes.toByteArray()
                if (DebugFlags.isDebugEnabled()) {
                    Log.i(TAG, "OTFS: start ${first2Bytes.size} ")
                }
                var foundHeader = 0
                // This finds the index of the second '_', and everything up to and including it is
                // a header. For example, "x_12_DATA" gives index 4, so the content starts at 5.
                // With fewer than two '_' the result is -1 and the whole message is written.
                var headerLength = first2Bytes.indexOfFirst { b ->
                    if(b.toChar() == '_' ) {
                        foundHeader++
                    }
                    foundHeader == 2
                }
                
                val content = if (headerLength > 0) {
                    first2Bytes.copyOfRange(1 + headerLength, first2Bytes.size)
                } else {
                    first2Bytes
                }
                if (DebugFlags.isDebugEnabled()) {
                    Log.i(TAG, "OTFS: writing ${content.size} ")
                }
                // Bytes past the end of the requested range are not written.
                val length = minOf(content.size.toLong(), endOffset() - sentBytes).toInt()
                val s = servletResponse.outputStream
                s.write(content, 0, length)
                sentBytes += length
            } else {
                if (DebugFlags.isDebugEnabled()) {
                    Log.i(TAG, "OTFS: got zero")
                }
                // If more bytes remain before the end of the range, the remote is asked to continue
                // from the current position.
                if (sentBytes < endOffset()) {
                    if (DebugFlags.isDebugEnabled()) {
                        Log.i(TAG, "OTFS: requesting $sentBytes")
                    }
                    webSocket.send("$sentBytes")
                } else {
                    // The flag is set before the stream is closed, so the servlet loop exits on
                    // its next check.
                    completion.done = true
                    servletResponse.outputStream.close()
                    return
                }
            }
            if (DebugFlags.isDebugEnabled()) {
                Log.i(TAG, "OTFS: total after processing $sentBytes")
            }
        }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        // The id identifies which stream the remote should send.
        webSocket.send(otfRequest.id)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
    }
}
