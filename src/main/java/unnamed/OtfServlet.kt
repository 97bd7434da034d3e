/*
 * Serves /otf/<id> requests by looking the id up in UrlCache, decoding the stored Base64 JSON into
 * an OtfRequest, and opening an OkHttp WebSocket to its url with the stored Origin and User-Agent.
 * The servlet thread then blocks on a shared CompletionFlag while an OtfSocketListener writes the
 * response. Once the remote reports the total size, the listener calls back into serveContent to
 * set the status and headers. serveContent writes no body bytes itself. GET and forwarded or
 * included requests get a body, HEAD and OPTIONS get headers only, and any other method is
 * rejected.
 */
package unnamed

import android.net.Uri
import android.util.Log
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.StringUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import javax.servlet.ServletException
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

// Servlet for handling OTF requests ("/otf/...")
class OtfServlet : HttpServlet() {
    /*
     * URL: /otf/<id> (id mapped to the encoded request in UrlCache)
     */
    @Throws(IOException::class)
    private fun streamWebSocket(request: HttpServletRequest, response: HttpServletResponse,
                                headOnly: Boolean, otfRequestEncoded: String) {
        // fromBase64 throws a JSONException, not an IOException, when the decoded text lacks one
        // of its four string keys. That failure therefore passes the IOException handler in
        // service.
        val otfRequest = OtfRequest.fromBase64(otfRequestEncoded)
        val url = otfRequest.url
        val requestBuilder = Request.Builder()
        requestBuilder.addHeader("Origin", otfRequest.origin)
        requestBuilder.addHeader("User-Agent", otfRequest.userAgent)
        Log.w(TAG, "Got to respondo to otf request from " + request.getHeader("User-Agent"))
        val httpRequest = requestBuilder.url(url).build()
        // The listener sets done from the socket's callbacks when the socket closes, fails, or the
        // range or HEAD headers are finished. This method only reads the flag.
        var allDone = CompletionFlag()
        val ws = OkHttpClient().newWebSocket(httpRequest, OtfSocketListener(otfRequest, request, this, response, headOnly, allDone))
        // The flag is checked every 5000 ms, so this call can return up to five seconds after the
        // listener has finished.
        while (!allDone.done) {
            Thread.sleep(5000)
        }
        // cancel releases the socket at once and discards any queued messages. This also ends a
        // socket the remote never closed.
        ws.cancel()
    }

    /**
     * Sets the status and headers for content of totalSize bytes. It uses a full 200 when there is
     * no usable range and a 206 with Content-Range otherwise. The socket listener calls it with
     * the total that the remote reports.
     */
    @Throws(IOException::class)
    fun serveContent(req: HttpServletRequest, res: HttpServletResponse,
                     headOnly: Boolean, totalSize: Long, range: HttpResponses.Range?, contentType: String) {
        HttpResponses.addCorsHeaders(res)
        res.setHeader("Accept-Ranges", "bytes")
        val date = HttpResponses.formatHttpDateMillis(System.currentTimeMillis())
        // In the headers-only path no status is set here. Content-Length is included only when the
        // total is known.
        if (headOnly) {
            res.setHeader("Content-Type", contentType)
            // A negative totalSize means the size is unknown, so Content-Length is left out.
            if (totalSize >= 0) {
                res.setHeader("Content-Length", "" + totalSize)
            }
            HttpResponses.setCacheHeaders(date, res, date, false, -1)
            HttpResponses.addDlnaHeaders(req, res)
            return
        }
        HttpResponses.flushIfHeadRequest(req, res)
        val start: Long
        var end: Long = -1
        if (range != null) {
            start = range.start
            end = range.end
        } else {
            start = 0
        }
        res.outputStream
        try {
            // A negative start or an unknown total falls back to a full 200 response, even when a
            // range was parsed.
            if (range == null || start < 0 || totalSize < 0) {
                res.status = HttpServletResponse.SC_OK
                res.setHeader("Content-Type", contentType)
                if (totalSize >= 0) {
                    res.setHeader("Content-Length", totalSize.toString())
                }
                HttpResponses.addDlnaHeaders(req, res)
                HttpResponses.setCacheHeaders(date, res, date, false, -1)
                return
            } else {
                // For example, a range with start 500 and end -1 and a totalSize of 1000 gives end
                // 999, Content-Length 500 and Content-Range bytes 500-999/1000.
                if (end < 0) end = totalSize - 1
                res.status = HttpServletResponse.SC_PARTIAL_CONTENT
                res.setHeader("Content-Type", contentType)
                res.setHeader("Content-Length", (end - start + 1).toString())
                res.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + totalSize)
                HttpResponses.addDlnaHeaders(req, res)
                HttpResponses.setCacheHeaders(date, res, date, false, -1)
                return
            }
        } catch (ignored: IOException) {
            Log.w(TAG, "Exception serving request ", ignored)
            throw ignored
        } catch (ignored: Throwable) {
            Log.w(TAG, "Exception serving request ", ignored)
        }
    }


    /**
     * Classifies the method, resolves the id from the second path segment and streams through the
     * WebSocket. The finally block pairs every logRequestStart with a logRequestEnd, including on
     * early returns and thrown exceptions.
     */
    @Throws(ServletException::class, IOException::class)
    override fun service(req: HttpServletRequest, res: HttpServletResponse) {
        MediaProxy.Companion.logRequestStart("OTF")
        try {
            // In debug builds this logs each header and builds an equivalent curl command line, so
            // the request can be replayed by hand.
            if (DebugFlags.isDebugEnabled()) {
                var url = "curl -v \"${req.requestURL}\" -X ${req.method} "
                var headerNames = req.headerNames
                while (headerNames.hasMoreElements()) {
                    val headerName = headerNames.nextElement()
                    Log.i(TAG, "Header ${headerName}:${req.getHeader(headerName)}")
                    url += "-H \"${headerName}: ${req.getHeader(headerName)}\" "
                }
                Log.i(TAG, "Requested url as curl: $url")
            }
            val headOnly: Boolean
            // The container sets these attributes on forwarded and included dispatches, so such
            // requests get a full response whatever their method.
            if (!(req.method.equals("get", true) || req.getAttribute("javax.servlet.forward.request_uri") != null || req.getAttribute("javax.servlet.include.request_uri") != null)) {
                if (!(req.method.equals("head", true) || req.method.equals("options", true))) {
                    HttpResponses.sendUnsupported(res, req.method)
                    return
                }
                headOnly = true
            } else {
                headOnly = false
            }
            val reqUrl = req.requestURL.toString()
            val segments = Uri.parse(reqUrl).pathSegments
            // For /otf/<id> the path segments are [otf, <id>]. Fewer than two segments means there
            // is no id, which is answered with 503.
            if (segments.size <= 1) {
                Log.w(TAG, "Got invalid request " + reqUrl + " from " + req.getHeader("User-Agent"))
                HttpResponses.sendErrorStatus(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
                return
            }
            // Only the second segment is used as the id, and any further segments are ignored.
            val idPart = segments[1]
            val url = UrlCache.getUrl(idPart)
            if (url == null) {
                Log.w(TAG, "Got no url for " + reqUrl + " for part " + idPart + " from " + req.getHeader("User-Agent"))
                HttpResponses.sendErrorStatus(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE)
                return
            }
            // An IOException from streaming becomes a 404. Other exceptions leave this method, and
            // the finally block still logs the request end.
            try {
                streamWebSocket(req, res, headOnly, url.url)
            } catch (ioe: IOException) {
                Log.w(TAG, "Unable to serve file $url", ioe)
                HttpResponses.sendErrorStatus(res, HttpServletResponse.SC_NOT_FOUND)
                return
            }
        } finally {
            MediaProxy.Companion.logRequestEnd("OTF")
        }
    }

    /**
     * service is overridden without calling super, so HttpServlet never dispatches to doGet,
     * doPost or doHead.
     */
    @Throws(ServletException::class, IOException::class)
    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
        // Note. this code isn't called, go look at `service` instead
    }

    /**
     * POST reaches service like every other method and is answered there by sendUnsupported,
     * unless the request is a forward or include dispatch.
     */
    @Throws(ServletException::class, IOException::class)
    override fun doPost(req: HttpServletRequest, resp: HttpServletResponse) {
        // We are only concerned with read-only operations
    }

    @Throws(ServletException::class, IOException::class)
    override fun doHead(req: HttpServletRequest, resp: HttpServletResponse) {
        // Note. this code isn't called, go look at service instead
    }

    companion object {
        internal val TAG = OtfServlet::class.java.name

        /**
         * The value is rebuilt from MediaProxy.serverUrl on every read, so it follows any change
         * to the server address.
         */
        internal val baseUrl: String
            get() = MediaProxy.serverUrl + "/otf/"
    }


    /**
     * Holds the stream parameters decoded from the cached JSON. equals and hashCode both cover all
     * four fields, so equal requests hash alike.
     */
    class OtfRequest(val url: String, val id: String, val origin: String, val userAgent: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OtfRequest) return false

            if (url != other.url) return false
            if (id != other.id) return false
            if (origin != other.origin) return false
            if (userAgent != other.userAgent) return false

            return true
        }

        override fun hashCode(): Int {
            // The hash folds the fields with the usual 31 multiplier, in the same url, id, origin,
            // userAgent order that equals compares.
            var result = url.hashCode()
            result = 31 * result + id.hashCode()
            result = 31 * result + origin.hashCode()
            result = 31 * result + userAgent.hashCode()
            return result
        }

        override fun toString(): String {
            return "HWss(url=$url, id=$id, origin=$origin, userAgent=$userAgent)"
        }

        companion object {
            /**
             * Decodes the Base64 string to text and reads the required string keys url, id, origin
             * and userAgent. getString throws if any key is missing or not convertible to a
             * string.
             */
            fun fromBase64(base64: String): OtfRequest {
                val decoded = StringUtils.decodeBase64(base64)
                val jsonObject = JSONObject(decoded)
                return OtfRequest(
                        jsonObject.getString("url"),
                        jsonObject.getString("id"),
                        jsonObject.getString("origin"),
                        jsonObject.getString("userAgent")
                )
            }
        }
    }
}
