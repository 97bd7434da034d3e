/*
 * Drives one browser tab's WebView: it decides which navigations proceed, sends subresource
 * requests through OkHttp-based interception, and keeps per-tab state (current URL, user agent,
 * video tag) in step with page events. Both shouldOverrideUrlLoading overloads funnel into
 * handleUrlLoading. That method may cancel a load to re-issue it with extra headers, hold back a
 * listed host behind a snackbar, or offer a non-web scheme to another app. Page start and finish
 * update the current URL through setCurrentUrl, which also applies the resolved user agent, and
 * inject a helper script into the page. Most WebViewClient callbacks catch any throwable, log it,
 * and rethrow it later on the UI thread.
 */
package com.bratavex.mirroring.bigscreen;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebResourceRequestCompat;
import androidx.webkit.WebViewFeature;

import com.connectsdk.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bratavex.android.utils.AppConfig;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.DialogHelper;
import com.bratavex.android.utils.NetUtils;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;
import com.bratavex.mirroring.bigscreen.db.UserAgentPreset;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.HistoryItem;
import unnamed.HttpHelper;
import unnamed.NetworkInterceptor;
import unnamed.Schedulers2;
import unnamed.UiUtils;
import unnamed.UserAgent;
import unnamed.VideoManager;
import unnamed.VideoProxyServlet;

/**
 * One instance serves one tab. loadTimes and the static WebInterceptor fields it resets
 * (forceFetch, blockedAdCount, lastCheckedUrl) are shared by every instance.
 */
public class BrowserWebClient extends WebViewClient {
    private static final String LOG_TAG = BrowserWebClient.class.getName();
    /**
     * Gates the timing measurements and the verbose log lines below; warnings in catch blocks are
     * mostly logged regardless.
     */
    private static final boolean loggingEnabled = DebugFlags.isDebugEnabled();

    /**
     * Selects the cookie persistence path in flushCookies: a direct CookieManager flush when set,
     * otherwise a CookieSyncManager sync.
     */
    public static final boolean verboseFlag = DebugFlags.isLollipop;
    /**
     * Load durations gathered by onPageFinished across all instances. Each reported load adds one
     * entry, and the log prints their average.
     */
    private static final List<Long> loadTimes = new ArrayList<>();
    private final WebSettings webSettings;
    private WebViewTab browserHolder;

    /**
     * Appends a script element with id ibScript that loads ibfunctions.js from
     * WebBrowser.ibPathPrefix. async is false so it executes in insertion order. Any DOM error
     * goes to the page console instead of aborting the javascript: URL.
     */
    public static final String firstFunctionScript = "try{ var ibScript = document.createElement( 'script' );" +
            "ibScript.type = 'text/javascript';" +
            "ibScript.async = false;" +
            "ibScript.id = 'ibScript';" +
            "ibScript.src = '"+WebBrowser.ibPathPrefix+"ibfunctions.js'; document.body.appendChild(ibScript);}catch(ex){console.log(ex);}";

    /**
     * Guard built on the ibScript id, so running it again on a page that already has the element
     * adds no second copy.
     */
    public static final String ensureFunctionScript = "if (document.getElementById('ibScript') == null){" +
            firstFunctionScript +
            "}";
    private String userAgent;
    private String customUserAgent;
    private boolean connectionClosedReloaded = false;
    private Bitmap favicon;
    /**
     * Last URL handed to setCurrentUrl. Navigation handlers compare against it to decide whether a
     * URL is new and needs a user-agent update.
     */
    private String currentUrl = null;

    private String currentHost;

    /**
     * Resets the shared forceFetch flag and creates the first video tag, so the tab has a tag
     * before any navigation callback runs.
     */
    public BrowserWebClient(WebViewTab browserHolder,
                              WebSettings webSettings) {
        this.browserHolder = browserHolder;
        this.webSettings = webSettings;
        WebInterceptor.forceFetch = false;
        startNavigationTag();
    }

    /**
     * Each tag is stamped with its creation time and registered with VideoManager before being
     * attached. Videos found on a page are therefore grouped per navigation.
     */
    private void startNavigationTag() {
        VideoManager.VideoTag initTag = new VideoManager.VideoTag(System.currentTimeMillis());
        VideoManager.getInstance().addTag(initTag);
        attachTag(initTag);
    }

    /**
     * Starting a new tag also zeroes the shared blocked-request counter, so getNavCount reports
     * counts for the current navigation only.
     */
    private void attachTag(VideoManager.VideoTag tag) {
        WebInterceptor.blockedAdCount = 0;
        browserHolder.setViewTag(tag, this);
    }

    /**
     * Resolves the agent for this URL from the tab's WebView and passes it through applyUserAgent,
     * where a custom agent can still override it.
     */
    private void applyUserAgentFor(String url) {
        applyUserAgent(UserAgentManager.resolveUserAgent(browserHolder.getWebView(), url));
    }

    /**
     * Returns true when the WebView's own load must be cancelled. That happens when the URL is
     * re-posted with headers, held behind a block snackbar, or routed away as a non-web scheme. It
     * returns false to let the WebView load normally after recording the URL and checking headers.
     */
    private boolean handleUrlLoading(final WebView view, final String url, WebResourceRequest request) {
        // Performance tune
        long start = -1;
        if (loggingEnabled) {
            start = System.currentTimeMillis();
        }

        try {
            if (loggingEnabled) {
                Log.i(LOG_TAG, "shouldOverrideLoadingOfUrl " + url);
            }
            final WebViewTab tab = browserHolder;

            if (tab != null) {
                tab.getOriginUrl();
            }
            // A navigation to a URL other than the one showing clears the previous tag's videos
            // and starts a fresh tag.
            if (!url.equals(view.getUrl())) {
                refreshTag();
            }
            // The lowercased copy is used only for parsing and matching. The original url is what
            // gets loaded, so case in paths and queries is kept.
            final String loweredUrl = url.toLowerCase();
            final WebBrowser browser = tab.getBrowser();

            try {
                final URL urlObject = new URL(loweredUrl);
                final String host = urlObject.getHost();
                // Runs before any early return, so a user-agent prompt can appear even for URLs
                // that are then re-posted or held back.
                reportSiteDomain(tab, url, host, UserAgentPreset.IPAD_IOS12);
                // Known source hosts over plain http, and open-load hosts over any protocol, are
                // reloaded through loadUrlWithHeaders instead of the WebView's default request.
                if ((WebInterceptor.isKnownSourceHost(host) &&
                        urlObject.getProtocol() != null &&
                        urlObject.getProtocol().equals("http")) ||
                        WebInterceptor.isOpenLoadHost(host)) {
                    // The reload is posted to the main handler so it runs after this callback
                    // returns true and the WebView has dropped its own load.
                    UiUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            loadUrlWithHeaders(url, view, null);
                        }
                    });
                    return true;
                }
                // An empty host (possible for some parsed URLs) skips block-list matching
                // entirely.
                if (!TextUtils.isEmpty(host)) {
                    final String hostLower = host.toLowerCase();
                    // A host the user already allowed from the snackbar bypasses the list.
                    // Collections.binarySearch gives a correct answer only if the block list is
                    // sorted in natural String order and holds lowercase hosts.
                    if (hostLower.equals(WebInterceptor.allowedAdHost)) {
                        // The user already chose to open this host.
                    } else if ( AdBlockList.getBlockList() != null &&
                            Collections.binarySearch(AdBlockList.getBlockList(), hostLower) >= 0) {
                        if (AppSettings.isAutoPlay()) {
                            Log.w(LOG_TAG, "Rd: AdBlock: Site could be blocked " + url);
                        }
                        // The load is held back only when tips are shown. With tips off, a listed
                        // host falls through and loads normally.
                        if (AppSettings.isShowTips()) {
                            Snackbar sb = Snackbar.make(browser.findViewById(R.id.coordinator),
                                    browser.getString(2131887320) + "\n" + hostLower,
                                    Snackbar.LENGTH_LONG).setAction(2131887537, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Allowed hosts are kept in one shared field, so allowing a
                                    // new host replaces the previously allowed one before the URL
                                    // is loaded again through the tab.
                                    WebInterceptor.allowedAdHost = hostLower;
                                    try {
                                        if (tab!=null) {
                                            tab.loadUrl(url, null);
                                        }
                                    } catch (Throwable ex) {
                                        Log.w(LOG_TAG, "Error opening url", ex);
                                        AppUtils.logException(ex);
                                        Toast.makeText(browser,
                                                com.jirbo.adcolony.R.string.Theme_AppCompat_CompactMenu,Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                            sb.setActionTextColor(ContextCompat.getColor(browser, R.color.color_accent));
                            TextView tv = sb.getView().findViewById(R.id.snackbar_text);
                            tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.red_500));
                            UiUtils.configureSnackbarText(sb, Color.WHITE);
                            sb.show();
                            return true;
                        }
                    } else if (AppSettings.isAutoPlay()) {
                        Log.w(LOG_TAG, "Rd: AdBlock: not an ad " + url);
                    }
                }
            } catch (MalformedURLException ex) {
                // Reached when java.net.URL cannot parse the URL, typically a custom scheme such
                // as mailto: or intent:.
                Log.w(LOG_TAG, "Unable to check url domain", ex);
                // This one scheme is refused outright: the WebView steps back and the load is
                // cancelled.
                if (url.startsWith("globoplay://")) {
                    Log.w(LOG_TAG, "Not redirecting to globo url " + url);
                    UiUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.goBack();
                        }
                    });
                    return true;
                } else {
                    Log.w(LOG_TAG, "Verifying that is isn't a normal scheme");

                    // Parsed with android.net.Uri, which accepts schemes java.net.URL rejects, so
                    // the scheme can still be read.
                    Uri parsedUri = Uri.parse(loweredUrl);
                    String scheme = parsedUri.getScheme();
                    // For example, "mailto:a@b" throws "unknown protocol" and has the scheme
                    // mailto, so a snackbar offers to open it elsewhere. Other malformed http URLs
                    // fall through and load normally.
                    if (ex.getMessage().toLowerCase().contains("unknown protocol") ||
                            (scheme != null && ! scheme.startsWith("http"))) {
                        Snackbar sb = Snackbar.make(browser.findViewById(R.id.coordinator),
                                com.sollano.adsforcast.R.string.Base_Theme_MaterialComponents_Light_DarkActionBar_Bridge,
                                Snackbar.LENGTH_LONG).setAction(com.sollano.adsforcast.R.string.Base_Theme_MaterialComponents_Light_Dialog,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Uses the original, non-lowercased url so the
                                            // receiving app gets it unchanged. A missing handler
                                            // or a null result produces an error dialog instead of
                                            // a crash.
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            browser.startActivity(i);
                                        } catch (ActivityNotFoundException ex) {
                                            Log.w(LOG_TAG, ex);
                                            DialogHelper.showErrorDialog(browser, browser.getString(R.string.generic_error_dialog_title),
                                                    browser.getString(2131887773, url));
                                        } catch (NullPointerException ex) {
                                            Log.w(LOG_TAG, ex);
                                            DialogHelper.showErrorDialog(browser, browser.getString(R.string.generic_error_dialog_title),
                                                    browser.getString(2131887773, url));
                                        }
                                    }
                                });

                        sb.setActionTextColor(ContextCompat.getColor(browser, R.color.color_accent));
                        TextView tv = sb.getView().findViewById(R.id.snackbar_text);
                        tv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.red_500));
                        UiUtils.configureSnackbarText(sb, Color.WHITE);
                        sb.show();
                        return true;
                    }
                }

            }
            // Read once into a local so the null check and the comparison use the same value.
            String currentUrl1 = currentUrl;
            if (currentUrl1 == null || !currentUrl1.equals(url)) {
                // Let the updateUrl function implement the best path on
                // preloading the proper user agent.
                updateUrl(view, url);
            }
            // Recording the origin and checking headers happen only on the pass-through path;
            // every cancelled load returned earlier.
            tab.setOriginUrl(url);
            checkRequestHeaders(url, request);
            return false;
        } finally {
            // start stays -1 when logging is off, but it is only read under the same flag, so no
            // bogus timing is logged.
            if (loggingEnabled) {
                long finish = System.currentTimeMillis();
                AppUtils.logTiming(start, finish, "webclient shouldoverrideurlloading", url);
            }
        }
    }

    /**
     * Flushes the CookieManager instance to ensure that the cookies are persisted
     * to internal storage.
     */
    static void flushCookies() {
        // With backgroundCookieSync the sync runs on HttpHelper's executor and this call returns
        // before cookies are written. Otherwise it blocks the caller until the sync finishes.
        if (verboseFlag) {
            CookieManager.getInstance().flush();
        } else {
            if (AppConfig.backgroundCookieSync) {
                HttpHelper.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        CookieSyncManager.getInstance().sync();
                    }
                });
            } else {
                // synchronous;
                CookieSyncManager.getInstance().sync();
            }
        }
    }

    private String trimTrailingSlash(String url) {
        if (url != null && url.endsWith("/") && url.length() > 2) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Forwards the request's own headers to the shared interception path. Used for the non-GET
     * special URL.
     */
    private WebResourceResponse interceptRequestHeaders(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String url = uri.toString();
        Map<String, String> headers = request.getRequestHeaders();
        return fetchIntercepted(view, url, headers);
    }

    private OkHttpClient plainHttpClient = null;

    /**
     * Built on first use and reused for the life of this client. It follows redirects itself and
     * shares NetUtils' cache with the intercept client. Up to 15 concurrent requests per host are
     * allowed.
     */
    @NonNull
    private OkHttpClient getPlainClient() {
            if (plainHttpClient == null) {
                OkHttpClient.Builder builder1 = new OkHttpClient.Builder();
                NetUtils.configureClient(builder1, "intercept_rd");
                builder1.followRedirects(true);
                builder1.followSslRedirects(true);
                builder1.cache(NetUtils.getCache());
                plainHttpClient = builder1.build();
                plainHttpClient.dispatcher().setMaxRequestsPerHost(15);
            }
        return plainHttpClient;
    }

    private OkHttpClient interceptHttpClient = null;

    /**
     * Unlike the plain client, this one adds NetworkInterceptor and does not follow redirects, so
     * redirect responses reach the interceptor instead of being resolved here.
     */
    @NonNull
    private OkHttpClient getInterceptClient() {
        if (interceptHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addNetworkInterceptor(new NetworkInterceptor());
            NetUtils.configureClient(builder, "intercept");
            builder.followRedirects(false);
            builder.followSslRedirects(false);
            builder.cache(NetUtils.getCache());
            interceptHttpClient = builder.build();
            interceptHttpClient.dispatcher().setMaxRequestsPerHost(15);
        }
        return interceptHttpClient;
    }

    /**
     * Creates a fresh WebInterceptor per request and gives it both OkHttp clients. A null result
     * leaves the request to the WebView.
     */
    private WebResourceResponse fetchIntercepted(WebView view, String url, Map<String, String> headers) {

        return new WebInterceptor().shouldInterceptRequest(view, browserHolder, "intercept", getInterceptClient(), getPlainClient(), url, headers);
    }

    /**
     * Failures are always sent to the app's exception recorder, but logged locally only when
     * logging is on.
     */
    private void injectFunctionScript() {
        try {
            browserHolder.runLoadUrl("javascript:" + firstFunctionScript);
        } catch (Throwable ex) {
            if (loggingEnabled) {
                Log.w(LOG_TAG, "Error inserting first function", ex);
            }
            WebVideoCasterApplication app = browserHolder.getBrowser().getApp();
            app.recordException(ex);
        }
    }


    /**
     * Exact string match against one fixed URL; it is the only non-GET request that
     * shouldInterceptRequest routes through interception.
     */
    public static boolean isSpecialUrl(String url) {
        return url.equals("https://wmovies.co/cpt" );
    }

    protected static void loadUrlWithHeaders(String url, WebView view, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put("X-Requested-With", "");
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-cache");

        view.loadUrl(url, headers);
    }

    /**
     * Records the url as the current one and applies its user agent.
     *
     * @param view the web view
     * @param url  the url
     */
    private void updateUrl(WebView view, String url) {
        setCurrentUrl(url);
    }

    /**
     * URLs containing this substring skip the check. For every other URL, any failure in the
     * header check is swallowed so navigation continues.
     */
    private void checkRequestHeaders(String url, WebResourceRequest request) {

        if (url.contains("hdfilme.")) {
            return;
        }
        try {
            Map<String, String> headers = null;
            // Request headers are passed only when the flag is set and a request exists;
            // onPageStarted always passes null.
            if (DebugFlags.isLollipop && request != null) {
                headers = request.getRequestHeaders();
            }
            WebInterceptor.runHeaderCheck(headers, url, browserHolder, userAgent);
        } catch (Throwable ex) {
            if (loggingEnabled) {
                Log.w(LOG_TAG, "Error checking headers.", ex);
            }
        }
    }

    /**
     * A null agent falls back to the default UserAgent when one exists. The resolved value is kept
     * in userAgent for header checks even when a custom agent is what WebSettings receives.
     */
    protected void applyUserAgent(String forUserAgent) {
        UserAgent un = UserAgent.getDefault();
        if (forUserAgent == null && un !=null) {
            userAgent = un.getUserAgentString();
        } else {
            userAgent = forUserAgent;
        }
        if (webSettings != null) {
            // A non-empty custom agent always wins for the WebView itself; clearing it restores
            // the resolved one on the next call.
            if (!TextUtils.isEmpty(customUserAgent)) {
                webSettings.setUserAgentString(customUserAgent);
            } else {
                webSettings.setUserAgentString(userAgent);
            }
        }
    }

    /**
     * Offers to switch to the given preset agent when the current agent differs from it and the
     * host matches a fixed list. The prompt is shown through the tab's chrome client, if one
     * exists.
     */
    protected void reportSiteDomain(WebViewTab tab, String url, String host, UserAgentPreset agent) {
        String checkUa = userAgent;
        WebView view = tab.getWebView();
        if (checkUa == null && view != null) {
            checkUa = UserAgentManager.resolveUserAgent(view, url);
        }
        // Transparent mode suppresses the prompt entirely, even after the agent was resolved
        // above.
        if (AppSettings.isTransparentMode()) {
            return;
        }
        // A null agent counts as different, so an unresolved agent on a matching host still
        // prompts.
        if (checkUa == null || !checkUa.equals(agent.getUserAgentString())) {
            if (host != null
                    && (host.endsWith(".tf1.fr")
                        || host.endsWith("streamplay.biz")
                        || host.endsWith("steamplay.me")
                        || host.endsWith("streamp1ay.cc.me")
                        || host.endsWith("streamplay.life")
                        || host.endsWith("streanplay.cc")
                        || host.endsWith("powvldeo.cc")
                        || host.endsWith("powvideo.net")
                        || host.endsWith("powv1deo.cc")
                        || host.endsWith("povwideo.me")
                        || WebInterceptor.isMixdropHost(host)
                        || WebInterceptor.isStreamHost(host)
                    )) {
                if (tab.getWebChromeClient()!=null) {
                    tab.getWebChromeClient().promptUserAgentChange(agent);
                }
            }
        }
    }


    /**
     * Called once a URL enters the back/forward list. It refreshes the tab's title and origin,
     * notifies the browser, and queues a history save off the UI thread.
     */
    @Override
    public void doUpdateVisitedHistory(final WebView view, final String url, boolean isReload) {
        try {
            super.doUpdateVisitedHistory(view, url, isReload);
            // With analytics enabled, a history entry for a URL other than currentUrl starts a new
            // video tag, as a navigation would.
            if (AppSettings.enableAnalytics) {
                String currentUrl1 = currentUrl;
                if (currentUrl1 == null || !currentUrl1.equals(url)) {
                    refreshTag();
                };
            }

            final String title = view.getTitle();
            browserHolder.setPageTitle(title);
            browserHolder.setOriginUrl(url);

            browserHolder.getBrowser().onHistoryUpdate(view, url);

            // History is saved only for tabs that can be closed and are in the foreground; skipped
            // cases log both flags.
            if (browserHolder.canBeClosed() && !browserHolder.isBackgroundTab()) {
                Schedulers2.getExecutor().execute(new HostCheckTask(url, title));
            } else {
                Log.w(LOG_TAG, "Not saving history because " +
                        browserHolder.canBeClosed() +
                        " : " +
                        browserHolder.isBackgroundTab()
                );
            }
        } catch (Throwable error) {
            Log.w(LOG_TAG, error);
            AppUtils.logException(error);
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(error);
                }
            });
        }
    }

    /**
     * Assumes any WebView tag is a VideoManager.VideoTag. The old tag's videos are cleared before
     * the new tag replaces it, so no videos carry over.
     */
    public void refreshTag() {
        Object currTag = browserHolder.getWebView().getTag();
        if (currTag != null) {
            VideoManager.getInstance().clearVideos((VideoManager.VideoTag) currTag);
        }
        startNavigationTag();
    }

    /**
     * The view is destroyed only when the browser no longer holds it, so a view still shown in a
     * tab survives. Errors are logged and reported instead of thrown.
     */
    public void destroyWebView(WebView view) {
        try {

            view.getUrl();
            WebBrowser browser = browserHolder.getBrowser();
            if (browser!=null && !browser.hasView(view)) {
                browser.pauseWebView(view);
                browser.destroyWebView(view);
            }
        } catch (Throwable ex) {
            if (loggingEnabled) {
                Log.w(LOG_TAG, "Error destroying webview", ex);
            }
            AppUtils.logException(ex);
        }
    }

    /**
     * Returns the blocked-request counter shared through WebInterceptor, which each new tag resets
     * to zero.
     */
    public int getNavCount() {
        return WebInterceptor.blockedAdCount;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    /**
     * Chooses the referer for a URL. A referer registered with VideoProxyServlet wins first.
     * Otherwise a parsable host gets currentUrl or null depending on
     * WebInterceptor.shouldSendReferer. Unparsable URLs and URLs without a host fall back to
     * currentUrl.
     */
    public String resolveUrl(String url) {
        try {
            String ref = VideoProxyServlet.getReferer(url);
            if (!TextUtils.isEmpty(ref)) {
                return ref;
            }
            URI uri = new URI(url);
            String host = uri.getHost();
            if (host != null) {
                if (WebInterceptor.shouldSendReferer(host)) {
                    return currentUrl;
                } else {
                    return null;
                }
            }
        } catch (URISyntaxException ex) {
            if (loggingEnabled) {
                Log.w(LOG_TAG, "Invalid url " + url, ex);
            }
        }
        return currentUrl;
    }

    public void onPrerenderChanged(boolean prerender) {
    }
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Ends progress, marks the tab not loading, then tries one recovery step based on the error.
     */
    public void handleLoadError(WebView view, String description, int errorCode) {
        WebViewTab tab = browserHolder;
        tab.getBrowser().onProgressDone(view);
        tab.setPageLoaded(false);
        // A closed connection triggers a single reload per client instance. Later
        // closed-connection errors fall through to the other checks.
        if (!connectionClosedReloaded && "net::ERR_CONNECTION_CLOSED".equals(description)) {
            WebView webView = tab.getWebView();
            webView.reload();
            connectionClosedReloaded = true;
        } else {
            // Unsupported schemes show an error dialog only for closable tabs. A cache miss
            // reloads the tab's current URL once per client instance.
            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME && tab.canBeClosed()) {
                DialogHelper.showErrorDialogFromResources(tab.getBrowser(), R.string.generic_error_dialog_title, 2131887887);
            } else if ("net::ERR_CACHE_MISS".equals(description) && !cacheMissRetried) {
                cacheMissRetried = true;
                tab.loadUrl(tab.getCurrentUrl(), null);
            }
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    /**
     * Set after the first cache-miss retry and never cleared, so later cache misses are not
     * retried.
     */
    private boolean cacheMissRetried = false;


    /**
     * Logs load timing and optional analytics, injects the helper script, notifies the browser,
     * and adjusts search forms on known source hosts.
     */
    @Override
    public void onPageFinished(WebView view, final String url) {
        try {
            long nowStart = System.currentTimeMillis();
            // pageStartTime is -1 until onPageStarted has run, so this timing and the duration
            // below are only meaningful after a start.
            AppUtils.logTiming(pageStartTime, nowStart, "webclient pagefinished", url);
            // Analytics are sent only when the navigation drawer setting is off.
            if (!AppSettings.isShowNavDrawer()) {
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(view.getContext());
                if (analytics!=null) {
                    Bundle bundle = new Bundle();
                    long now = System.currentTimeMillis();
                    // For example, a start at 1000 ms and a finish at 3500 ms record 2500 ms, and
                    // the log prints the mean over every recorded load.
                    long lastLoad = now - pageStartTime;
                    loadTimes.add(lastLoad);
                    long total = 0;
                    for(long l: loadTimes) {
                        total += l;
                    }
                    Log.i(LOG_TAG, "Timing - Average - " + (total/ loadTimes.size()) + " last took " + lastLoad);
                    // Event keys carry the current forceFetch value, e.g. "Took_false", and split
                    // loads by whether interception was active.
                    bundle.putLong("Took_" + WebInterceptor.forceFetch, lastLoad);
                    if (WebInterceptor.isInterceptActive()) {
                        bundle.putLong("With_intercept_" + WebInterceptor.forceFetch, lastLoad);
                    } else {
                        bundle.putLong("Without_any_" + WebInterceptor.forceFetch, lastLoad);
                    }
                    if (url!=null) {
                        try {
                            URL normalUrl = new URL(url);
                            bundle.putString("protocol_" + WebInterceptor.forceFetch, normalUrl.getProtocol());
                        } catch (MalformedURLException e) {
                            bundle.putString("protocol_"+WebInterceptor.forceFetch, "exception");
                        }
                    } else {
                        bundle.putString("protocol_"+WebInterceptor.forceFetch, "null url");
                    }
                    analytics.logEvent("PageLoadNew", bundle);
                }
            }

            injectFirstScript();
            WebViewTab tab = browserHolder;
            // Clears the flag that onPageStarted set to true, before the browser is told the page
            // finished.
            tab.setPageLoaded(false);
            WebBrowser brow = tab.getBrowser();
            brow.onPageFinished(view, url);
            brow.onProgressDone(view);
            tab.attachVideoEvents();
            try {
                URL normalUrl = new URL(url.toLowerCase());
                // On known source hosts over plain http, both search forms are switched to GET so
                // submissions become navigable URLs. Failures here only log.
                if (WebInterceptor.isKnownSourceHost(normalUrl.getHost()) &&
                        normalUrl.getProtocol() != null && normalUrl.getProtocol().equals("http")) {
                    view.loadUrl(
                            "javascript:document.getElementById('formSearch').setAttribute('method','get')");
                    view.loadUrl(
                            "javascript:document.getElementById('formAdvancedSearch').setAttribute('method','get')");
                }
            } catch (Throwable ex) {
                Log.w(LOG_TAG, ex);
            }

        } catch (Throwable error) {
            Log.w(LOG_TAG, error);
            AppUtils.logException(error);
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(error);
                }
            });
        }
    }

    /**
     * Written at each page start and read by onPageFinished to compute load duration.
     */
    private long pageStartTime = -1;

    /**
     * Resets per-page state, shows a snackbar for an unpinned incognito tab, updates the current
     * URL when it changed, and runs the header check.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        try {
            Log.i(LOG_TAG, "onPageStarted " + url);
            long nowStart = System.currentTimeMillis();
            pageStartTime = nowStart;
            // Clears the interceptor's record of processed URLs, so each page starts with an empty
            // record.
            WebInterceptor.clearProcessedUrls();

            // Pinning first means the snackbar appears once per tab, even if the page starts
            // again.
            if (browserHolder.isIncognito() && !browserHolder.isPinned()) {
                browserHolder.setPinned(true);
                String host;
                boolean block = false;
                try {
                    host = new URL(url.toLowerCase()).getHost();
                    try {
                        // A failed block-list lookup leaves block false. If the URL cannot be
                        // parsed at all, the raw URL is shown in place of the host.
                        if (AdBlockList.getBlockList() != null && host!=null
                                && Collections.binarySearch(AdBlockList.getBlockList(), host) >= 0) {
                            block = true;
                        }
                    } catch (Throwable ex) {
                        Log.w(LOG_TAG, "Popup: Error creating uri for " + url, ex);
                    }
                } catch (Throwable ex) {
                    host = url;
                    Log.w(LOG_TAG, "Popup: Error creating uri for " + url, ex);
                }
                String msg = browserHolder.getBrowser().getString(block
                        ? com.jirbo.adcolony.R.string.Base_TextAppearance_AppCompat_Widget_Button_Colored
                        : com.sollano.adsforcast.R.string.com_applovin_mediation_nativeAds_MaxNativeAdView_AdBadgeTextView);
                // The action registers the tab. Any other dismissal reaches
                // SnackbarDismissCallback, which destroys this WebView unless the browser still
                // holds it.
                Snackbar sb = Snackbar.make(browserHolder.getBrowser().findViewById(R.id.coordinator),
                        msg + "\n" + host,
                        Snackbar.LENGTH_LONG).setAction(2131887538, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        browserHolder.register();
                    }
                }).addCallback(new SnackbarDismissCallback(this, view));
                sb.setActionTextColor(ContextCompat.getColor(browserHolder.getBrowser(), R.color.color_accent));
                TextView tv = sb.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(block ? ContextCompat.getColor(view.getContext(), R.color.red_500) : Color.WHITE);
                UiUtils.configureSnackbarText(sb, Color.WHITE);
                sb.show();
            }

            // Marks the tab as loading and gives the browser a chance to show an interstitial
            // before URL bookkeeping.
            browserHolder.setPageLoaded(true);
            browserHolder.getBrowser().triggerInterstitial();
            // Only the comparison uses the trimmed form; onPageIcon and updateUrl receive the
            // original URL.
            String trimmedUrl = trimTrailingSlash(url);
            // Detect external navigation.
            String currentUrl1 = currentUrl;
            if (currentUrl1 == null || !currentUrl1.equals(trimmedUrl)) {
                browserHolder.onPageIcon(url, favicon);
                updateUrl(view, url);
            }
            WebVideoCasterApplication.isBrowserAvailable(view.getContext());
            // Resets the shared last-checked URL and this client's favicon so values from the
            // previous page are not reused.
            WebInterceptor.lastCheckedUrl = null;
            WebViewTab tab = browserHolder;
            tab.onPageStarted(view, url);
            this.favicon = null;
            checkRequestHeaders(url, null);
            // The base class is called last, after all tab state for the new page is set.
            super.onPageStarted(view, url, favicon);
        } catch (Throwable error) {
            Log.w(LOG_TAG, error);
            AppUtils.logException(error);
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(error);
                }
            });
        }

    }

    /**
     * Lets handleLoadError decide between a one-time reload, an error dialog, or a cache-miss
     * retry.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        try {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleLoadError(view, description, errorCode);
        } catch (Throwable error) {
            Log.w(LOG_TAG, error);
            AppUtils.logException(error);
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(error);
                }
            });
        }
    }

    /**
     * Uses stored credentials when the handler allows them; otherwise asks the user and saves the
     * answer to both the WebView and HttpHelper.
     */
    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        try {
            final WebBrowser tab = browserHolder.getBrowser();

            final String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            // Stored credentials count only as a full pair of two entries with neither value null.
            boolean useStoredCredentials = handler.useHttpAuthUsernamePassword();
            String username = null;
            String password = null;

            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
            // Reusing the pair also copies it into HttpHelper, so requests made outside the
            // WebView can authenticate too.
            if (useStoredCredentials && username != null && password != null) {
                view.setHttpAuthUsernamePassword(host, realm, username, password);
                HttpHelper.putCredentials(host, username, password);
                handler.proceed(username, password);
            } else {

                Log.d("WebAuth", "Could not find user/pass for domain :" + host
                        + " with realm = " + realm);
                // Partial stored values pre-fill the fields. OK saves and proceeds with what was
                // typed; Cancel cancels the request.
                com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(tab);
                builder.setTitle(tab.getString(com.jirbo.adcolony.R.string.Widget_AppCompat_ButtonBar_AlertDialog));
                final LinearLayout layout = new LinearLayout(tab);
                layout.setOrientation(LinearLayout.VERTICAL);

                final EditText usernameInput = new EditText(tab);
                usernameInput.setHint(tab.getString(com.jirbo.adcolony.R.string.Widget_AppCompat_CompoundButton_CheckBox));
                usernameInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                layout.addView(usernameInput);

                final EditText passwordInput = new EditText(tab);
                passwordInput.setHint(tab.getString(com.jirbo.adcolony.R.string.Widget_AppCompat_ButtonBar));
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                        | InputType.TYPE_CLASS_TEXT);
                layout.addView(passwordInput);

                if (!TextUtils.isEmpty(username)) {
                    usernameInput.setText(username);
                }
                if (!TextUtils.isEmpty(password)) {
                    passwordInput.setText(password);
                }

                builder.setView(layout);
                builder.setPositiveButton(tab.getString(R.string.ok_dialog_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String username = usernameInput.getText().toString();
                                String password = passwordInput.getText().toString();
                                view.setHttpAuthUsernamePassword(host, realm, username, password);
                                HttpHelper.putCredentials(host, username, password);
                                handler.proceed(username, password);
                            }
                        });
                builder.setNegativeButton(tab.getString(R.string.cancel_dialog_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                // If the activity is gone, the request is cancelled so it does not stay pending
                // without a dialog.
                if (UiUtils.isActivityAlive(tab)) {
                    builder.show();
                } else {
                    handler.cancel();
                }
            }
        } catch (Throwable ex) {
            Log.w(LOG_TAG, ex);
            AppUtils.logException(ex);
            final Throwable error = ex;
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(error);
                }
            });
        }
    }

    /**
     * Maps the primary SSL error to a message and proceeds silently for hosts on the ignore list.
     * Otherwise it asks whether to cancel, proceed once, or proceed and remember the host.
     */
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        try {
            WebBrowser tab = browserHolder.getBrowser();
            WebVideoCasterApplication app = tab.getApp();
            String message;
            int code = error.getPrimaryError();
            // The not-yet-valid, expired and invalid-date cases share one message; unknown codes
            // get a generic one.
            switch (code) {
                case SslError.SSL_NOTYETVALID:
                case SslError.SSL_EXPIRED:
                case SslError.SSL_DATE_INVALID:
                    message = tab.getString(2131887476);
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = tab.getString(2131887474);
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = tab.getString(2131887477);
                    break;
                case SslError.SSL_INVALID:
                    message = tab.getString(2131887475);
                    break;
                default:
                    message = tab.getString(2131887787);
                    break;
            }
            String url = error.getUrl();
            // Reduced to the host so ignore entries match per host. If parsing fails, the full URL
            // is used as the key.
            try {
                URL uri = new URL(url);
                url = uri.getHost();
            } catch(MalformedURLException ex) {
                Log.w(LOG_TAG, ex);
                AppUtils.logException(ex);
            }
            // A host on the ignore list proceeds without a dialog.
            if (AppDatabase.isSslIgnored(url)) {
                Log.i(LOG_TAG, "Has ssl ignore for " + error.getUrl());
                handler.proceed();
                return;
            }
            // The neutral button proceeds and adds the host to the ignore list, so later errors
            // for it go through the early proceed above.
            com.afollestad.materialdialogs.AlertDialogWrapper.Builder builder = new com.afollestad.materialdialogs.AlertDialogWrapper.Builder(tab);
            String hostName = url;
            builder.setCancelable(true).setTitle(tab.getString(2131887473))
                    .setMessage(tab.getString(2131887472) + "\n\n" + message + "\n\n" + url)
                    .setNegativeButton(R.string.cancel_dialog_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handler.cancel();
                        }

                    }).setPositiveButton(com.sollano.adsforcast.R.string.ShapeAppearanceOverlay, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handler.proceed();
                        }

                    }).setNeutralButton(com.sollano.adsforcast.R.string.ShapeAppearanceOverlay_BottomLeftDifferentCornerSize, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handler.proceed();
                            AppDatabase.addSslIgnore(hostName);
                        }

                    });
            // Dialog failures are recorded and shown as a toast so the error does not escape this
            // callback.
            try {
                if (UiUtils.isActivityAlive(tab)) {
                    builder.show();
                }
            } catch (Throwable ex) {
                if (loggingEnabled) {
                    Log.w(LOG_TAG, "Error showing dialog.", ex);
                }
                app.recordException(ex);
                Toast.makeText(app, app.getString(com.sollano.adsforcast.R.string.Widget_Material3_DrawerLayout), Toast.LENGTH_LONG).show();
            }
        } catch (Throwable ex) {
            Log.w(LOG_TAG, ex);
            AppUtils.logException(ex);
            final Throwable failure = ex;
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(failure);
                }
            });
        }
    }

    /**
     * Reports the loss to the exception log, then returns whatever the base WebViewClient returns.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        String version;
        // didCrash exists only from API 26, so older devices log a fixed marker instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            version = detail.didCrash() + "";
        } else {
            version = "old";
        }
        AppUtils.logException(new Exception(version + " : " + detail.toString()));
        Log.e(LOG_TAG, "Render process gone " + version);
        return super.onRenderProcessGone(view, detail);
    }


    /**
     * Stores the URL and its lowercased host, then applies that URL's user agent. The agent is
     * applied even when the URL cannot be parsed.
     */
    void setCurrentUrl(String url) {
        currentUrl = url;
        try {
            URL urlObject = new URL(url);
            currentHost = urlObject.getHost().toLowerCase();
            String currentHostName = urlObject.getProtocol() + "://" + currentHost;
        } catch (MalformedURLException ex) {
            if (loggingEnabled) {
                Log.w(LOG_TAG, "Unable to parse url " + url);
            }
            // A malformed URL clears the host but still keeps the raw URL as current.
            currentHost = null;
        }
        // Set the proper user agent
        applyUserAgentFor(url);
    }

    public void setFavicon(Bitmap icon) {
        favicon = icon;
    }

    public void setCustomUserAgent(String userAgent) {
        this.customUserAgent = userAgent;
    }

    /**
     * Safe to repeat during loading because the ensure script skips insertion when the ibScript
     * element already exists.
     */
    public void injectEnsureScript() {
        try {
            browserHolder.runLoadUrl("javascript:" + ensureFunctionScript);
        } catch (Throwable ex) {
            if (loggingEnabled) {
                Log.w(LOG_TAG, "Error inserting first function", ex);
            }
            WebVideoCasterApplication app = browserHolder.getBrowser().getApp();
            app.recordException(ex);
        }
    }

    /**
     * Unconditional insertion, unlike injectEnsureScript; onPageFinished calls it.
     */
    public void injectFirstScript() {
        injectFunctionScript();
    }

    /** Half or most of the page is in: make sure the page script is there. */
    public void onPartialLoad() {
        injectEnsureScript();
    }

    /** The page is complete: make sure the page script is there and let it list the videos. */
    public void onPageLoaded() {
        injectEnsureScript();
        browserHolder.runLoadUrl("javascript: ibFindAllVideos();");
    }

    /**
     * Older single-URL variant: the request is intercepted without headers.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        final WebResourceResponse response;


        try {
            response = fetchIntercepted(view, url, null);
        } catch (Throwable error) {
            Log.w(LOG_TAG, "Error with url " + url, error);
            AppUtils.logException(error);
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(error);
                }
            });
            // Returning null after a failure lets the WebView fetch the resource itself.
            return null;
        }

        return response;
    }

    /**
     * Older single-URL variant; it passes no request, so no request headers reach the header
     * check.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

        try {
            return handleUrlLoading(view, url, null);
        } catch (Throwable error) {
            Log.w(LOG_TAG, error);
            AppUtils.logException(error);
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(error);
                }
            });
        }
        // Reached only after a failure; false lets the WebView carry on with the load.
        return false;
    }

    /**
     * Only GET requests, plus the one special URL, are routed through interception; all other
     * methods return null and load normally.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {


        try {
            // Redirect logging depends on both the logging flag and WebView support for redirect
            // info.
            if (loggingEnabled && WebViewFeature.isFeatureSupported(WebViewFeature.SHOULD_OVERRIDE_WITH_REDIRECTS)) {
                if (WebResourceRequestCompat.isRedirect(request)) {
                    Log.i(LOG_TAG, "redirect " + request.getUrl());
                }
            }

            String url = request.getUrl().toString();
            if (!"GET".equals(request.getMethod())) {
                if (isSpecialUrl(url)) {
                    return interceptRequestHeaders(view, request);
                }
                return null;
            }
            return fetchIntercepted(view, url, request.getRequestHeaders());
        } catch (Throwable error) {
            Log.w(LOG_TAG, "Error for " + request.getUrl(), error);
            AppUtils.logException(error);
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(error);
                }
            });
        }
        return null;

    }

    /**
     * Logs gesture and redirect details when logging is on, then defers to handleUrlLoading with
     * the full request so its headers can be checked.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

        try {
            if (loggingEnabled) {
                boolean isRedirect;
                // Redirect info is read only when AppConfig says it is supported; otherwise it is
                // logged as false.
                if (AppConfig.supportsRedirectInfo) {
                    isRedirect = request.isRedirect();
                } else {
                    isRedirect = false;
                }
                Log.i(LOG_TAG, "gesture: " + request.hasGesture() + " isredirect " + isRedirect + " to  " + request.getUrl());
            }

            return handleUrlLoading(view, request.getUrl().toString(), request);
        } catch (Throwable error) {
            Log.w(LOG_TAG, error);
            AppUtils.logException(error);
            UiUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BrowserWebClient.<RuntimeException>rethrowUnchecked(error);
                }
            });
        }
        return false;

    }

    // Rethrows the throwable unchanged, checked or not, so it surfaces on the UI thread.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrowUnchecked(Throwable error) throws T {
        // The cast to the erased type variable is unchecked, so checked throwables leave here
        // unwrapped.
        throw (T) error;
    }

    /**
     * Saves a history entry for the URL and title unless the URL's host is on the block list. Runs
     * on an executor, off the UI thread.
     */
    private static class HostCheckTask implements Runnable {
        private final String url;
        private final String title;

        public HostCheckTask(String url, String title) {
            this.url = url;
            this.title = title;
        }

        @Override
        public void run() {
            String host = null;
            try {
                host = new URL(url).getHost();
            } catch (MalformedURLException ex) {
                Log.w(LOG_TAG, ex);
            }
            // An unparsable URL leaves host null and is still saved.
            if (host == null || !AdBlockList.isBlocked(host)) {
                AppDatabase.saveHistory(new HistoryItem(url, title));
            }

        }
    }
}
