/*
 * Serves an HLS playlist as one MPEG transport stream over HTTP. service accepts GET (and
 * forwarded or included requests) plus HEAD and OPTIONS. It uses the second path segment as a key
 * into UrlCache and passes the resolved address to serveMediaList. That method validates the
 * address, writes CORS, DLNA and Content-Type headers through HttpResponses, and for GET streams
 * through HlsPlaylistProxy.serveHls. buildStreamUrl produces the addresses this servlet later
 * receives, and isServerUrl recognises them by the same prefix.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.NetUtils;
import com.bratavex.android.utils.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.ConnectionPool;

public class HlsProxyServlet extends HttpServlet {
    private static final String TAG = HlsProxyServlet.class.getName();


    static {
        new ConnectionPool(10, 60000, TimeUnit.MILLISECONDS);
    }


    /**
     * Prefixes every log line with the thread name, which service sets to a random five-character
     * tag plus the HTTP method, so lines from one request can be grouped.
     */
    @NonNull
    private  String getLogPrefix() {
        return Thread.currentThread().getName() + " HLSParser ";
    }

    /**
     * service is overridden below and never calls the superclass dispatch, so these empty handlers
     * are not reached through it.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    }

    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        boolean headIsOnly = false;
        String base = null;
        Thread.currentThread().setName(StringUtils.randomAlphanumeric(5)+"-"+req.getMethod());
        // Paired with logRequestEnd in the finally block, so start and end stay balanced on every
        // exit, including exceptions.
        MediaProxy.logRequestStart("m2t");
        try {
            if (DebugFlags.isDebugEnabled()) {
                Enumeration<String> headers = req.getHeaderNames();
                while (headers.hasMoreElements()) {
                    String head = headers.nextElement();
                    logInfo("Header " + head + ":" + req.getHeader(head));
                }
            }
            // Forwarded and included requests are served as full GETs whatever their method; HEAD
            // and OPTIONS get headers only; any other method gets 501 from sendUnsupported.
            if (req.getMethod().equalsIgnoreCase("get")
                    || req.getAttribute("javax.servlet.forward.request_uri") != null
                    || req.getAttribute("javax.servlet.include.request_uri") != null) {
                headIsOnly = false;
            } else if (req.getMethod().equalsIgnoreCase("head")
                    || req.getMethod().equalsIgnoreCase("options")) {
                headIsOnly = true;
            } else {
                HttpResponses.sendUnsupported(resp, req.getMethod());
                return;
            }
            base = req.getRequestURL().toString();

            if (base.toLowerCase().contains(".srt")) {
                AppUtils.logException(new Exception("Got srt request " + req.getPathInfo()));
            }

            Uri uri = Uri.parse(base);
            List<String> path = uri.getPathSegments();

            // For a path /m3u8tots/abc the segments are ["m3u8tots", "abc"], so at least two are
            // needed before the key "abc" can be read at index 1.
            if (path.size() <= 1) {
                Log.w(TAG, "URL invalid");
                HttpResponses.sendErrorStatus(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return;
            }

            String ref = path.get(1);
            ResolvedUrl rU = UrlCache.getUrl(ref);
            if(rU == null){
                Log.w(TAG, "URL invalid");
                HttpResponses.sendErrorStatus(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return;
            }

            // serveMediaList catches its own IOExceptions, so this mainly covers one thrown while
            // it sends its own error reply, answered here with 503.
            try {
                serveMediaList(req, resp, headIsOnly, rU, null, 0);
            } catch (IOException e) {
                logError(e, "Unable to get read file " + rU.getUrl());
                HttpResponses.sendErrorStatus(resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
            return;

        } finally {
            MediaProxy.logRequestEnd("m2t");
        }
    }


    @Override
    public String getServletInfo() {
        return "Copyright Example Corp";
    }

    /**
     * Builds a full path to the stream to the ts for use in the m3u8.
     *
     * @return url that points to the content
     */
    public static String buildStreamUrl(String aParent, @Nullable Map<String, String> aHeaders,
                                        HlsPlaylistProxy.PlaylistInfo aPlaylistInfo) {


        String serverA = StreamProxyHelper.createProxyUrl(aParent, aHeaders,
                getServerPlusPrefix(),
                false, false, null);
        // For a live playlist the result ends in "stream.ts?l=true", which serveMediaList reads
        // back as the live flag; otherwise no query is added.
        String result = serverA + "stream.ts" + ((aPlaylistInfo != null && aPlaylistInfo.live) ? "?l=" + aPlaylistInfo.live : "");
        Log.i(TAG, "Generating ts address for m3u8 with l " + aPlaylistInfo + (DebugFlags.isDebugEnabled() ? " : " + result : ""));
        return result;

    }

    /**
     * Contains the server with the prefix
     */
    public static String getServerPlusPrefix() {
        return MediaProxy.getServerUrl() + "/m3u8tots/";
    }

    private void serveMediaList(HttpServletRequest req, HttpServletResponse resp, boolean headOnly, ResolvedUrl rU, String mime, int aResponseCode) throws IOException {
        String m = rU.getUrl();

        if (DebugFlags.isDebugEnabled()) {
            logInfo("Serving url " + m);
        } else {
            logInfo("Serving m3u8 to ts");
        }

        // java.net.URI only checks syntax here; an address it rejects is rewritten by
        // NetUtils.normalizeUrl before use.
        try {
            new URI(m);
        } catch (URISyntaxException u) {
            logWarning("Illegal url " + m);
            // Try encoding
            Log.w(TAG, "Illegal url, reencoding " + m);
            if (m != null) {
                m = NetUtils.normalizeUrl(m);
            }
            Log.w(TAG, "Illegal url, reencoded " + m);
        }
        boolean keepConnOpen = false;
        try {
            // Only a User-Agent that is exactly "wvc_download_UA" after trimming skips the loop
            // below; every other client, including one without the header, enters it.
            String ua = req.getHeader("User-Agent");
            if (!TextUtils.isEmpty(ua)) {
                keepConnOpen = ("wvc_download_UA".equals(ua.trim()));
            }
            HttpResponses.addDlnaHeaders(req, resp);
            HttpResponses.addCorsHeaders(resp);
            resp.setHeader("Content-Type", "video/mpeg");
            if ("HEAD".equals(req.getMethod()) || "OPTIONS".equals(req.getMethod())) {
                resp.flushBuffer();
            } else {

                // A missing or empty "l" counts as false; Boolean.parseBoolean is true only for
                // "true" in any case.
                String str = req.getParameter("l");
                if (TextUtils.isEmpty(str)) {
                    str = "false";
                }
                HlsPlaylistProxy.serveHls(resp, m, new HashMap<String, Long>(), null, Boolean.parseBoolean(str), null);

                logInfo("Done serving list");
                // Keep writing to the client until the connection fails
                while (!keepConnOpen) {
                    resp.getOutputStream().write(0);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        AppUtils.logException(e);
                        logError(e, "Error sleeping");
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } catch (IOException ne) {
            logError(ne, "error sending url " + m);
            HttpResponses.sendErrorStatus(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (Throwable t) {
            logError(t, "error sending url " + m);
            HttpResponses.sendErrorStatus(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            AppUtils.logException(t);
            if (!(t instanceof InterruptedException)) {
                throw t;
            }

        }
    }


    private  void logWarning(String m) {
        Log.w(TAG, getLogPrefix() + m);
    }

    private  void logError(Throwable e, String m) {
        Log.w(TAG, getLogPrefix() + m, e);
    }


    public  void logInfo(String m) {
        Log.i(TAG, getLogPrefix() + m);
    }

    /**
     * Null-safe test for the prefix that buildStreamUrl builds its addresses on.
     */
    public static boolean isServerUrl(String url) {
        return url != null && url.startsWith(getServerPlusPrefix()) ;
    }

}
