/*
 * Decides, for each request a tab's WebView makes, whether the app answers it or leaves the
 * WebView to load it. shouldInterceptRequest serves bundled script assets under the prefix and
 * records the request headers with both proxy servlets. It then blocks listed hosts and hands each
 * new address once to media detection through the tab's chrome client. Last, it fetches HTML
 * documents through OkHttp when interception or forceFetch is on. The static fields are shared by
 * every caller: processedUrls and lastCheckedUrl hold back repeat work until clearProcessedUrls
 * resets them, and blockedAdCount counts each block.
 */
package com.bratavex.mirroring.bigscreen;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.NetUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.CorsProxyServlet;
import unnamed.CrunchyrollExtractor;
import unnamed.VideoManager;
import unnamed.VideoProxyServlet;

/**
 * Looks at every sub-resource a tab (or a service worker) loads: serves the page script at
 * WebBrowser.ibPathPrefix, blocks hosts on the ad block list, registers media addresses with the
 * tab's chrome client, and, while interception is on, fetches HTML documents itself so
 * ResponseInterceptStream can add the page script. A null answer lets the WebView load the
 * resource itself.
 */
public class WebInterceptor {
    private static final String TAG = WebInterceptor.class.getSimpleName();

    /** Fetch documents through OkHttp even when the WebView could load them itself. */
    public static boolean forceFetch = false;
    /** Requests blocked since the current page tag started. */
    public static int blockedAdCount = 0;
    /** A blocked host the user chose to open anyway. */
    public static String allowedAdHost = null;
    /** The page address last given to the header check. */
    public static String lastCheckedUrl = null;

    /**
     * add returns false for an address already present, so each address reaches registerMedia at
     * most once until clearProcessedUrls empties the set. The synchronized wrapper keeps that
     * check-and-add to one step when several threads call in.
     */
    private static final Set<String> processedUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Matching uses contains, so the label counts anywhere in the host, subdomains included; a
     * null host gives false.
     */
    public static boolean isKnownSourceHost(String host) {
        return host != null && (host.contains("kissanime.") || host.contains("kisscartoon.") || host.contains("kissasian."));
    }

    public static boolean isOpenLoadHost(String host) {
        return host != null && (host.contains("openload.") || host.contains("oload."));
    }

    public static boolean isMixdropHost(String host) {
        return host != null && host.contains("mixdrop.");
    }

    public static boolean isStreamHost(String host) {
        return host != null && (host.contains("streamango.") || host.contains("streamcherry.") || host.contains("fruithosted."));
    }

    /** Video hosts of Google refuse requests carrying a foreign page as Referer. */
    public static boolean shouldSendReferer(String host) {
        // A null host gives true, so the Referer is kept when the host is unknown; endsWith also
        // matches any subdomain of these domains.
        return host == null || !(host.endsWith("googlevideo.com") || host.endsWith("googleusercontent.com"));
    }

    /** Documents go through the app (and get the page script) unless script injection is off. */
    public static boolean isInterceptActive() {
        return !AppSettings.isInjectDisabled();
    }

    public static void clearProcessedUrls() {
        processedUrls.clear();
        lastCheckedUrl = null;
    }

    /** Asks for the headers of a page address once, to catch addresses that are videos themselves. */
    public static void runHeaderCheck(@Nullable Map<String, String> headers, String url, WebViewTab tab, String userAgent) {
        // Lowercasing before startsWith accepts both http and https in any case. lastCheckedUrl is
        // set before the check runs, so the same address is not checked again, even if the check
        // fails, until clearProcessedUrls resets it.
        if (url == null || url.equals(lastCheckedUrl) || !url.toLowerCase(Locale.ROOT).startsWith("http")) {
            return;
        }
        lastCheckedUrl = url;
        Object tag = tab.getTag();
        // Works on a copy so that adding User-Agent leaves the caller's map unchanged; null
        // headers give an empty map.
        Map<String, String> requestHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
        if (!TextUtils.isEmpty(userAgent)) {
            requestHeaders.put("User-Agent", userAgent);
        }
        // The tab's tag is passed on only when it is a VideoTag, and null otherwise.
        new HeaderCheckTask(tab.getBrowser(), tab.getWebChromeClient(), requestHeaders,
                tag instanceof VideoManager.VideoTag ? (VideoManager.VideoTag) tag : null, "runHeaderCheck",
                tab.getCustomOrPageTitle(true), tab.getReferer(), tab.getOriginUrl(), userAgent).checkUrl(url, false);
    }

    /**
     * Expects an address already lowercased by the caller; contains also matches these words
     * inside the query string.
     */
    public static boolean isCaptchaUrl(String lowerUrl) {
        return lowerUrl.contains("captcha") || lowerUrl.contains("/cdn-cgi/challenge");
    }

    /** Hands YouTube, Vimeo and Dailymotion player addresses to their extractors. */
    public static void handleVideoSite(String url, VideoWebChromeClient client, String title, String userAgent, String pageUrl, String referer) {
        // The lowercase copy is used only for matching, and the extractors still get the address
        // as given. The first branch that matches wins.
        String lower = url.toLowerCase(Locale.ROOT);
        boolean hasTitle = !TextUtils.isEmpty(title);
        if (lower.contains("youtube.com/") || lower.contains("youtu.be/") || lower.contains("youtube-nocookie.com/")) {
            VideoWebChromeClient.Companion.processYoutube(client, pageUrl, url, null, false, title, hasTitle, userAgent);
        } else if (lower.contains("player.vimeo.com/")) {
            VideoWebChromeClient.Companion.processVimeo(client, pageUrl, url, null, false, title, hasTitle, userAgent, referer, pageUrl);
        } else if (lower.contains("dailymotion.com/embed/") || lower.contains("dailymotion.com/video/")) {
            // When there is no page address, the player address itself stands in as the page.
            VideoWebChromeClient.Companion.processDailymotion(client, pageUrl != null ? pageUrl : url, url, null, false, title, hasTitle, userAgent, referer, pageUrl);
        } else if (lower.contains("crunchyroll.com/watch/") && client != null) {
            Map<String, String> headers = new HashMap<>();
            if (!TextUtils.isEmpty(userAgent)) {
                headers.put("User-Agent", userAgent);
            }
            if (!TextUtils.isEmpty(referer)) {
                headers.put("Referer", referer);
            }
            WebVideoCasterApplication.mainExecutor.execute(() -> client.postVideo(CrunchyrollExtractor.INSTANCE.loadPage(url, lower, headers)));
        }
    }

    @Nullable
    public static String getContentType(Response response) {
        return response.header("Content-Type");
    }

    /** Gives the cookies a response sets to the WebView's cookie store. */
    public static void saveCookies(String url, Response response) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Each Set-Cookie value is stored separately against the request address; a response
        // without any makes no call.
        for (String cookie : response.headers("Set-Cookie")) {
            cookieManager.setCookie(url, cookie);
        }
    }

    /**
     * The order of steps matters. The asset prefix is tested before the http check, and headers
     * are recorded before the block check, so blocked requests are recorded too. Any Throwable is
     * logged and gives null, so a failure falls back to the WebView's own load instead of breaking
     * the page.
     */
    @Nullable
    public WebResourceResponse shouldInterceptRequest(@Nullable WebView view, @Nullable WebViewTab tab, String tag,
                                                      OkHttpClient noRedirectClient, OkHttpClient redirectClient,
                                                      String url, @Nullable Map<String, String> headers) {
        try {
            if (url.startsWith(WebBrowser.ibPathPrefix)) {
                // The rest of the address after the prefix names a file under ib/ in the assets; a
                // missing file throws IOException, which ends in null.
                return serveScript(url.substring(WebBrowser.ibPathPrefix.length()));
            }
            if (!url.startsWith("http")) {
                return null;
            }
            SegmentPathResolver.register(url);
            if (headers != null) {
                // The page's request headers go with the url to both proxies; a key request also
                // becomes the proxies' key url.
                VideoProxyServlet.cacheHeaders(url, headers);
                CorsProxyServlet.setHeaderOverrides(url, headers);
                VideoProxyServlet.isKeyUrlOriginal(Uri.parse(url).getPath(), headers.get("Referer"), url);
            }
            String host = Uri.parse(url).getHost();
            // allowedAdHost is compared with the host as parsed, while the list lookup uses the
            // lowercased host. A blocked request gets an empty text/plain body, so no network load
            // happens.
            if (host != null && !host.equals(allowedAdHost) && AdBlockList.isBlocked(host.toLowerCase(Locale.ROOT))) {
                blockedAdCount++;
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            VideoWebChromeClient client = tab == null ? null : tab.getWebChromeClient();
            // add only runs when there is a client, so an address seen without one is not marked
            // and can still be registered later.
            if (client != null && processedUrls.add(url)) {
                registerMedia(url, headers, tab, client);
            }
            if ((forceFetch || isInterceptActive()) && isDocumentRequest(headers)) {
                return fetchDocument(tab, noRedirectClient, redirectClient, url, headers);
            }
        } catch (Throwable e) {
            Log.w(TAG, "Error intercepting " + tag + " " + url, e);
            AppUtils.logException(e);
        }
        return null;
    }

    private static WebResourceResponse serveScript(String name) throws IOException {
        InputStream in = AppUtils.getAppUtilsApplication().getApplication().getAssets().open("ib/" + name);
        return new WebResourceResponse("application/javascript", "utf-8", in);
    }

    private static void registerMedia(String url, @Nullable Map<String, String> headers, WebViewTab tab, VideoWebChromeClient client) {
        String lower = url.toLowerCase(Locale.ROOT);
        String pageUrl = tab.getOriginUrl();
        String title = tab.getCustomOrPageTitle(true);
        String userAgent = headers == null ? null : headers.get("User-Agent");
        String referer = headers == null ? null : headers.get("Referer");
        // Either test is enough. Only playlists get a fixed mime type; other videos pass null.
        if (HeaderCheckTask.Companion.isVideoUrl(url) || lower.contains(".m3u8")) {
            // The client gets its own copy of the headers, which is empty when the request had
            // none.
            Map<String, String> videoHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
            String mime = lower.contains(".m3u8") ? "application/x-mpegurl" : null;
            client.addVideo(url, mime, -1L, false, videoHeaders, pageUrl, title, "intercept", null);
        } else if (VideoWebChromeClient.Companion.isHydraHost(url) && isDocumentRequest(headers)) {
            // Player pages of these hosts carry their segment list as a base64 data-payload, or are
            // a base64 playlist themselves
            client.processPayloadPage(url, referer == null ? url : referer, headers, pageUrl);
            client.processBase64Playlist(url, headers, pageUrl);
        } else {
            handleVideoSite(url, client, title, userAgent, pageUrl, referer);
        }
    }

    private static boolean isDocumentRequest(@Nullable Map<String, String> headers) {
        if (headers == null) {
            return false;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("Accept".equalsIgnoreCase(header.getKey()) && header.getValue() != null && header.getValue().contains("text/html")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches an HTML document without following redirects (the WebView must see them) and adds the
     * page script. Cookies travel through the client's NetworkInterceptor.
     */
    @Nullable
    private static WebResourceResponse fetchDocument(@Nullable WebViewTab tab, OkHttpClient noRedirectClient, OkHttpClient redirectClient,
                                                     String url, @Nullable Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header replaces any earlier value, so each name is sent with one value.
                builder.header(header.getKey(), header.getValue());
            }
        }
        Request request = builder.build();
        Call call = noRedirectClient.newCall(request);
        // The call runs on its own thread while this thread blocks in awaitResponse; a null result
        // means no response arrived.
        ResponseWaiter waiter = new ResponseWaiter(request, call);
        new Thread(waiter).start();
        Response response = waiter.awaitResponse(true);
        // A redirect is not followed by noRedirectClient, so it arrives here as a non-200 code and
        // returns null, letting the WebView load the address and see the redirect itself. Each
        // response that is given up is closed to free its connection.
        if (response == null || response.code() != 200) {
            if (response != null) {
                response.close();
            }
            return null;
        }
        String contentType = getContentType(response);
        // Only HTML is rewritten: for example, "application/json" closes the response and returns
        // null.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).contains("html")) {
            response.close();
            return null;
        }
        String charset = NetUtils.extractCharset(contentType);
        // When NetUtils finds no charset in the Content-Type value, UTF-8 is used for both
        // decoding and the reported encoding.
        String encoding = charset == null ? "UTF-8" : charset;
        String userAgent = request.header("User-Agent");
        // Falls back to the request address when there is no tab or the tab has no origin address.
        String pageUrl = tab == null ? url : tab.getOriginUrl();
        ResponseInterceptStream stream = new ResponseInterceptStream(encoding, url, contentType, false, headers, response, call,
                redirectClient, userAgent == null ? "" : userAgent, pageUrl == null ? url : pageUrl);
        Map<String, String> responseHeaders = new HashMap<>();
        for (String name : response.headers().names()) {
            // The WebView reads the rewritten stream rather than the original body, so the
            // original length and encoding headers would not describe it.
            if (!"Content-Length".equalsIgnoreCase(name) && !"Content-Encoding".equalsIgnoreCase(name)) {
                responseHeaders.put(name, response.header(name));
            }
        }
        if (DebugFlags.isDebugEnabled()) {
            Log.i(TAG, "Intercepted document " + url);
        }
        // WebResourceResponse rejects an empty reason phrase, and responses without a status
        // message, such as over HTTP/2, get OK instead.
        String reason = TextUtils.isEmpty(response.message()) ? "OK" : response.message();
        // Only the part before any parameters becomes the mime type: "text/html; charset=utf-8"
        // gives "text/html".
        return new WebResourceResponse(contentType.split(";")[0].trim(), encoding, response.code(), reason, responseHeaders, stream);
    }
}
