/*
 * Proxies media for playback clients. service reads a url id from the request path, resolves it
 * through UrlCache, and hands the real url to serveVideo. serveVideo fetches that url with OkHttp,
 * sending stored headers, cookies and a chosen User-Agent, and streams the body back through
 * HttpResponses. HLS playlists are decompressed and passed to M3u8Proxy for rewriting, and
 * upstream redirects become new proxy urls built by the abstract generateProxyUrl. Failed fetches
 * are retried recursively with other user agents and finally with a remembered key url. Static
 * state shared by all instances holds per-url header overrides, the lazily built HTTP client with
 * its pool, and the last url judged to be a key.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.mirroring.util.connectsdkhelper.control.CastController;
import com.bratavex.android.utils.FileUtils;
import com.bratavex.android.utils.NetUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.brotli.dec.BrotliInputStream;

/**
 * Subclasses supply generateProxyUrl, which builds a url that leads back to this proxy, and
 * onContentLength, which is told the size of successful video responses. All requests enter
 * through service, which bypasses the usual doGet and doHead dispatch.
 */
public abstract class VideoProxyServlet extends HttpServlet {
    private static final String TAG = VideoProxyServlet.class.getName();
    /**
     * Maps a url to extra request headers that serveVideo applies last, so they override
     * everything else. It is static, so every servlet instance shares it, and all access
     * synchronizes on the map itself.
     */
    private static Map<String, Map<String, String>> headerCache = new HashMap<>();
    /**
     * Keeps up to 10 idle connections alive for 60 seconds. getHttpClient attaches it to the
     * client.
     */
    private static ConnectionPool connectionPool = new ConnectionPool(10, 60000, TimeUnit.MILLISECONDS);
    /**
     * Stays null until the first getHttpClient call builds it. After that, every request reuses
     * the same client.
     */
    private static OkHttpClient httpClient = null;
    /**
     * Incremented once per service call. Its current value is passed as the id in timing logs.
     */
    private static long requestCount = 0;
    /**
     * These two fields are updated only when debug is enabled, in serveVideo's finally block, to
     * log the average serve time in milliseconds.
     */
    private static long totalServeTime;
    private static long serveCount;
    /**
     * Holds the origin argument of the last call that isKeyUrlOriginal judged a key, or the last
     * value passed to setKeyUrl. serveVideo requests it in place of a failing url on try 5.
     */
    private static String keyUrl;
    /**
     * Per instance. It maps a url that failed to the key url served in its place. It is consulted
     * only on a request's first try, so later requests for that url go straight to the key url.
     */
    private Map<String, String> urlReplacements = Collections.synchronizedMap(new HashMap<>());

    /**
     * The url that gets stored is origin, not originUrl. Null arguments are treated as empty
     * strings. For example, originUrl "/hls/key" ends with "/key", so the method returns true and
     * stores origin through setKeyUrl.
     */
    public static boolean isKeyUrlOriginal(String originUrl, String referer, String origin) {
        boolean isKey = false;
        originUrl = originUrl != null ? originUrl : "";
        referer = referer != null ? referer : "";
        origin = origin != null ? origin : "";
        // Playlists and segments are ruled out before any key pattern is tested. So
        // "/live/key.m3u8" returns false even though it contains "key".
        if (originUrl.endsWith(".m3u8") || originUrl.endsWith(".ts") || origin.endsWith(".m3u8")) {
            isKey = false;
        } else if ((originUrl.equals("/videoplayback") && origin.contains("googlevideo.com"))
                || (originUrl.contains("live_chat") && origin.contains("youtube."))
                || (origin.contains("cbox") && origin.contains("boxid"))) {
            isKey = false;
        } else if (originUrl.contains("securekey") || originUrl.contains("givemethekey") || originUrl.contains("/keystream")
                || originUrl.contains("/mkeys/") || originUrl.contains("/keys/") || originUrl.contains("/keysb/")
                || originUrl.contains("/key/") || originUrl.contains("/getkey")
                || originUrl.contains("/keygen/")
                || originUrl.contains("key") && originUrl.contains(".file")
                || originUrl.contains("key") && originUrl.contains(".file")
                || originUrl.endsWith("key.php")
                || originUrl.endsWith("keym.php")
                || originUrl.endsWith("charles.php")
                || originUrl.endsWith("rays1.php")
                || originUrl.endsWith("hls/nhl.php")
                || originUrl.endsWith("/key")
                || originUrl.endsWith("/nhlkey")
                || originUrl.endsWith("/mlbkey")
                || originUrl.endsWith("/nbakey")
                || originUrl.endsWith("/nflkey")
                || originUrl.endsWith("/mlskey")
                || referer.contains(".key")
                || referer.contains("keys.") || referer.contains("/key/") || referer.contains("/keys/") ||
                referer.contains("key=") || referer.contains("ci=") && referer.contains("k=") && originUrl.contains("stream")) {
            isKey = true;
        }

        // Matching has a side effect: every positive result overwrites the shared keyUrl, whatever
        // it held before.
        if (isKey) {
            if (DebugFlags.isDebugEnabled()) {
                Log.i(TAG, "Possible key " + origin);
            }

            setKeyUrl(origin);
        }

        return isKey;
    }

    /**
     * Returns null when CookieManager.getInstance throws IllegalArgumentException, so callers must
     * check for null before use.
     */
    private static CookieManager getCookieManager() {
        try {
            return CookieManager.getInstance();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
        }
        return null;
    }

    @Nullable
    private String getMapValue(Map<String, String> headers, String field) {
        return headers == null ? null : headers.get(field);
    }

    @Nullable
    public static final Map<String, String> getCachedHeaders(@NonNull String url) {
        synchronized (headerCache) {
            if (headerCache.containsKey(url)) {
                return new HashMap<>(headerCache.get(url));
            }
        }

        return null;
    }

    @Nullable
    public static final String getReferer(@NonNull String url) {
        String referer = null;

        Map<String, String> cache = getCachedHeaders(url);

        if (cache != null && (cache.containsKey("Referer") || cache.containsKey("referer"))) {
            referer = cache.get("Referer");
            if (referer == null) {
                referer = cache.get("referer");
            }
        }

        return referer;
    }

    /**
     * headers must not be null, because isEmpty is called on it before any other check. Empty maps
     * and blank urls are ignored. Otherwise the given map itself is stored, replacing any earlier
     * entry for the url.
     */
    public static final void cacheHeaders(@NonNull String url, Map<String, String> headers) {
        if (!headers.isEmpty() && url != null && !"".equals(url.trim())) {
            synchronized (headerCache) {
                headerCache.put(url, headers);
            }
        }
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Reads the url stored by setKeyUrl or isKeyUrlOriginal. It is null until one of them runs.
     */
    public static String getKeyUrl() {
        return keyUrl;
    }

    public static void setKeyUrl(String value) {
        if (DebugFlags.isDebugEnabled()) {
            Log.i(TAG, "Got key url " + value);
        }
        keyUrl = value;
    }

    /**
     * True only when a key url is known and differs from url, and either keyUrl is a segment url
     * according to M3u8Proxy or url has a key-like pattern. For example, with keyUrl set to some
     * other url, a url containing "/keys/" returns true, while the key url itself returns false.
     */
    public static boolean needsKeyUrl(String url) {
        return keyUrl != null && !keyUrl.equals(url) && (M3u8Proxy.isSegmentUrl(keyUrl) || url.contains(".key")
                || url.contains("securekey") || url.contains("givemethekey") || url.contains("/keys/") ||
                url.contains("/key/") || url.contains("/mkeys/") ||
                url.contains("key") && url.contains(".file") || url.contains("keys."));
    }

    /**
     * Returns the stored map itself rather than a new one, or null when the url has no entry.
     * serveVideo only reads the result.
     */
    protected final Map<String, String> getHeadersCopy(String url) {
        synchronized (headerCache) {
            return headerCache.containsKey(url) ? headerCache.get(url) : null;
        }
    }

    /**
     * Does nothing when getCookieManager returns null. serveVideo calls it for each Set-Cookie
     * header of an upstream response, keyed by the response's final url.
     */
    public static void storeCookie(@NonNull String url, String value) {
        CookieManager cookieManager = getCookieManager();
        if (cookieManager != null) {
            cookieManager.setCookie(url, value);
        }
    }

    /**
     * Built once and then reused. The client uses only HTTP/1.1, has 30 second read and connect
     * timeouts, allows 10 requests per host in its dispatcher, and gets a timing listener only
     * when debug is enabled at build time.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            final OkHttpClient.Builder builder = new OkHttpClient.Builder().connectionPool(connectionPool);
            NetUtils.configureClient(builder, "Proxy");
            builder.readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS);
            // Replaces OkHttp's default protocol list, so the client never negotiates HTTP/2.
            ArrayList<Protocol> protocols = new ArrayList<>();
            protocols.add(Protocol.HTTP_1_1);
            builder.protocols(protocols);
            if (DebugFlags.isDebugEnabled()) {
                // A single listener instance serves every call on the client. callStart resets
                // time, and each event logs the seconds elapsed since the latest callStart.
                builder.eventListener(new EventListener() {
                    private long time;

                    private void logMethod(String methodName) {
                        // Dividing nanoseconds by 1e9 gives seconds. For example, an event
                        // 50,000,000 ns after callStart logs "0.05 okcall nanos" followed by the
                        // event name.
                        long now = System.nanoTime();
                        if (methodName.equals("callStart")) {
                            time = now;
                        }
                        Log.i(getTag(), (now - time) / 1000000000.0 + " okcall nanos " + methodName);
                    }

                    @Override
                    public void callEnd(Call call) {
                        super.callEnd(call);
                        logMethod("callEnd");
                    }

                    @Override
                    public void callFailed(Call call, IOException ioe) {
                        super.callFailed(call, ioe);
                        logMethod("callFailed");
                    }

                    @Override
                    public void callStart(Call call) {
                        super.callStart(call);
                        logMethod("callStart");
                    }

                    @Override
                    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                        super.connectEnd(call, inetSocketAddress, proxy, protocol);
                        logMethod("connectEnd");
                    }

                    @Override
                    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
                        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
                        logMethod("connectFailed");
                    }

                    @Override
                    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                        super.connectStart(call, inetSocketAddress, proxy);
                        logMethod("connectStart");
                    }

                    @Override
                    public void connectionAcquired(Call call, Connection connection) {
                        super.connectionAcquired(call, connection);
                        logMethod("connectionAcquired");
                    }

                    @Override
                    public void connectionReleased(Call call, Connection connection) {
                        super.connectionReleased(call, connection);
                        logMethod("connectionReleased");
                    }

                    @Override
                    public void dnsEnd(Call call, String s, List<InetAddress> list) {
                        super.dnsEnd(call, s, list);
                        logMethod("dnsEnd");
                    }

                    @Override
                    public void dnsStart(Call call, String s) {
                        super.dnsStart(call, s);
                        logMethod("dnsStart");
                    }

                    @Override
                    public void requestBodyEnd(Call call, long byteCount) {
                        super.requestBodyEnd(call, byteCount);
                        logMethod("requestBodyEnd");
                    }

                    @Override
                    public void requestBodyStart(Call call) {
                        super.requestBodyStart(call);
                        logMethod("requestBodyStart");
                    }

                    @Override
                    public void requestFailed(Call call, IOException ioe) {
                        super.requestFailed(call, ioe);
                        logMethod("requestFailed");
                    }

                    @Override
                    public void requestHeadersEnd(Call call, Request request) {
                        super.requestHeadersEnd(call, request);
                        logMethod("requestHeadersEnd");
                    }

                    @Override
                    public void requestHeadersStart(Call call) {
                        super.requestHeadersStart(call);
                        logMethod("requestHeadersStart");
                    }

                    @Override
                    public void responseBodyEnd(Call call, long byteCount) {
                        super.responseBodyEnd(call, byteCount);
                        logMethod("responseBodyEnd");
                    }

                    @Override
                    public void responseBodyStart(Call call) {
                        super.responseBodyStart(call);
                        logMethod("responseBodyStart");
                    }

                    @Override
                    public void responseFailed(Call call, IOException ioe) {
                        super.responseFailed(call, ioe);
                        logMethod("responseFailed");
                    }

                    @Override
                    public void responseHeadersEnd(Call call, Response response) {
                        super.responseHeadersEnd(call, response);
                        logMethod("responseHeadersEnd");
                    }

                    @Override
                    public void responseHeadersStart(Call call) {
                        super.responseHeadersStart(call);
                        logMethod("responseHeadersStart");
                    }

                    @Override
                    public void secureConnectEnd(Call call, Handshake handshake) {
                        super.secureConnectEnd(call, handshake);
                        logMethod("secureConnectEnd");
                    }

                    @Override
                    public void secureConnectStart(Call call) {
                        super.secureConnectStart(call);
                        logMethod("secureConnectStart");
                    }
                });
            }

            httpClient = builder.build();
            // The dispatcher limit is applied after build, because the builder has no setting for
            // it.
            httpClient.dispatcher().setMaxRequestsPerHost(10);
        }

        return httpClient;
    }


    /**
     * Called by serveVideo only for non-error responses with a positive Content-Length whose
     * content type starts with "video". Here url is the url actually requested, after replacements
     * and suffix stripping.
     */
    protected abstract void onContentLength(String url, long total);

    /**
     * Logs only when debug is enabled. The elapsed milliseconds since start are appended directly
     * after message.
     */
    public void logTiming(long start, String message, long requestId) {
        if (DebugFlags.isDebugEnabled()) {
            long delta = System.currentTimeMillis() - start;
            Log.i(TAG, requestId + " - " + message + delta);
        }
    }

    @Override
    public void service(HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        VideoProxyServlet.requestCount++;
        long start = System.currentTimeMillis();
        MediaProxy.logRequestStart("prox");
        final String userAgent = request.getHeader("User-Agent");
        try {
            if (DebugFlags.isDebugEnabled()) {
                Enumeration<String> requestHeaders = request.getHeaderNames();
                while (requestHeaders.hasMoreElements()) {
                    String name = requestHeaders.nextElement();
                    Log.i(TAG, "Header " + name + ":" + request.getHeader(name));
                }
            }

            boolean isHead = false;
            // A request forwarded or included by the dispatcher skips this check, which lets the
            // subtitle forward below through. HEAD and OPTIONS set isHead, and every other non-GET
            // method is rejected.
            if (!request.getMethod().equalsIgnoreCase("get") && request.getAttribute("javax.servlet.forward.request_uri") == null && request.getAttribute("javax.servlet.include.request_uri") == null) {
                if (request.getMethod().equalsIgnoreCase("head") || request.getMethod().equalsIgnoreCase("options")) {
                    isHead = true;
                } else {
                    HttpResponses.sendUnsupported(response, request.getMethod());
                    return;
                }
            }

            // This is the full url of the incoming request. Its path carries the url id.
            String url = request.getRequestURL().toString();

            Log.i(TAG, "Got request from " + userAgent);

            // Subtitle requests are forwarded only when the playing media has a subtitle. Otherwise they
            // fall through and are looked up as a normal url id.
            if (url.toLowerCase().endsWith(".srt")) {
                // Every srt request is reported through AppUtils.logException, whether or not a
                // subtitle is available.
                AppUtils.logException(new Exception("Got srt request " + request.getPathInfo() + " from  " + userAgent));

                // The subtitle url comes from the media currently playing according to
                // CastController. It is null when nothing is playing or there is no subtitle.
                com.connectsdk.core.MediaInfo current = CastController.getInstance(null).getCurrentMediaInfo();
                String replacement = current != null && current.getSubtitleInfo() != null ? current.getSubtitleInfo().getUrl() : null;
                if (!TextUtils.isEmpty(replacement)) {
                    Log.w(TAG, "redirect to subtitle");
                    // Forwards within this servlet context using only the path of the subtitle
                    // url. Its host and query are dropped.
                    getServletContext().getRequestDispatcher(Uri.parse(replacement).getPath()).forward(request, response);
                    return;
                }
            }

            // The id is segment 1. For example, the path "/p/abc123/video.mp4" gives segments [p,
            // abc123, video.mp4], so the id is "abc123". Paths with fewer than two segments get
            // 503.
            List<String> pathSegments = Uri.parse(url).getPathSegments();

            logTiming(start, "serving video prox before id ", requestCount);
            if (pathSegments.size() > 1) {
                String urlID = pathSegments.get(1);

                // A null result means the id is unknown or no longer cached, and the request gets
                // 503.
                final ResolvedUrl resolvedUrl = UrlCache.getUrl(urlID);
                logTiming(start, "serving video prox after id ", requestCount);
                if (resolvedUrl == null) {
                    Log.w(TAG, "Unable to get url from " + userAgent);
                    HttpResponses.sendErrorStatus(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    return;
                }

                try {
                    Log.i(TAG, "Serving " + resolvedUrl.getUrl() + " to " + userAgent);
                    String headerAgent = getUserAgent(resolvedUrl.getHeaders());
                    String remoteHost = request.getRemoteHost();
                    if (TextUtils.isEmpty(headerAgent) && "127.0.0.1".equals(remoteHost)) {
                        headerAgent = request.getHeader("User-Agent");
                    } else if (TextUtils.isEmpty(headerAgent)) {
                        headerAgent = AppUtils.getVersionName();
                    }
                    // The first attempt starts at try 0 with no X-Forwarded-For. serveVideo
                    // handles its own retries and error responses.
                    serveVideo(request, response, isHead, resolvedUrl.getUrl(), resolvedUrl.getHeaders(), headerAgent, 0, null,
                            start, requestCount);
                    return;
                } catch (IOException e) {
                    Log.w(TAG, "Unable to get read file " + resolvedUrl.getUrl(), e);
                    HttpResponses.sendErrorStatus(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    return;
                }
            }

            Log.w(TAG, "Invalid req from " + userAgent);

            HttpResponses.sendErrorStatus(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        } finally {
            MediaProxy.logRequestEnd("prox");
        }
    }

    /**
     * The lookup is case-sensitive, so a stored "user-agent" key is not found.
     */
    private String getUserAgent(Map<String, String> headers) {
        return getMapValue(headers, "User-Agent");
    }

    /**
     * A negative code counts as an error because responseCode stays -1 when no response arrived.
     * For example, 404 and -1 are errors, while 302 is not.
     */
    private boolean isErrorCode(int code) {
        return code >= 400 && code <= 599 || code < 0;
    }

    /**
     * Wraps the target in a proxy url, so the client's next request comes back through this
     * servlet with the given headers.
     */
    private void redirectTo(final HttpServletResponse response, String redirectUrl, HashMap<String, String> headers) throws IOException {
        response.sendRedirect(generateProxyUrl(redirectUrl, headers, false, null));
    }

    /**
     * tries picks the retry stage. Each failed stage calls this method again with the next tries
     * value and returns, and the chain runs up to tries 6, after which a failing response is
     * served as it is. replaceForwardFor carries the X-Forwarded-For value across retries. This
     * frame's response body is closed in finally, only after the nested call returns.
     */
    private void serveVideo(final HttpServletRequest request, final HttpServletResponse response, boolean isHead,
                            String videoFile, Map<String, String> originalHeaders, String userAgent, int tries,
                            String replaceForwardFor, long requestStart, long requestID) throws IOException
    {
        Response okResponse = null;
        try {
            // A url starting with "/" is resolved through the cast host before any other
            // processing.
            if (videoFile.startsWith("/")) {
                videoFile = CastController.getInstance(null).getHost().resolveRemoteUrl(videoFile);
            }
            Log.i(TAG, "Serving url " + videoFile);

            boolean replaced = false;
            // The replacement applies only on try 0, so a retry never swaps in a replacement
            // again.
            if (urlReplacements.containsKey(videoFile) && tries == 0) {
                String replacement = urlReplacements.get(videoFile);
                if (DebugFlags.isDebugEnabled()) {
                    Log.i(TAG, "Replacing url " + videoFile + " with " + replacement);
                }
                videoFile = replacement;
                replaced = true;
            }

            // The url may carry "|X-Forwarded-For=<address>" at its end
            if (TextUtils.isEmpty(replaceForwardFor) && videoFile.contains("X-Forwarded-For")) {
                int index = videoFile.indexOf("X-Forwarded-For");
                int pos = index + 1 + "X-Forwarded-For".length();
                if (pos < videoFile.length()) {
                    replaceForwardFor = videoFile.substring(pos).trim();
                    videoFile = videoFile.substring(0, index - 1);
                }
            } else if (videoFile.contains("|User-Agent=")) {
                videoFile = videoFile.substring(0, videoFile.indexOf("|User-Agent="));
            }
            Log.i(TAG, "X-F: " + replaceForwardFor);

            // The extension is later used to keep ".ts" urls out of playlist handling and to
            // default their content type.
            String videoExt = FileUtils.getFileExtension(videoFile);

            try {
                String clientUserAgent = request.getHeader("User-Agent");

                String requestUrl = videoFile.trim();

                Log.i(TAG, "Going to request url " + requestUrl);

                logTiming(requestStart, "serving video prox start req ", requestID);
                Request.Builder newBuilder = new Request.Builder()
                        .url(requestUrl);

                Enumeration<String> reqHeaders = request.getHeaderNames();
                boolean hasRange = false;
                while (reqHeaders.hasMoreElements()) {
                    String name = reqHeaders.nextElement();
                    String lowerName = name.toLowerCase();

                    // Only range, etag and accept-encoding headers of the client are passed on
                    if (!lowerName.contains("range") && !"etag".equals(lowerName)) {
                        if ("accept-encoding".equals(lowerName)) {
                            newBuilder.addHeader(name, request.getHeader(name));
                        }
                    } else {
                        if (lowerName.contains("range")) {
                            hasRange = true;
                        }
                        newBuilder.addHeader(name, request.getHeader(name));
                    }
                }

                // When a Roku client sends no Range header, an open range from byte 0 is requested
                // for it.
                if (!hasRange && clientUserAgent != null && clientUserAgent.toLowerCase().contains("roku")) {
                    newBuilder.addHeader("Range", "bytes=0-");
                }

                String requestMethod = request.getMethod();

                // OPTIONS is sent upstream as OPTIONS but answered without a body. Upstream HEAD
                // becomes GET, except for urls containing "uqload." that end in "v.mp4".
                if ("OPTIONS".equals(requestMethod)) {
                    isHead = true;
                } else if ("HEAD".equals(requestMethod)) {
                    if (!videoFile.contains("uqload.") || !videoFile.endsWith("v.mp4")) {
                        requestMethod = "GET";
                    }
                }

                if (TextUtils.isEmpty(requestMethod)) {
                    requestMethod = "GET";
                }

                // Every method is sent with no request body.
                newBuilder.method(requestMethod, null);

                // The agent passed in for this try wins. When it is null, the fixed
                // "stagefright/1.2" agent is sent.
                if (userAgent != null) {
                    newBuilder.header("User-Agent", userAgent);
                } else {
                    newBuilder.header("User-Agent", "stagefright/1.2");
                }

                // no-cache asks intermediaries and any OkHttp cache to revalidate instead of
                // serving a stored copy.
                newBuilder.cacheControl(new CacheControl.Builder()
                        .noCache()
                        .build());

                if (!TextUtils.isEmpty(replaceForwardFor)) {
                    newBuilder.header("X-Forwarded-For", replaceForwardFor);
                }

                // Try 1 deliberately uses the client's own Referer instead of the stored one, to
                // see whether the stored Referer caused the failure.
                if (TextUtils.isEmpty(getMapValue(originalHeaders, "Referer")) || tries == 1) {
                    if (request.getHeader("Referer") != null) {
                        newBuilder.addHeader("Referer", request.getHeader("Referer"));
                    }
                } else {
                    newBuilder.header("Referer", getMapValue(originalHeaders, "Referer"));
                }

                final String origin = getMapValue(originalHeaders, "Origin");
                // Origin is likewise left out on try 1.
                if (!TextUtils.isEmpty(origin) && tries != 1) {
                    newBuilder.header("Origin", origin);
                }

                // header() replaces earlier values with the same name. Referer, User-Agent, Origin
                // and any range header were already set above, so they are skipped here.
                if (originalHeaders != null) {
                    for (final String name : originalHeaders.keySet()) {
                        if (!name.equalsIgnoreCase("Referer")
                                && !name.equalsIgnoreCase("User-Agent")
                                && !name.equalsIgnoreCase("Origin")
                                && !(name.toLowerCase().contains("range"))) {
                            newBuilder.header(name, originalHeaders.get(name));
                        }
                    }
                }

                // The cached headers for this url are applied after everything else, so they
                // override earlier values, including User-Agent and Referer.
                Map<String, String> cachedHeaders = getHeadersCopy(videoFile);
                if (cachedHeaders != null) {
                    for (String key : cachedHeaders.keySet()) {
                        String value = cachedHeaders.get(key);
                        if (value != null) {
                            newBuilder.header(key, value);
                        }
                    }
                }

                newBuilder.header("Accept", "*/*");
                final String headerCookie = NetUtils.getCookie(requestUrl);
                if (headerCookie != null) {
                    newBuilder.addHeader("Cookie", headerCookie);
                } else if (request.getHeader("Cookie") != null) {
                    newBuilder.addHeader("Cookie", request.getHeader("Cookie"));
                }

                Request okRequest = newBuilder.build();
                final OkHttpClient client = getHttpClient();
                final Call call = client.newCall(okRequest);
                // The code stays -1 when execute throws, and isErrorCode treats -1 as an error.
                int responseCode = -1;

                logTiming(requestStart, "serving video prox before code ", requestID);

                String finalUrl = requestUrl;
                String contentType = null;
                boolean isPlaylist = false;
                InputStream stream = null;
                boolean rewritten = false;
                boolean timedOut = false;
                boolean failed = false;
                try {
                    Log.i(TAG, "Going to execute call");
                    okResponse = call.execute();
                    Log.i(TAG, "Executed call");
                    responseCode = okResponse.code();
                    Log.i(TAG, "Got code");
                    logTiming(requestStart, "serving video prox got code ", requestID);

                    // Method not allowed: fall back from OPTIONS to HEAD and from HEAD to GET
                    while (responseCode == 405) {
                        logTiming(requestStart, "serving video prox code retry ", requestID);
                        if (okRequest.method().equalsIgnoreCase("options")) {
                            okRequest = newBuilder
                                .method("HEAD", null)
                                .build();
                            final Call nextCall = client.newCall(okRequest);

                            Log.i(TAG, "OPR Going to execute call");
                            okResponse.close();
                            okResponse = nextCall.execute();
                            Log.i(TAG, "OPR Executed call");
                            responseCode = okResponse.code();
                            Log.i(TAG, "OPR Got code");
                        } else if (okRequest.method().equalsIgnoreCase("head")) {
                            okRequest = newBuilder
                                .method("GET", null)
                                .build();
                            final Call nextCall = client.newCall(okRequest);

                            Log.i(TAG, "HR Going to execute call");
                            okResponse.close();
                            okResponse = nextCall.execute();
                            Log.i(TAG, "HR Executed call");
                            responseCode = okResponse.code();
                            Log.i(TAG, "HR Got code");
                        } else {
                            break;
                        }
                    }

                    // On a redirect with a Location header, the client is redirected to a new
                    // proxy url, so the target is fetched again through this servlet. Without a
                    // Location header, the 3xx response is served as it is.
                    if (responseCode >= 300 && responseCode < 400 && responseCode >= 0) {
                        logTiming(requestStart, "serving video prox redirect ", requestID);
                        String location = okResponse.header("Location");
                        if (location != null) {
                            Log.w(TAG, "Sending redirect for " + location);
                            if (!TextUtils.isEmpty(replaceForwardFor)) {
                                // Appending the suffix keeps the X-Forwarded-For value when the
                                // redirected url is parsed again by serveVideo.
                                location += "|" + "X-Forwarded-For" + "=" + replaceForwardFor;
                            }
                            addCorsHeader(response);
                            // The redirected request carries the original headers, with Referer
                            // set to the url that issued the redirect.
                            HashMap<String, String> redirectHeaders = originalHeaders != null ? new HashMap<>(originalHeaders) : new HashMap<>();
                            redirectHeaders.put("Referer", videoFile);
                            String redirectUrl;
                            if (location.toLowerCase().startsWith("http")) {
                                redirectUrl = generateProxyUrl(location, redirectHeaders, false, null);
                            } else {
                                // Resolve a relative location against the requested url
                                File file = new File(location);
                                URL url = new URL(requestUrl);
                                int port = url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
                                String base = url.getProtocol() + "://" + url.getHost() + ":" + port;
                                if (file.isAbsolute()) {
                                    redirectUrl = base + location;
                                } else {
                                    File path = new File(url.getPath());
                                    // isDirectory checks the local file system, so for a typical
                                    // remote path the parent directory is used.
                                    File parent = !path.isDirectory() ? path.getParentFile() : path;
                                    redirectUrl = base + new File(parent, location).getAbsolutePath();
                                }
                            }
                            redirectTo(response, redirectUrl, redirectHeaders);
                            return;
                        } else {
                            Log.w(TAG, "Redirect response without locaton header " + request.getHeaderNames());
                        }
                    }

                    // The content type is lowercased so the later checks, which are all lowercase,
                    // work regardless of the server's casing.
                    contentType = okResponse.header("content-type");
                    if (!TextUtils.isEmpty(contentType)) {
                        contentType = contentType.toLowerCase();
                    }
                    // OkHttp follows redirects itself unless configured otherwise, so the final
                    // url can differ from requestUrl. It is used to resolve playlists and store
                    // cookies.
                    finalUrl = okResponse.request().url().toString();

                    if ((MediaTypeUtils.isHlsMime(contentType)
                            || contentType != null && contentType.contains("text/plain")
                            && (videoFile.contains("master.txt") || videoFile.contains("playlist.txt")))
                            && !"ts".equalsIgnoreCase(videoExt)) {
                        isPlaylist = true;
                    } else if (contentType != null && contentType.equals("application/octet-stream")
                            && videoFile.endsWith(".gg")) {
                        isPlaylist = true;
                    } else {
                        // Otherwise the final url path decides. For example, a path ending ".M3U8"
                        // counts as a playlist because the path is lowercased. A parse error
                        // leaves isPlaylist false.
                        try {
                            String path = new URI(finalUrl).getPath();
                            isPlaylist = path != null && path.toLowerCase().endsWith(".m3u8");
                        } catch (URISyntaxException e) {
                            Log.w(TAG, "Error parsing url " + requestUrl);
                        }
                    }

                    if (isPlaylist) {
                        // Playlist text is rewritten, so gzip and brotli bodies are decoded here
                        // first. Content-Encoding is then left out of the copied headers for
                        // playlists.
                        InputStream bodyStream;
                        final String contentEncoding = okResponse.header("Content-Encoding");
                        if (contentEncoding != null && contentEncoding.toLowerCase().contains("gzip")) {
                            bodyStream = new GZIPInputStream(okResponse.body().byteStream());
                        } else if (contentEncoding != null && contentEncoding.toLowerCase().equals("br")) {
                            bodyStream = new BrotliInputStream(okResponse.body().byteStream());
                        } else {
                            bodyStream = okResponse.body().byteStream();
                        }
                        // The rewriter receives the final url for resolving relative entries, plus
                        // the X-Forwarded-For value and the original headers.
                        stream = M3u8Proxy.openRewrittenStream(this, new InputStreamReader(bodyStream), finalUrl,
                                replaceForwardFor, originalHeaders);
                        rewritten = true;
                    } else {
                        // Other bodies pass through with a 1 MiB buffer.
                        stream = new BufferedInputStream(okResponse.body().byteStream(), 1048576);
                    }
                } catch (ProtocolException | SocketTimeoutException ex) {
                    Log.w(TAG, ex);
                    timedOut = ex instanceof SocketTimeoutException;
                    failed = true;
                }

                boolean badResponse = failed || isErrorCode(responseCode) || okResponse == null;

                if (badResponse) {
                    logTiming(requestStart, "serving video prox bad code ", requestID);
                    // A timeout on a key-like url jumps straight to the key url stage, unless this
                    // url already came from urlReplacements.
                    if (timedOut && needsKeyUrl(videoFile) && !replaced) {
                        Log.w(TAG, "Skipping other tries because of timeout");
                        tries = 5;
                    }

                    // Retry with other user agents, then with the known key url
                    if (tries == 0) {
                        Log.w(TAG, "Using 0");
                        // From try 0 the chain goes: stored agent, then a fixed mobile browser
                        // agent, then stagefright, then the stored agent again, then the client's
                        // agent, then the key url. Try 4 falls through when the client sent no
                        // agent.
                        serveVideo(request, response, isHead, videoFile, originalHeaders,
                                getUserAgent(originalHeaders), 1, replaceForwardFor, requestStart, requestID);
                        return;
                    } else if (tries == 1) {
                        Log.w(TAG, "Using 1");
                        serveVideo(request, response, isHead, videoFile, originalHeaders,
                                "Mozilla/5.0 (Linux; Android 5.1; Nexus 6 Build/LMY47E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.96 Mobile Safari/537.36",
                                tries + 1, replaceForwardFor, requestStart, requestID);
                        return;
                    } else if (tries == 2) {
                        Log.w(TAG, "Using 2");
                        serveVideo(request, response, isHead, videoFile, originalHeaders, "stagefright/1.2",
                                tries + 1, replaceForwardFor, requestStart, requestID);
                        return;
                    } else if (tries == 3) {
                        Log.w(TAG, "Using 3");
                        serveVideo(request, response, isHead, videoFile, originalHeaders,
                                getUserAgent(originalHeaders), tries + 1, replaceForwardFor, requestStart, requestID);
                        return;
                    } else if (tries == 4) {
                        Log.w(TAG, "Using 4");
                        if (clientUserAgent != null) {
                            serveVideo(request, response, isHead, videoFile, originalHeaders, clientUserAgent,
                                    tries + 1, replaceForwardFor, requestStart, requestID);
                            return;
                        }
                        Log.w(TAG, "Using 4 break");
                    } else if (tries == 5) {
                        Log.w(TAG, "Using 5");
                        if (!needsKeyUrl(videoFile)) {
                            Log.w(TAG, "Using 5 break");
                        } else {
                            if (DebugFlags.isDebugEnabled()) {
                                Log.i(TAG, "Replacing key " + videoFile + " with " + keyUrl);
                                Log.i(TAG, "cookies for key " + NetUtils.getCookie(keyUrl));
                            }
                            // keyUrl is requested at try 6, where no further retry happens.
                            serveVideo(request, response, isHead, keyUrl, originalHeaders,
                                    getUserAgent(originalHeaders), tries + 1, replaceForwardFor, requestStart, requestID);
                            // The replacement is recorded after serving. Later requests for
                            // videoFile then use keyUrl on their first try.
                            urlReplacements.put(videoFile, keyUrl);
                            return;
                        }
                    }
                }

                // A response can be null only when execute threw, and no retry stage took over.
                if (okResponse == null) {
                    Log.w(TAG, "Returning bad response because response is null");
                    HttpResponses.sendErrorStatus(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }

                final Headers headers = okResponse.headers();

                // Non-playlist responses that are not video or image default to video/mp2t for
                // ".ts" urls and video/mp4 otherwise. Playlists without an HLS type get
                // application/vnd.apple.mpegurl.
                if ((contentType == null || !contentType.contains("video/") && !contentType.contains("image/"))
                        && !isPlaylist) {
                    if (!TextUtils.isEmpty(videoExt) && "ts".equalsIgnoreCase(videoExt)) {
                        contentType = "video/mp2t";
                    } else {
                        contentType = "video/mp4";
                    }
                } else if (isPlaylist) {
                    if (contentType == null
                            || !contentType.contains("vnd.apple") && !contentType.contains("x-mpegurl")) {
                        contentType = "application/vnd.apple.mpegurl";
                    }
                }

                // Length, type, range, date and CORS headers are left out because serveContent and
                // addCorsHeader set their own. Content-Encoding is also left out for playlists,
                // which are already decoded.
                for (String name : headers.names()) {
                    if (!name.equals("Access-Control-Allow-Origin")
                            && !name.contains("OkHttp")
                            && !name.equals("Content-Length")
                            && !name.equals("Content-Type")
                            && !name.equals("Content-Range")
                            && !name.equals("Date")
                            && (!name.equals("Content-Encoding") || !isPlaylist)) {
                        for (String value : headers.values(name)) {
                            // A br-encoded body is decoded by wrapping the stream, and that
                            // Content-Encoding header is not copied to the client.
                            if ("content-encoding".equals(name.toLowerCase()) && "br".equals(value.toLowerCase())) {
                                stream = new BrotliInputStream(stream);
                            } else if (!"transfer-encoding".equals(name.toLowerCase()) || !"chunked".equals(value)) {
                                // Chunked Transfer-Encoding is dropped. Set-Cookie is stored
                                // locally rather than forwarded, and ETag is never copied. For
                                // rewritten playlists, no upstream headers reach the client.
                                if ("Set-Cookie".equals(name)) {
                                    storeCookie(finalUrl, value);
                                } else if (!rewritten && !"ETag".equals(name)) {
                                    response.addHeader(name, value);
                                }
                            }
                        }
                    }
                }

                // -1 means unknown. It stays -1 for rewritten playlists and br-decoded bodies because
                // they change the length, and it becomes 0 when the header is not a number.
                long contentLength = -1;
                if (!rewritten && !(stream instanceof BrotliInputStream)) {
                    String lengthString = headers.get("Content-Length");
                    if (!TextUtils.isEmpty(lengthString)) {
                        try {
                            contentLength = Long.parseLong(lengthString);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Content length is not a number " + lengthString, e);
                            AppUtils.logException(e);
                            contentLength = 0;
                        }
                    }
                }

                // contentType is never null here, because the block above assigns it whenever a
                // body is served.
                if (!badResponse && contentLength > 0) {
                    if (contentType.startsWith("video")) {
                        onContentLength(requestUrl, contentLength);
                    }
                }

                addCorsHeader(response);
                String lastModified = okResponse.header("last-modified");

                // totalLength starts as Content-Length and is replaced by the total from
                // Content-Range when one is present.
                long totalLength = contentLength;
                HttpResponses.Range byteRange = null;
                if (!isPlaylist) {
                    if (okResponse.header("Content-Range") != null) {
                        // Expected form: "bytes <start>-<end>/<total>"
                        String contentRange = okResponse.header("Content-Range");
                        String[] parts = contentRange.split(" ");
                        if (parts.length == 2) {
                            String[] rangeParts = parts[1].split("/");
                            if (rangeParts.length == 2) {
                                try {
                                    totalLength = Long.parseLong(rangeParts[1]);
                                    String[] bounds = rangeParts[0].split("-");
                                    if (bounds.length == 2) {
                                        long rangeStart = Long.parseLong(bounds[0]);
                                        long rangeEnd = Long.parseLong(bounds[1]);
                                        byteRange = new HttpResponses.Range(rangeStart, rangeEnd);
                                    } else {
                                        AppUtils.logException(new Exception("Unable to parse range " + contentRange));
                                    }
                                } catch (NumberFormatException e) {
                                    Log.w(TAG, "Unable to parse number ", e);
                                    AppUtils.logException(new Exception("Unable to parse range " + contentRange));
                                }
                            } else {
                                AppUtils.logException(new Exception("Unable to parse range " + contentRange));
                            }
                        } else {
                            AppUtils.logException(new Exception("Unable to parse range " + contentRange));
                        }
                    }
                } else {
                    // For playlists the range comes from the client's own request, checked against
                    // contentLength, which is -1 for rewritten bodies.
                    byteRange = HttpResponses.parseRange(request, contentLength);
                }

                logTiming(requestStart, "serving video prox serve stream ", requestID);
                Log.i(TAG, "Sending stream");
                // The upstream status code and Date header are passed on, and the body is streamed
                // from stream, whether raw, decoded or rewritten.
                HttpResponses.serveContent(request, response, isHead, stream, contentLength, byteRange, contentType,
                        lastModified, okResponse.header("Date"), responseCode, totalLength, false, 0);
                logTiming(requestStart, "serving video prox done serve stream " + contentType + " ", requestID);
            } catch (IOException ex) {
                Log.w(TAG, "error sending url " + videoFile + " to " + request.getHeader("User-Agent"), ex);
                HttpResponses.sendErrorStatus(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            } catch (Throwable t) {
                Log.w(TAG, "error sending url " + videoFile, t);
                HttpResponses.sendErrorStatus(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                AppUtils.logException(t);
                throw t;
            }
        } finally {
            if (okResponse != null) {
                // Closing the body releases the connection back to the shared pool, on success and
                // failure alike.
                ResponseBody body = okResponse.body();
                if (body != null) {
                    body.close();
                }
            }
            if (DebugFlags.isDebugEnabled()) {
                // These timing statistics run only with debug enabled. Each recursive try adds its
                // own sample, measured from the same requestStart.
                long cleanTime = System.currentTimeMillis() - requestStart;
                serveCount++;
                totalServeTime += cleanTime;
                Log.i(TAG, requestID + " - serving video prox took " + cleanTime);
                Log.i(TAG, "serving video prox average " + totalServeTime / serveCount);
            }
        }
    }

    /**
     * Allows any origin to read the response. It is set both for redirects and for served content.
     */
    private void addCorsHeader(HttpServletResponse response) {
        response.setHeader("Access-Control-Allow-Origin", "*");
    }

    /**
     * service is overridden and never calls these handlers, so this empty body and the two below
     * do not handle proxied requests.
     */
    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
    }

    @Override
    protected void doHead(HttpServletRequest httpServletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
    }

    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
    }

    /**
     * Builds a url that points back to this proxy for the given target and headers. serveVideo
     * uses it for redirects, and M3u8Proxy receives this servlet when rewriting playlists.
     */
    public abstract String generateProxyUrl(@NonNull String url, @Nullable Map<String, String> headers, boolean isFile, Map<String, ResolvedUrl> resolvedUrls);

    @Override
    public String getServletInfo() {
        return "Copyright Example Media Corp";
    }
}
