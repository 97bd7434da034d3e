/*
 * Serves an HTTP response body to a WebView as an InputStream and adds a script block to pages
 * that look like HTML. The constructor opens the connection first. For a body with a usable
 * Content-Length, or HTML of unknown length, it then reads the whole body into memory and splices
 * the script in after <head> or before <meta>. Otherwise read() streams the body, scans its first
 * text for markup, and at end of stream returns the script bytes. Every byte handed out is also
 * copied into save, and close() releases the stream, the body and the call.
 */
package com.bratavex.mirroring.bigscreen

import android.annotation.TargetApi
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.CookieManager
import com.bratavex.android.utils.DebugFlags
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale
import java.util.zip.GZIPInputStream
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.EncryptionKeyStore
import kotlin.text.Charsets
import unnamed.HttpHelper
import unnamed.MediaTypeUtils

/**
 * encoding is the charset name used both to decode the body for scanning and to encode the script.
 * currentUrl is sent as Referer only when sendReferer is true. Construction throws IOException
 * when opening or fully reading the body fails.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ResponseInterceptStream @Throws(IOException::class) constructor(encoding: String, url: String, contentType: String?, sendReferer: Boolean, extraHeaders: Map<String, String>?, res: Response, call: Call?, okHttpClientWithRedirect: OkHttpClient, currentUserAgent: String, currentUrl: String) : InputStream() {
    /**
     * Becomes true once scanned text looks like markup; after that read() stops appending to
     * stringBuffer.
     */
    private var shouldInject = false
    /**
     * Sum of the dataLen values returned by read(), logged on close.
     */
    private var bytesRead = 0L
    /**
     * True for text/html or application/xhtml+xml responses; the constructor clears it after
     * injecting so read() never scans again.
     */
    private var isHtml = false
    private val charsetName: String
    private val url: String
    private val sendReferer: Boolean
    /**
     * Current source of bytes: the network body (possibly gzip-wrapped), then a
     * ByteArrayInputStream after a full read, or the script bytes at end of stream.
     */
    private var stream: InputStream? = null
    private val extraHeaders: Map<String, String>?
    private lateinit var existingResponse: Response
    private var existingCall: Call?
    private var injected = false
    private var response: Response
    private val client: OkHttpClient
    /**
     * Set when the first scanned text starts with {" so later scans leave shouldInject false.
     */
    private var done = false
    private val userAgent: String
    private val referer: String

    /**
     * Copy of everything served, including the full script; only read when shouldLogUrl() is true.
     */
    private val save = java.io.ByteArrayOutputStream()

    /**
     * Only ever set here, when the full read in the constructor got zero bytes.
     */
    var retry = false

    /**
     * Lowercased text gathered while streaming; read() stops appending once it reaches 2000 chars,
     * and updateInjectFlag empties it once injection is decided.
     */
    private var stringBuffer = StringBuffer()

    private var firstChunk = true
    /**
     * The call that closeResources cancels; replaced when openConnection issues a new request.
     */
    private var call: Call?

    init {
        this.charsetName = encoding
        this.url = url
        this.sendReferer = sendReferer
        this.extraHeaders = extraHeaders
        this.call = call
        this.response = res
        this.client = okHttpClientWithRedirect
        this.userAgent = currentUserAgent
        this.referer = currentUrl

        this.existingResponse = res
        this.existingCall = call

        // Sets response, isHtml and stream before any buffering decision below.
        openConnection()
        val s = stream
        if (s != null) {
            val cl = response.header("Content-Length")
            if (isHtml || !TextUtils.isEmpty(cl)) {
                var l = MediaTypeUtils.parseContentLength(cl)
                // && binds tighter than ||. Content-Length 12000 buffers with l = 12000. HTML with
                // no length gives a negative l, so reading uses a 32 KiB chunk and loopRead.
                if (l < MAX_INJECT_SIZE && l > 0 || isHtml && l < 0) {
                    var loopRead = false
                    if (l < 0) {
                        l = (32 * 1024).toLong()
                        loopRead = true
                    }
                    // Reads until -1, so tmp may be filled several times; its size is only the
                    // chunk size.
                    val r = try { ByteArrayOutputStream(l.toInt()).use { bos ->
                            val tmp = ByteArray(l.toInt())
                            var i: Int
                            while (true) {
                                i = s.read(tmp)
                                if (i < 0) break
                                bos.write(tmp, 0, i)
                            }
                            // A length mismatch is only logged, not fatal. With gzip,
                            // Content-Length counts compressed bytes while s yields decompressed
                            // ones.
                            if (!loopRead && bos.size().toLong() != l) {
                                val e = Exception("Different read size  ${bos.size()}:$l")
                                AppUtils.logException(e)
                            }
                            bos.toByteArray()
                        }
                    } catch (e: IOException) {
                        // The constructor is failing, so no caller will ever call close();
                        // resources are released here before rethrowing.
                        closeResources()
                        throw e
                    }
                    if (r.size == 0) {
                        Log.i(TAG, "Unable to read $url got zero bytes")
                        retry = true
                    }
                    // The buffered bytes replace the network stream even when no injection
                    // follows, so read() serves the same data.
                    stream = ByteArrayInputStream(r)
                    var mainStr = String(r, Charset.forName(charsetName))
                    // mainStr.length counts chars, not bytes. Text starting with {" is treated as
                    // JSON and left alone.
                    if (mainStr.length <= MAX_INJECT_SIZE && (mainStr.contains("<head>", ignoreCase = true) || mainStr.contains("<meta", ignoreCase = true)) && !mainStr.startsWith("{\"")) {
                        if (mainStr.contains("<head>", ignoreCase = true)) {
                            // Regex replace hits every match. A page with two <head> tags gets the
                            // script twice; likewise, without <head>, every <meta gets a copy.
                            mainStr = mainStr.replace("(?i)<head>".toRegex(), "<head>" + buildInjectScript())
                        } else if (mainStr.contains("<meta", ignoreCase = true)) {
                            mainStr = mainStr.replace("(?i)<meta".toRegex(), buildInjectScript() + "<meta")
                        }
                        if (DEBUG_FLAG) {
                            Log.i(TAG, "Injected on head $url")
                        }
                        // Drop the base64 prefix of embedded pdf objects
                        var newMainStr = mainStr
                        if (AppSettings.isShareAnalytics() && mainStr.contains("<object data=\"data:application/pdf;base64,", ignoreCase = true)) {
                            newMainStr = mainStr.replaceFirst("<object data=\"data:application/pdf;base64,".toRegex(), "<object data=\"")
                        }
                        stream = ByteArrayInputStream(newMainStr.toByteArray(Charset.forName(charsetName)))
                        // Clearing isHtml and setting injected keeps read() from scanning or
                        // appending the script again.
                        isHtml = false
                        injected = true
                    }
                }
            }
        }
    }

    /**
     * Expects trimmed lowercase text. Without checkForScripts, any of <!doctype, <head, <html or
     * <body triggers injection. The end-of-stream check also accepts <div or <script when there is
     * no " ng-" and no \" and the text is not JSON. For example, "<div>hi</div>" injects and "<div
     * ng-app>" does not. Empty text, or a call after done, leaves shouldInject unchanged.
     */
    private fun updateInjectFlag(checkForScripts: Boolean, text0: String) {
        var text = text0
        if (!done && !TextUtils.isEmpty(text)) {
            if (firstChunk) {
                firstChunk = false
                if (text.startsWith("{\"")) {
                    shouldInject = false
                    done = true
                    return
                }
            }
            val hasDoctype = (text.indexOf("<!doctype")) >= 0
            val hasHead = (text.indexOf("<head")) >= 0
            val hasHtml = (text.indexOf("<html")) >= 0
            val hasBody = (text.indexOf("<body")) >= 0
            if (!checkForScripts) {
                shouldInject = hasDoctype || hasHead || hasHtml || hasBody
            } else {
                val hasDiv = (text.indexOf("<div")) >= 0
                val hasScript = (text.indexOf("<script")) >= 0
                val encodedInMarkup = (text.indexOf("\\\"")) < 0
                val isJson = text.startsWith("{\"")
                val hasIon = (text.indexOf(" ng-")) >= 0
                shouldInject = hasDoctype || hasHead || hasHtml || hasBody || (hasDiv || hasScript) && !hasIon && encodedInMarkup && !isJson
            }
        }
        // Once injection is decided, the gathered text is no longer needed, so the buffer is
        // emptied.
        if (shouldInject) {
            stringBuffer.delete(0, stringBuffer.length)
            stringBuffer.setLength(0)
        }
    }

    /**
     * A null content type leaves isHtml as it was.
     */
    private fun checkHtmlContentType() {
        val type = WebInterceptor.getContentType(response)
        if (type != null) {
            val ltype = type.lowercase(Locale.getDefault())
            isHtml = ltype.contains("text/html") || ltype.contains("application/xhtml+xml")
        }
    }

    /**
     * Lowercases the buffer, trims chars <= ' ' from both ends and passes the result on. "
     * \n<html>\n" becomes "<html>". An empty or all-whitespace buffer yields "", which
     * updateInjectFlag ignores.
     */
    private fun scanBuffer(checkForScripts: Boolean) {
        val chars = stringBuffer.toString().lowercase(Locale.getDefault()).toCharArray()
        var foundFromTopOrBottom = false
        var leftIndex = 0
        var rightIndex = chars.size - 1
        // Trim whitespace from both ends
        while (leftIndex <= rightIndex) {
            // The flag picks the end being inspected: the left until a non-space char is found,
            // then the right.
            val b = chars[if (foundFromTopOrBottom == false) leftIndex else rightIndex] <= ' '
            if (foundFromTopOrBottom == false) {
                if (!b) {
                    foundFromTopOrBottom = true
                } else {
                    leftIndex++
                }
            } else {
                if (!b) {
                    break
                } else {
                    rightIndex--
                }
            }
        }
        val str = String(chars, leftIndex, rightIndex - leftIndex + 1)
        updateInjectFlag(checkForScripts, str)
    }

    /**
     * Each release has its own try, so a failure closing the stream still lets the body close and
     * the call be cancelled.
     */
    private fun closeResources() {
        try {
            val s = stream
            s?.close()
        } catch (e: Throwable) {
            if (DEBUG_FLAG) {
                Log.w(TAG, "Unexpected exception closing stream for $url", e)
            }
        }

        try {
            val resp = response
            resp.body?.close()
        } catch (e: Throwable) {
            if (DEBUG_FLAG) {
                Log.w(TAG, "Unexpected exception closing stream for $url", e)
            }
        }

        try {
            call?.cancel()
        } catch (e: Throwable) {
            if (DEBUG_FLAG) {
                Log.w(TAG, "Unexpected exception consuming entity for $url", e)
            }
        }
    }

    /**
     * Does nothing once stream is set. With BrowserWebClient.verboseFlag the given response is
     * reused. Otherwise its body is closed and the URL is fetched again.
     */
    private fun openConnection() {
        try {
            if (stream == null) {
                if (BrowserWebClient.verboseFlag) {
                    response = existingResponse
                    call = existingCall
                } else {
                    try {
                        existingResponse.body?.close()
                    } catch (t: Throwable) {
                        if (DEBUG_FLAG) {
                            Log.w(TAG, "Error trying to close existing response", t)
                        }
                    }
                    val builder = Request.Builder().url(url).get()
                    HttpHelper.addBrowserHeaders(builder, userAgent, if (sendReferer) referer else null)
                    // Setting Accept-Encoding explicitly stops OkHttp from decompressing
                    // transparently, which is why the Content-Encoding check below wraps the
                    // stream in GZIPInputStream.
                    builder.header("Accept-Encoding", "gzip")

                    // Cookies come from the WebView's CookieManager so the new request carries the
                    // page's session.
                    val cookies = CookieManager.getInstance().getCookie(url)
                    if (!TextUtils.isEmpty(cookies)) {
                        builder.header("Cookie", cookies!!)
                    }
                    val newCall = client.newCall(builder.build())
                    call = newCall
                    response = newCall.execute()
                    var url0 = url
                    try {
                        // Uses the final request URL, after redirects, as the key for saving
                        // response cookies; it falls back to url.
                        url0 = response.request.url.toString()
                    } catch (e: Throwable) {
                        if (DEBUG_FLAG) {
                            Log.w(TAG, "Error getting current url ", e)
                        }
                        AppUtils.logException(e)
                    }
                    try {
                        WebInterceptor.saveCookies(url0, response)
                    } catch (e: Throwable) {
                        if (DEBUG_FLAG) {
                            Log.w(TAG, "Exception getting cookies for $url", e)
                        }
                    }
                }
                if (!isHtml) {
                    checkHtmlContentType()
                }
                stream = response.body?.byteStream()
                val ce = response.header("Content-Encoding")?.lowercase(Locale.getDefault())
                if (ce != null && ce.indexOf("gzip") >= 0) {
                    stream = GZIPInputStream(stream!!)
                }
            }
        } catch (e: Throwable) {
            if (DEBUG_FLAG) {
                Log.w(TAG, "Unexpected exception creating connection to $url", e)
            }
            // Rethrown after logging, so the constructor or read() sees the failure.
            throw e
        }
    }

    private fun buildInjectScript(): String {
        val logUrl = shouldLogUrl()
        val builder = StringBuilder()
        // The scriptTag is always added; the wss.js tag is added only when shouldLogUrl() is true.
        builder.append(EncryptionKeyStore.scriptTag)
        if (logUrl) {
            builder.append("<script src=\"${WebBrowser.ibPathPrefix}wss.js\"></script>")
        }
        return builder.toString()
    }

    private fun shouldLogUrl() = VideoWebChromeClient.isHydraHost(url)

    @Throws(IOException::class)
    override fun close() {
        if (DEBUG_FLAG) {
            Log.i(TAG, "Wrote $bytesRead for $url")
        }
        closeResources()
    }

    @Throws(IOException::class)
    override fun read(): Int {
        val b = ByteArray(1)
        val v = read(b, 0, 1)
        // Masking gives 0..255, so a 0xFF byte is not mistaken for the end-of-stream -1.
        return if (v >= 0) b[0].toInt() and 0xFF else v
    }

    override fun read(buffer: ByteArray, offset: Int, count: Int): Int {
        try {
            // Reopens only when stream is still null, e.g. when the response had no body.
            if (stream == null) {
              openConnection()
            }
            val s = stream
            if (s != null) {
                var dataLen = s.read(buffer, offset, count)
                if (dataLen >= 0) {
                    save.write(buffer, offset, dataLen)
                }
                // Scanning happens only while the HTML type has not yet been judged as markup, and
                // only on the first ~2000 lowercased chars.
                if (isHtml && !shouldInject && dataLen > 0) {
                    val nk = String(buffer, offset, dataLen, Charset.forName(charsetName))
                    if (stringBuffer.length < 2 * 1000) {
                        stringBuffer.append(nk.lowercase(Locale.getDefault()))
                        scanBuffer(false)
                    }
                }
                // At end of stream the script bytes are returned in place of -1, at most count per
                // call. Later calls serve the rest of the script and then return -1, since
                // injected is now set.
                if (dataLen < 0 && !injected) {
                    // Runs the looser script-tag check on whatever text was gathered. If
                    // shouldInject was already true, the buffer is empty and the flag stays true.
                    scanBuffer(true)
                    if (shouldInject) {
                        injected = true
                        if (DEBUG_FLAG) {
                            Log.i(TAG, "Injected at the end $url")
                        }
                        val injectedBytes = buildInjectScript().toByteArray(Charset.forName(charsetName))
                        s.close()
                        val injectedStream = ByteArrayInputStream(injectedBytes)
                        stream = injectedStream
                        dataLen = injectedStream.read(buffer, offset, count)
                        // The whole script is recorded at once, although this call may return only
                        // count bytes of it.
                        save.write(injectedBytes, 0, injectedBytes.size)
                        if (shouldLogUrl()) {
                            Log.w(TAG, String(save.toByteArray(), Charsets.UTF_8))
                        }
                    }
                }
                bytesRead += dataLen.toLong()
                return dataLen
            }
        } catch (e: Throwable) {
            if (DEBUG_FLAG) {
                Log.w(TAG, "Unexpected exception reading stream for $url", e)
            }
            AppUtils.logException(e)
            if (e is IOException) throw e
        }
        return -1
    }

    companion object {
        private val DEBUG_FLAG: Boolean = DebugFlags.isDebugEnabled()
        private val TAG = ResponseInterceptStream::class.java.simpleName
        /**
         * Compared against the byte count from Content-Length and against the char length of the
         * decoded text.
         */
        private const val MAX_INJECT_SIZE = 5000000
    }
}
