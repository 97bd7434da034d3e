/*
 * Serves media requests under the /m3u8/ prefix of the local media proxy server.
 * generatePathForURL builds a proxy URL for a source URL and its headers. service later takes the
 * third path segment of an incoming request, looks it up in UrlCache and redirects the client to
 * the resolved URL. GET, HEAD and OPTIONS are accepted, and forwarded or included requests are
 * also accepted. Other methods get an unsupported response, and short paths or unknown keys get
 * 503. Cookie helpers read and write the WebView CookieManager singleton shared across the
 * process.
 */
package com.connectsdk.service;

import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratavex.android.utils.DebugFlags;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.AppUtils;
import unnamed.HttpResponses;
import unnamed.MediaProxy;
import unnamed.ResolvedUrl;
import unnamed.StreamProxyHelper;
import unnamed.UrlCache;

public class M3U8Servlet extends HttpServlet {
    public static final String M3U8_SERVLET_PREFIX = "/m3u8/";
    protected static final String HLS_PATH = "hls";
    private static final String TAG = M3U8Servlet.class.getName();

    /**
     * The base passed to StreamProxyHelper.createProxyUrl is server URL + /m3u8/ + idPrefix + "/".
     * For idPrefix "hls" that is <server>/m3u8/hls/, which puts idPrefix in the second path
     * segment, the one service compares with "hls".
     */
    public static String generatePathForURL(@NonNull String url, @Nullable Map<String, String> headers, boolean chromecast, String idPrefix) {
        return StreamProxyHelper.createProxyUrl(url, headers, getServerPlusPrefix() + idPrefix + "/", true, chromecast, null);
    }

    public static void addCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.setCookie(url, cookie);
    }

    public static String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * The Calendar round trip yields the same instant as file.lastModified(). File.lastModified is
     * 0 for a missing file, so the result is then the epoch.
     */
    private static Date getLastModifiedDate(File file) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(file.lastModified()));
        return calendar.getTime();
    }

    @NonNull
    public static String getServerPlusPrefix() {
        return MediaProxy.getServerUrl() + M3U8_SERVLET_PREFIX;
    }

    /**
     * Produces an HTTP-style date string. The US locale keeps day and month names in English
     * whatever the device locale is, and GMT fixes the zone. Building a new formatter per call
     * means concurrent requests share no SimpleDateFormat state.
     */
    protected static String getTime(Date date) {
        SimpleDateFormat ret = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

        ret.setTimeZone(TimeZone.getTimeZone("GMT"));
        return ret.format(date);
    }

    /**
     * Not reached through service below, which handles every method itself and never calls
     * HttpServlet's own dispatch.
     */
    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {

    }

    @Override
    protected void doHead(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {

    }

    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {

    }

    /**
     * Answers with a redirect to url through sendRedirect. An IOException thrown here is caught in
     * service, which then tries to send 503.
     */
    private void serverURL(HttpServletRequest request, HttpServletResponse response, boolean full, String url, Map<String, String> headers, boolean host) throws IOException {
        response.sendRedirect(url);
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean full = true;

        // Header dumping only happens when debug is enabled, because it logs every request header,
        // cookies included.
        if (DebugFlags.isDebugEnabled()) {
            Enumeration<String> enumeration = request.getHeaderNames();

            while (enumeration.hasMoreElements()) {
                String headerName = enumeration.nextElement();
                Log.i(TAG, "Header " + headerName + ":" + request.getHeader(headerName));
            }
        }

        // GET, and any request forwarded or included by another servlet (marked by the standard
        // javax.servlet forward or include request_uri attributes), clears full. HEAD and OPTIONS
        // set it. Anything else, such as POST, gets the unsupported response and processing stops.
        if (request.getMethod().equalsIgnoreCase("get")
                || request.getAttribute("javax.servlet.forward.request_uri") != null
                || request.getAttribute("javax.servlet.include.request_uri") != null) {
            full = false;
        } else if (request.getMethod().equalsIgnoreCase("head") ||
                request.getMethod().equalsIgnoreCase("options")) {
            full = true;
        } else {
            HttpResponses.sendUnsupported(response, request.getMethod());
            return;
        }

        String requestUrl = request.getRequestURL().toString();

        // .srt requests are only reported through logException and are then handled like any other
        // path.
        if (requestUrl.toLowerCase().contains(".srt"))
            AppUtils.logException(new Exception("Got srt request " + request.getPathInfo()));

        Uri uri = Uri.parse(requestUrl);

        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() <= 2) {
            // invalid url
            Log.w(TAG, "Got invalid request " + requestUrl + " from " + request.getHeader("User-Agent"));
            HttpResponses.sendErrorStatus(response, 503);
            return;
        }

        String urlSegment = pathSegments.get(2);

        // The third segment is the cache key. A null result means no entry, and that ends in the
        // 503 at the bottom.
        ResolvedUrl resolvedUrl = UrlCache.getUrl(urlSegment);

        if (resolvedUrl != null) {
            try {
                // The last argument is true only when the second segment is exactly "hls".
                serverURL(request, response, full, resolvedUrl.getUrl(), resolvedUrl.getHeaders(), "hls".equals(pathSegments.get(1)));
                return;
            } catch (IOException e) {
                Log.w(TAG, "Unable to get read file " + resolvedUrl, e);
            }

            HttpResponses.sendErrorStatus(response, 503);
            return;
        }

        Log.w(TAG, "Got no url for " + requestUrl + " for part " + urlSegment + " from " + request.getHeader("User-Agent"));

        HttpResponses.sendErrorStatus(response, 503);
    }
}
