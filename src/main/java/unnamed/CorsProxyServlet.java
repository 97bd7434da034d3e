/*
 * Relays requests that arrive under the "/cors/" path to the upstream URL written after that
 * prefix, and streams the upstream answer back to the caller. service() strips the prefix,
 * restores the query string and hands the target to proxyRequest(). proxyRequest() opens an
 * HttpURLConnection carrying app-wide headers, cookies, credentials, the client's range headers
 * and per-URL overrides, then copies the status, headers and body back. On some outcomes
 * proxyRequest() calls itself again: a 405 steps the method down, an error status retries with a
 * spoofed user agent, a key URL may stand in for a failing one, a 403 retries with redirects
 * followed, and a missing body retries after growing delays. Hosts that only answered once
 * spoofed, and URLs that were replaced, are remembered so that later requests start with what
 * worked.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.NetUtils;
import com.bratavex.mirroring.bigscreen.UserAgentManager;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.brotli.dec.BrotliInputStream;

public class CorsProxyServlet extends HttpServlet {
    private static final String logTag = CorsProxyServlet.class.getName();
    /**
     * Hosts that served content once the fixed user-agent string was sent. The list is static, so
     * every later request to these hosts sends that string from the first attempt. The
     * contains-then-add below also locks the list, so each host is stored only once.
     */
    private static List<String> spoofedHosts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Extra request headers keyed by the exact URL string they apply to. Both setHeaderOverrides()
     * and proxyRequest() lock on the map itself, and the headers are applied last, so they win
     * over every other header set on the connection.
     */
    private static Map<String, Map<String, String>> headerOverrides = new HashMap<String, Map<String, String>>();
    /**
     * Maps a URL that failed to the key URL that was served instead. Unlike the static fields it
     * belongs to this servlet instance, and it is consulted only on a first attempt (retries ==
     * 0).
     */
    private Map<String,String> urlReplacements = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Debug-only totals, updated in service() to log a running average serve time across all
     * requests.
     */
    private static long totalServeTime = 0;
    private static long serveCount = 0;

    // All requests are handled in service(); the per-method handlers do nothing.
    @Override
    protected void doHead(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
    }

    /**
     * Stores headers to add to every upstream request for this exact URL, replacing any set stored
     * earlier for it. An empty map or a blank url is ignored, and headers must not be null because
     * it is tested first.
     */
    public static void setHeaderOverrides(String url, Map<String, String> headers) {
        if (headers.isEmpty() || url == null || "".equals(url.trim()))
            return;

        synchronized (headerOverrides) {
            headerOverrides.put(url, headers);
        }
    }

    public static String toProxyUrl(String url) {
        return getProxyPrefix() + url;
    }

    public static String getProxyPrefix() {
        return MediaProxy.getServerUrl() + "/cors/";
    }

    @Override
    public void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Paired with logRequestEnd() in the finally block, so the end is logged even on early
        // returns and exceptions.
        MediaProxy.logRequestStart("k");
        long start = System.currentTimeMillis();
        try {
            // In debug builds, logs every header the client sent before anything is forwarded.
            if (DebugFlags.isDebugEnabled()) {
                Enumeration<String> hs = request.getHeaderNames();
                while (hs.hasMoreElements()) {
                    String h = hs.nextElement();
                    Log.i(logTag, "Header " + h + ":" + request.getHeader(h));
                }
            }
            // Stays false for GET. It is passed through every retry to serveContent() at the end.
            boolean serveStream = false;

            // GET always passes, as do forwarded or included requests whatever their method. A
            // direct HEAD or OPTIONS sets serveStream, and any other method is rejected before any
            // upstream connection is opened.
            if (!request.getMethod().equalsIgnoreCase("get") && request.getAttribute("javax.servlet.forward.request_uri") == null &&
                    request.getAttribute("javax.servlet.include.request_uri") == null) {
                if (request.getMethod().equalsIgnoreCase("head") || request.getMethod().equalsIgnoreCase("options")) {
                    serveStream = true;
                } else {
                    HttpResponses.sendUnsupported(response, request.getMethod());
                    return;
                }
            }
            String requestURI = request.getRequestURI();

            while (requestURI.startsWith("/cors/"))
                requestURI = requestURI.substring(6);

            final String queryString = request.getQueryString();
            String url = !TextUtils.isEmpty(queryString) ? requestURI + "?" + queryString : requestURI;

            // Any IOException or URISyntaxException escaping the whole retry chain becomes a 503
            // for the client.
            try {
                proxyRequest(request, response, serveStream, url, false, 0, false, false, false, start);
            } catch (final IOException | URISyntaxException ex) {
                Log.w(logTag, "Unable to get read file " + url, ex);
                HttpResponses.sendErrorStatus(response, HttpURLConnection.HTTP_UNAVAILABLE);
            }
        } finally {
            MediaProxy.logRequestEnd("k");
            // The counters are static and updated only in debug builds, so the logged average
            // spans every request served while debugging.
            if (DebugFlags.isDebugEnabled()) {
                long t = System.currentTimeMillis() - start;
                serveCount++;
                totalServeTime += t;
                Log.i(logTag, "serving video k done " + t);
                Log.i(logTag, "serving video k average " + (totalServeTime / serveCount));
            }
        }
    }

    /**
     * spoof forces the fixed user agent. retries counts retry attempts and sets the back-off
     * delay. followRedirects controls the connection's own redirect following. force404 and
     * retryWithEncoding turn an incoming OPTIONS into HEAD or GET. start is the timestamp from
     * service(), used for debug timings. Each retry is a recursive call on the same request and
     * response, after which the caller returns without writing anything more.
     */
    public void proxyRequest(HttpServletRequest request, HttpServletResponse response, boolean serveStream, String url, boolean spoof, int retries, boolean followRedirects,
                             boolean force404, boolean retryWithEncoding, long start) throws URISyntaxException, IOException {
        InputStream in = null;

        Log.i(logTag, "Loading url " + url);
        URI uri = null;

        // A URL the URI parser rejects is normalized and parsed again. A second failure
        // propagates, and service() answers 503.
        try {
            uri = new URI(url);
        } catch (URISyntaxException ex) {
            Log.w(logTag, "Illegal url " + url);
            if (url != null)
                url = NetUtils.normalizeUrl(url);
            uri = new URI(url);
        }

        boolean replaced = false;
        // Only a first attempt looks up a replacement; retries already carry the replaced URL.
        // uri, host and scheme keep the URL from before the replacement, while the connection,
        // cookies and overrides use the replaced one.
        if (urlReplacements.containsKey(url) && retries == 0) {
            if (DebugFlags.isDebugEnabled())
                Log.i(logTag, "Replacing url " + url + " with " + urlReplacements.get(url));
            url = urlReplacements.get(url);
            replaced = true;
        }

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        String requestMethod = request.getMethod();

        // With force404, an incoming OPTIONS is sent upstream as HEAD; with retryWithEncoding, it
        // is sent as GET. Other methods pass unchanged. The incoming method still decides how
        // Location is handled below.
        if (force404 && requestMethod.equalsIgnoreCase("options"))
            requestMethod = "HEAD";
        else if (retryWithEncoding && requestMethod.equalsIgnoreCase("options"))
            requestMethod = "GET";

        final String scheme = uri.getScheme();

        con.setRequestMethod(requestMethod);
        con.setConnectTimeout(30 * 1000);
        String host = uri.getHost();

        if (host != null) {
            // Credentials stored for the host become a Basic Authorization header. NO_WRAP keeps
            // the Base64 text on one line, since a line break would end the header value.
            UsernamePasswordCredentials credentials = HttpHelper.getCredentials(host);

            if (credentials != null) {
                if (uri.getPort() < 0 && scheme != null && ("https".equals(scheme.toLowerCase()))) {
                    // nothing special is done for https on the default port
                }

                String basicAuth = "Basic " + Base64.encodeToString((credentials.getUserName() + ":" + credentials.getPassword()).getBytes(), Base64.NO_WRAP);
                con.setRequestProperty("Authorization", basicAuth);
            }
        }

        Log.i(logTag, "Connecting to " + uri);

        Map<String, String> headers = WebVideoCasterApplication.getRequestHeaders();

        // && binds tighter than ||, so spoof alone is enough; otherwise the host must be in
        // spoofedHosts. Without spoofing, the app's User-Agent is used, then the cached one, then
        // the built-in preset.
        String userAgent = spoof || host != null && spoofedHosts.contains(host) ? "stagefright/1.2" : headers.get("User-Agent");

        if (userAgent == null) {
            UserAgent dbUa = UserAgentManager.getCachedUserAgent();

            if (dbUa != null)
                userAgent = dbUa.getUserAgentString();
            else
                userAgent = com.bratavex.mirroring.bigscreen.db.UserAgentPreset.CHROME_61_WIN_10.getUserAgentString();
        }

        if (userAgent != null)
            con.setRequestProperty("User-Agent", userAgent);

        String referer = headers.get("Referer");

        if (!TextUtils.isEmpty(referer))
            con.setRequestProperty("Referer", referer);

        String origin = headers.get("Origin");

        if (!TextUtils.isEmpty(origin))
            con.setRequestProperty("Origin", origin);

        // Copies the remaining app headers except those three and any whose name contains "range",
        // so a stored range never competes with the client's own Range set below.
        for (String key : headers.keySet()) {
            if (!key.equalsIgnoreCase("Referer") && !key.equalsIgnoreCase("User-Agent") && !key.equalsIgnoreCase("Origin") && !key.toLowerCase().contains("range"))
                con.setRequestProperty(key, headers.get(key));
        }

        String cookies = NetUtils.getCookie(url);

        if (!TextUtils.isEmpty(cookies)) {
            con.addRequestProperty("Cookie", cookies);
            if (DebugFlags.isDebugEnabled())
                Log.i(logTag, "Going to use cookies for " + url + " : " + cookies);
        }

        con.setRequestProperty("Connection", "keep-alive");
        // Range and If-Range come from the client, so upstream answers the same partial content
        // the client asked for.
        String headRange = request.getHeader("range");

        if (headRange != null)
            con.setRequestProperty("Range", headRange);

        String headIfRange = request.getHeader("if-range");

        if (headIfRange != null)
            con.setRequestProperty("If-Range", headIfRange);

        // Only a Brotli body is decoded below. Bodies in other encodings the client accepts reach
        // it still encoded, with their Content-Encoding header copied.
        String headEncoding = request.getHeader("accept-encoding");

        if (headEncoding != null)
            con.setRequestProperty("Accept-Encoding", headEncoding);

        // Applied after every other header, so an override replaces any earlier value with the
        // same name.
        synchronized (headerOverrides) {
            if (headerOverrides.containsKey(url)) {
                Map<String, String> overrides = headerOverrides.get(url);
                for (String key : overrides.keySet()) {
                    con.setRequestProperty(key, overrides.get(key));
                }
            }
        }

        // Disables the connection cache and sends two Cache-Control values, so upstream is asked
        // for a fresh copy.
        con.setUseCaches(false);
        con.addRequestProperty("Cache-Control", "no-cache");
        con.addRequestProperty("Cache-Control", "max-age=0");
        con.setInstanceFollowRedirects(followRedirects);

        // Logs each header plus a curl command that repeats the request, with Authorization shown
        // as "<hidden>". --compressed is added when gzip is accepted.
        if (DebugFlags.isDebugEnabled()) {
            String curl = "curl -v " + (followRedirects ? "-L " :"") + "-X " + con.getRequestMethod() + " ";
            Map<String, List<String>> sentHeaders = con.getRequestProperties();
            boolean compressed = false;

            for (String key : sentHeaders.keySet()) {
                for (String value : sentHeaders.get(key)) {
                    String shownValue = "Authorization".equalsIgnoreCase(key) ? "<hidden>" : value;
                    Log.i(logTag, "Sending headers " + key + " : " + shownValue);
                    curl += " -H \"" + key + ": " + shownValue + "\"";
                    if ("Accept-Encoding".equalsIgnoreCase(key) && value.toLowerCase().contains("gzip"))
                        compressed = true;
                }
            }

            curl += (compressed ? " --compressed": "") + " \"" + url + "\"";
            Log.i(logTag, "Cors proxy: " + curl);
        }

        if (DebugFlags.isDebugEnabled())
            Log.i(logTag, "serving video k before connect " + (System.currentTimeMillis() - start));

        con.connect();

        if (DebugFlags.isDebugEnabled())
            Log.i(logTag, "serving video k after connect " + (System.currentTimeMillis() - start));

        // code stays -1 and err becomes true when reading the status throws ProtocolException.
        int code = -1;
        boolean err = false;

        try {
            code = con.getResponseCode();

            if (DebugFlags.isDebugEnabled())
                Log.i(logTag, "serving video k got code " + (System.currentTimeMillis() - start));

            // A 405 walks a fallback chain. A method sent upstream as OPTIONS is retried as HEAD
            // via force404. A HEAD is retried once with retryWithEncoding, which turns an incoming
            // OPTIONS into GET, so OPTIONS can step through OPTIONS, HEAD and GET. An incoming
            // HEAD stays HEAD on its retry, and a second 405 then falls through. Both retries turn
            // on followRedirects.
            if (code == HttpURLConnection.HTTP_BAD_METHOD) {
                if (DebugFlags.isDebugEnabled())
                    Log.i(logTag, "serving video k serve stream " + (System.currentTimeMillis() - start));

                try {
                    if (con.getRequestMethod().equalsIgnoreCase("options")) {
                        proxyRequest(request, response, serveStream, url, spoof, retries, true, true, false, start);
                        return;
                    } else if(con.getRequestMethod().equalsIgnoreCase("head") && !retryWithEncoding) {
                        proxyRequest(request, response, serveStream, url, spoof, retries, true, false, true, start);
                        return;
                    }
                } finally {
                    if (DebugFlags.isDebugEnabled())
                        Log.i(logTag, "serving video k done serve stream " + (System.currentTimeMillis() - start));
                }
            }
        } catch (final ProtocolException ex) {
            Log.w(logTag, ex);
            err = true;
        }

        Log.i(logTag, code + " for " + url);

        // The serve branch needs a status read without ProtocolException that lies outside 400 to
        // 599, or spoof already set. Anything else drops the connection and retries with spoof
        // true. That call always lands here, so an error status is retried with spoofing only
        // once.
        if (!err && (code < 400 || code > 599) || spoof) {
            String contentType = null;
            boolean cont = true;

            // An error status reaches this point only with spoof set. For a URL VideoProxyServlet
            // reports as needing a key, the key URL is served instead, and the mapping is stored
            // after that call. A 403 without redirect following is retried with redirects on and
            // the retry count raised.
            if (code >= 400 && code <= 599 && VideoProxyServlet.needsKeyUrl(url) && !replaced) {
                String keyUrl = VideoProxyServlet.getKeyUrl();
                if (DebugFlags.isDebugEnabled())
                    Log.i(logTag, "Replacing " + url + " with " + keyUrl);
                proxyRequest(request, response, serveStream, keyUrl, true, retries, followRedirects, false, false, start);
                urlReplacements.put(url, keyUrl);
                return;
            } else if (code == HttpURLConnection.HTTP_FORBIDDEN &&!followRedirects) {
                //Try again with redirect
                proxyRequest(request, response, serveStream, url, spoof, ++retries, true, false, false, start);
                return;
            }

            // Content-Type is taken lowercased from its first value and passed to serveContent()
            // on its own. Both it and Content-Length are skipped in the header copy below.
            Map<String, List<String>> headerFields = con.getHeaderFields();

            List<String> contentTypes = headerFields.get("Content-Type");

            if (null != contentTypes && !contentTypes.isEmpty()) {
                contentType = contentTypes.get(0).toLowerCase();
            }

            // getInputStream() throws FileNotFoundException for a missing resource. That case is
            // retried with back-off below, not answered at once.
            try {
                in = con.getInputStream();
                List<String> encodings = headerFields.get("Content-Encoding");

                // Only "br" is decoded here. The wrapper replaces in, so the body and the length
                // below both refer to the decoded stream.
                if (null != encodings) {
                    for (String enc : encodings) {
                        if (enc.toLowerCase().equals("br")) {
                            in = new BrotliInputStream(in);
                            break;
                        }
                    }
                }

                boolean hasContentLength = headerFields.containsKey("Content-Length");
                for (String key : headerFields.keySet()) {

                    // Skips entries without a name, such as the status line, which
                    // HttpURLConnection reports under a null key.
                    if (TextUtils.isEmpty(key))
                        continue;
                    List<String> values = headerFields.get(key);
                    String lKey = key.toLowerCase();

                    if ("content-type".equals(lKey) || "content-length".equals(lKey)) {
                        continue;
                    }

                    for (String header : values) {
                        // Chunked transfer is passed on only when upstream gave no Content-Length,
                        // so the response never announces both.
                        if ("transfer-encoding".equals(lKey) && "chunked".equals(header)) {
                            if (!hasContentLength) {
                                response.addHeader(key, header);

                                if (DebugFlags.isDebugEnabled())
                                    Log.i(logTag, "Sending headers " + lKey + "=" + header);
                            }
                        } else if ("location".equals(lKey)) {
                            // Location is resolved against the current URL and sent back through
                            // the proxy prefix, so the client's next request also passes through
                            // here. OPTIONS answers carry no Location.
                            if (!request.getMethod().equalsIgnoreCase("OPTIONS"))
                                response.addHeader("Location", toProxyUrl(NetUtils.resolveUrl(url, header)));
                        } else if ("content-encoding".equals(lKey) && header.toLowerCase().equals("br")) {
                            // the body is already decoded, so this encoding is not passed on
                            continue;
                        }
                        else {
                            response.addHeader(key, header);

                            if (DebugFlags.isDebugEnabled())
                                Log.i(logTag, "Sending headers " + lKey + "=" + header);

                            // Each Set-Cookie is forwarded to the client and also stored through
                            // HttpHelper for the target URL.
                            if ("set-cookie".equals(lKey)) {
                                HttpHelper.setCookie(url, header);
                            }
                        }
                    }
                }


                // Reached only once a spoofed attempt opened its body stream, so later requests to
                // this host send the fixed user agent from the start.
                if (spoof && host != null) {
                    synchronized (spoofedHosts) {
                        if (!spoofedHosts.contains(host))
                            spoofedHosts.add(host);
                    }
                }

                // A Brotli body's decoded size is unknown, since the upstream Content-Length
                // counts compressed bytes, so -1 is used. The client's Range is parsed against
                // that length.
                long length = in instanceof BrotliInputStream ? -1 : con.getContentLength();
                HttpResponses.Range range = HttpResponses.parseRange(request, length);
                long totalLength = length;
                String contentRange = con.getHeaderField("Content-Range");

                if (contentRange != null) {
                    String r = con.getHeaderField("Content-Range");
                    String[] parts = r.split(" ");

                    if (parts.length == 2) {
                        String[] parts2 = parts[1].split("/");
                        if (parts2.length == 2) {
                            try {
                                totalLength = Long.parseLong(parts2[1]);

                                try {
                                    parts = parts2[0].split("-");
                                    if (parts.length == 2) {
                                        long start2 = Long.parseLong(parts[0]);
                                        long end = Long.parseLong(parts[1]);
                                        range = new HttpResponses.Range(start2, end);
                                    } else {
                                        AppUtils.logException(new Exception("Unable to parse range " + r));
                                    }
                                } catch (final NumberFormatException ex) {
                                    Log.w(logTag, "Unable to parse number ", ex);
                                    AppUtils.logException(new Exception("Unable to parse range " + r));
                                }
                            } catch (final NumberFormatException ex) {
                                Log.w(logTag, "Unable to parse number ", ex);
                                AppUtils.logException(new Exception("Unable to parse range " + r));
                            }
                        } else {
                            AppUtils.logException(new Exception("Unable to parse range " + r));
                        }
                    } else {
                        AppUtils.logException(new Exception("Unable to parse range " + r));
                    }
                }

                // A 3xx can still arrive with followRedirects set when the connection does not
                // follow it itself. The client then gets CORS and DLNA headers and either a 200
                // for OPTIONS or the same status with a proxied Location, and no body.
                if (followRedirects && code >= 300 && code < 400) {
                    String redirect = con.getHeaderField("Location");
                    if (!TextUtils.isEmpty(redirect)) {
                        HttpResponses.addCorsHeaders(response);
                        HttpResponses.addDlnaHeaders(request, response);

                        if (request.getMethod().equalsIgnoreCase("options")) {
                            response.setStatus(HttpURLConnection.HTTP_OK);
                        } else {
                            response.setHeader("Location", toProxyUrl(NetUtils.resolveUrl(url, con.getHeaderField("Location"))));
                            response.setStatus(code);
                        }

                        cont = false;
                    }

                }

                // cont is false only after a redirect was answered. Otherwise serveContent()
                // writes the status, the headers it computes and the body from the upstream
                // stream.
                if (cont) {

                    if (DebugFlags.isDebugEnabled())
                        Log.i(logTag, "serving video k about to serve " + contentType + " " + (System.currentTimeMillis() - start));
                    String lastModified = con.getHeaderField("Last-Modified");
                    String date = con.getHeaderField("Date");

                    HttpResponses.serveContent(request, response, serveStream, in, length, range, contentType, lastModified, date, code, totalLength, false, 0);

                    if (DebugFlags.isDebugEnabled())
                        Log.i(logTag, "serving video k done serving " + (System.currentTimeMillis() - start));

                }

            } catch (final FileNotFoundException ex) {
                // The back-off sleeps 300 ms times retries: 0, 300 and so on up to 1500 ms for
                // retries 0 to 5. At 6 the client gets 503. The 403 retry raises the same counter.
                Log.w(logTag, "Error getting response for " + url, ex);

                if (retries >= 6)
                    HttpResponses.sendErrorStatus(response, HttpURLConnection.HTTP_UNAVAILABLE);
                else {

                    try {
                        Thread.sleep(300 * retries);
                    } catch (final InterruptedException ex2) {
                        AppUtils.logException(ex2);
                    }

                    if (DebugFlags.isDebugEnabled())
                        Log.i(logTag, "Trying again " + retries + " on thread  " + Thread.currentThread().getName());

                    proxyRequest(request, response, serveStream, url, spoof, ++retries, followRedirects, false, false, start);
                }

            } catch (final IOException ex) {
                // Any other read failure is answered with 503 here rather than in service().
                Log.w(logTag, "Error getting response for " + url, ex);
                HttpResponses.sendErrorStatus(response, HttpURLConnection.HTTP_UNAVAILABLE);
            } finally {
                // Closes the upstream stream on every path through this branch, including after a
                // nested retry has served the response.
                HttpResponses.closeStreams(in, null);
            }

        } else {
            // Drops this connection before the spoofed retry opens a new one.
            con.disconnect();
            proxyRequest(request, response, serveStream, url, true , retries, followRedirects, false, false, start);
        }
    }
}
