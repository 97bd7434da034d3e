/*
 * Wraps one WebView as a browser tab: the constructor applies settings, installs a
 * VideoWebChromeClient and a BrowserWebClient that both refer back to this tab, and sets cookie
 * policy through an executor. onPageStarted resets per-page state (custom title, referer, script
 * and video flags) that the getters expose. A download listener routes video responses to
 * VideoManager and playback, subtitle responses to the system DownloadManager, and anything else
 * to HeaderCheckTask. release() clears the view, clients and browser, after which most methods do
 * nothing and their getters return null.
 */
package com.bratavex.mirroring.bigscreen;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.connectsdk.core.MediaInfo;
import com.bratavex.android.utils.AppConfig;
import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.FileUtils;
import com.sollano.adsforcast.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.MediaTypeUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import unnamed.Schedulers2;
import unnamed.UiUtils;
import unnamed.VideoManager;
import unnamed.WebVideo;

public class WebViewTab {
    private static final String logTag = "com.bratavex.mirroring.bigscreen.g0";

    /**
     * Both clients are built in initWebView with this tab passed in, and release() sets them to
     * null.
     */
    private VideoWebChromeClient webChromeClient;
    private BrowserWebClient webViewClient;
    // Extracts the file name from a Content-Disposition header
    private static Pattern filenamePattern = Pattern.compile("(?<=filename=\").*?(?=\")");
    private boolean backgroundTab = false;
    private WebView webView = null;
    /**
     * Set from outside through setPageLoaded; reloadPage reloads only while it is false.
     */
    private boolean pageLoaded = false;
    private String tabKey = null;
    /**
     * customTitle and referer are cleared in onPageStarted, so they hold for the current page
     * only. A non-empty customTitle overrides the WebView title in getTitle(true).
     */
    private String customTitle = null;
    private String referer = null;
    /**
     * Holds the last title read from the WebView, refreshed by fetchTitle and onPageStarted.
     * getCustomOrPageTitle returns it without touching the view.
     */
    private String pageTitle = null;
    private String originUrl = null;
    private boolean pinned = false;
    /**
     * Not final because release() clears it; the download listener keeps the browser passed to
     * configureWebView.
     */
    private WebBrowser browser;
    private final boolean incognito;

    @SuppressLint("ValidFragment")
    public WebViewTab(WebBrowser webBrowser, WebView webView, boolean incognito, boolean backgroundTab, String tabKey) {
        // Fields are assigned before initWebView, which reads webView and browser.
        this.browser = webBrowser;
        this.webView = webView;
        this.backgroundTab = backgroundTab;
        this.tabKey = tabKey;
        this.incognito = incognito;
        initWebView(incognito);
    }

    /**
     * Calls the page function ibPauseAllVideos through a javascript: URL via runLoadUrl.
     */
    private void pauseVideos() {
        Log.i(logTag, "WEBVIEW: pause videos");
        runLoadUrl("javascript:ibPauseAllVideos();");
    }

    /**
     * Each WebSettingsCompat call is guarded by its WebViewFeature check because androidx.webkit
     * requires support to be confirmed first. The values come from AppSettings.
     */
    private void applyDarkMode(WebSettings webSettings) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(webSettings, AppSettings.getDefaultPlayerMode());
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(webSettings, AppSettings.getDefaultDeviceMode());
        }
    }

    private void notifyClient(String userAgent) {
        BrowserWebClient webClient = getWebClient();
        if (webClient != null) {
            webClient.applyUserAgent(userAgent);
        }
    }

    /**
     * Runs from the executor in initWebView. It turns on file-scheme cookies and cookies in
     * general, and drops expired ones. The third-party setting takes the WebView, so it is posted
     * to the UI thread. Any failure is only logged.
     */
    private void configureCookies() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            CookieManager.setAcceptFileSchemeCookies(true);
            if (DebugFlags.isLollipop && this.webView != null) {
                UiUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CookieManager.getInstance().setAcceptThirdPartyCookies(WebViewTab.this.webView, true);
                    }
                });
            }
            cookieManager.setAcceptCookie(true);
            cookieManager.removeExpiredCookie();
        } catch (Throwable th) {
            Log.w(logTag, "error setting cookie stuff.", th);
        }
    }

    /**
     * Accepts null, and logs and reports stopLoading errors instead of throwing.
     */
    private void stopViewLoading(WebView webView) {
        if (webView != null) {
            try {
                webView.stopLoading();
            } catch (Throwable th) {
                Log.w(logTag, "Error stopping load on browser", th);
                AppUtils.logException(th);
            }
        }
    }

    private void initWebView(boolean incognito) {
        // Web contents debugging is enabled only when DebugFlags.isDebugEnabled() is true, and
        // only on KitKat or newer, where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DebugFlags.isDebugEnabled()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // configureWebView returns null when the WebView has no settings; BrowserWebClient then
        // receives null.
        WebSettings webSettings = configureWebView(this.webView, this.browser);
        this.webChromeClient = new VideoWebChromeClient(this.browser, this);
        this.webView.setWebChromeClient(this.webChromeClient);
        this.webViewClient = new BrowserWebClient(this, webSettings);
        this.webView.setWebViewClient(this.webViewClient);
        WebVideoCasterApplication.mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WebViewTab.this.configureCookies();
            }
        });
    }

    /**
     * Reads the live title, or null once released, and stores it in pageTitle before returning it.
     */
    protected String fetchTitle() {
        String title;
        WebView webView = this.webView;
        if (webView == null) {
            title = null;
        } else {
            title = webView.getTitle();
        }
        this.pageTitle = title;
        return title;
    }

    public boolean isPageLoaded() {
        return this.pageLoaded;
    }

    public boolean isIncognito() {
        return this.incognito;
    }

    public boolean isBackgroundTab() {
        return this.backgroundTab;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    /**
     * Used here for javascript: calls. webView is checked when the runnable runs, since release()
     * may clear it after posting. Load errors are logged, not thrown.
     */
    protected void runLoadUrl(final String url) {
        UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run() {
                try {
                    if (WebViewTab.this.webView != null) {
                        WebViewTab.this.webView.loadUrl(url);
                    }
                } catch (Throwable th) {
                    AppUtils.logException(th);
                    Log.w(WebViewTab.logTag, "error loading url " + url, th);
                }
            }
        });
    }

    /**
     * A User-Agent entry in headers is set on the WebView settings and as the client's custom user
     * agent before loading, so it stays in effect for later loads in this view. A null view only
     * logs a warning.
     */
    public void loadUrl(String url, @Nullable Map<String, String> headers) {
        WebView webView = this.webView;
        if (webView != null) {
            BrowserWebClient browserWebClient = getWebClient();
            if (headers != null && !headers.isEmpty() && headers.containsKey("User-Agent")) {
                webView.getSettings().setUserAgentString(headers.get("User-Agent"));
                if (browserWebClient != null) {
                    browserWebClient.setCustomUserAgent(headers.get("User-Agent"));
                }
            }
            Log.i(logTag, "Loading url on webview");
            AppUtils.logEvent("f_loadPage", "actual_page", null);
            if (browserWebClient != null) {
                // refreshTag runs on the client before every load through this method.
                browserWebClient.refreshTag();
            }
            // Only when headers are given and the URL contains the host fragment tested here does
            // loading go through BrowserWebClient.loadUrlWithHeaders; every other URL goes to
            // WebView.loadUrl with the headers.
            if (headers != null && url != null && url.contains("kissanime.")) {
                BrowserWebClient.loadUrlWithHeaders(url, webView, headers);
                return;
            } else {
                webView.loadUrl(url, headers);
                return;
            }
        }
        Log.w(logTag, "Webview is null");
    }

    /**
     * Only the URL is forwarded, to the chrome client's onUrlLoading.
     */
    public void onPageIcon(String url, Bitmap bitmap) {
        VideoWebChromeClient videoWebChromeClient = this.webChromeClient;
        if (videoWebChromeClient != null) {
            videoWebChromeClient.onUrlLoading(url);
        }
    }

    /**
     * Per-page state is reset before the browser is notified, then url becomes originUrl and the
     * title is read from the given view.
     */
    public void onPageStarted(WebView webView, String url) {
        this.customTitle = null;
        this.referer = null;
        this.functionsLoaded = false;
        this.videoActivity = false;
        WebBrowser webBrowser = this.browser;
        if (webBrowser != null) {
            webBrowser.onPageStarted(webView, url);
        }
        setOriginUrl(url);
        this.pageTitle = webView.getTitle();
    }

    /**
     * forcePause always pauses. Otherwise the browser's background videos mode decides: 2 does
     * nothing, 1 runs ibSkipAds without pausing, and 3 pauses only if shouldKeepPlaying is false.
     * Any other value pauses, including -1 when no browser is set. For example, a released tab
     * with forcePause false gets -1 and pauses.
     */
    protected void sendPauseVideo(boolean forcePause) {
        AppUtils.logMessage("Sending pause video with fp: " + forcePause);
        WebBrowser webBrowser = getBrowser();
        int backgroundVideosMode = webBrowser == null ? -1 : webBrowser.getBackgroundVideosMode();
        if (forcePause) {
            pauseVideos();
        } else if (backgroundVideosMode == 2) {
            return;
        } else {
            if (backgroundVideosMode == 1) {
                runLoadUrl("javascript:ibSkipAds();");
            } else if (backgroundVideosMode == 3) {
                // Pause only when the browser does not ask to keep videos playing
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> observableEmitter) throws Exception {
                        // shouldKeepPlaying is queried on Schedulers2.background(). If the browser
                        // was cleared meanwhile, false is emitted, which leads to a pause.
                        observableEmitter.onNext(WebViewTab.this.browser == null ? false : WebViewTab.this.browser.shouldKeepPlaying());
                    }
                }).subscribeOn(Schedulers2.background()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean keepPlaying) {
                        if (!keepPlaying.booleanValue()) {
                            WebViewTab.this.pauseVideos();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable th) {
                        AppUtils.logException(new Exception("pauseplaying", th));
                    }
                });
            } else {
                pauseVideos();
            }
        }
    }

    /**
     * The current load is always stopped first. refreshTag and reload run only while the page is
     * not marked loaded, so on a loaded page this only stops loading. Errors are logged, not
     * thrown.
     */
    public void reloadPage() {
        try {
            WebView webView = getWebView();
            stopViewLoading(webView);
            if (!isPageLoaded()) {
                BrowserWebClient webClient = getWebClient();
                if (webClient != null) {
                    webClient.refreshTag();
                }
                if (webView != null) {
                    webView.reload();
                }
            }
        } catch (Throwable th) {
            Log.w(logTag, "Error stopping load.", th);
            AppUtils.logException(th);
        }
    }

    /**
     * Resolves a user agent for the current view through UserAgentManager and passes it to the
     * client's applyUserAgent.
     */
    public void notifyUrlChanged() {
        notifyClient(UserAgentManager.resolveUserAgent(this.webView, null));
    }

    /**
     * Reapplies the AppSettings dark mode values to the live settings; no-op once released.
     */
    public void reapplyDarkMode() {
        WebView webView = this.webView;
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            if (settings != null) {
                applyDarkMode(settings);
            }
        }
    }

    /**
     * Forwards muted to the client's onPrerenderChanged; no-op after release().
     */
    public void setMuted(boolean muted) {
        BrowserWebClient browserWebClient = this.webViewClient;
        if (browserWebClient != null) {
            browserWebClient.onPrerenderChanged(muted);
        }
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    /**
     * Passes url to the web client's setCurrentUrl and to the chrome client's markPlaying,
     * skipping whichever is null.
     */
    public void setUserAgent(String url) {
        BrowserWebClient browserWebClient = this.webViewClient;
        if (browserWebClient != null) {
            browserWebClient.setCurrentUrl(url);
        }
        VideoWebChromeClient videoWebChromeClient = this.webChromeClient;
        if (videoWebChromeClient != null) {
            videoWebChromeClient.markPlaying(url);
        }
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public void setBackgroundTab(boolean backgroundTab) {
        this.backgroundTab = backgroundTab;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Clears the chrome client's state, then stores videoTag as the WebView tag, which the
     * download listener later casts back to VideoManager.VideoTag.
     */
    void setViewTag(VideoManager.VideoTag videoTag, BrowserWebClient browserWebClient) {
        VideoWebChromeClient videoWebChromeClient = this.webChromeClient;
        if (videoWebChromeClient != null) {
            videoWebChromeClient.clearState();
        }
        WebView webView = getWebView();
        if (webView != null) {
            webView.setTag(videoTag);
        }
    }

    @Nullable
    public WebSettings configureWebView(WebView webView, WebBrowser webBrowser) {
        WebSettings settings = webView.getSettings();
        if (settings == null) {
            AppUtils.logException(new NullPointerException("Web settings is null"));
        } else {
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setBuiltInZoomControls(true);
            if (AppSettings.isLocalOnly()) {
                settings.setDisplayZoomControls(true);
            } else {
                settings.setDisplayZoomControls(false);
            }
            // The cache dir serves as both the app cache path and the geolocation database path. A
            // null dir is reported, and that path is left unset.
            File cacheDir = webBrowser.getCacheDir();
            if (AppSettings.isPreviewEnabled()) {
                settings.setAppCacheEnabled(true);
                if (cacheDir != null) {
                    settings.setAppCachePath(cacheDir.getAbsolutePath());
                } else {
                    AppUtils.logException(new Exception("Cachedir is null"));
                    Log.w(logTag, "Cachedir is null");
                }
            }
            settings.setDatabaseEnabled(true);
            settings.setSupportMultipleWindows(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(true);
            settings.setSaveFormData(true);
            // Each setter here is guarded by the flag for the release that added it: the media
            // gesture rule on Jelly Bean MR1, the mixed content mode on Lollipop.
            if (DebugFlags.isJellyBeanMr1) {
                settings.setMediaPlaybackRequiresUserGesture(AppSettings.isConfirmExit());
            }
            if (DebugFlags.isLollipop) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            System.out.println("encoding " + settings.getDefaultTextEncodingName());
            // Universal and file-URL cross access are switched off explicitly where these setters
            // exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setAllowFileAccessFromFileURLs(false);
            }
            if (AppConfig.geolocationEnabled) {
                settings.setGeolocationEnabled(true);
                if (cacheDir != null) {
                    settings.setGeolocationDatabasePath(cacheDir.getAbsolutePath());
                } else {
                    AppUtils.logException(new Exception("Cachedir is null"));
                    Log.w(logTag, "Cachedir is null");
                }
            } else {
                settings.setGeolocationEnabled(false);
            }
            applyDarkMode(settings);
        }
        // The listener captures the webView and webBrowser arguments rather than the tab fields,
        // so it still has them after release() clears those fields. Titles, referer and client
        // values are still read from the tab.
        webView.setDownloadListener(new DownloadListener() {
            @NonNull
            private Map<String, String> buildHeaders(String userAgent, String referer) {
                Map<String, String> headers = new HashMap<>();
                if (!TextUtils.isEmpty(userAgent)) {
                    headers.put("User-Agent", userAgent);
                }
                if (!TextUtils.isEmpty(referer)) {
                    headers.put("Referer", referer);
                }
                return headers;
            }

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A missing tag is reported, and a video then goes to addProxyVideo instead of
                // being added under a tag. A tag of another type would fail this cast.
                Object tag = webView.getTag();
                VideoManager.VideoTag videoTag = null;
                if (tag == null) {
                    AppUtils.logException(new Exception("WebView without tag"));
                } else {
                    videoTag = (VideoManager.VideoTag) tag;
                }
                String fileName = null;
                // fileName comes only from a quoted Content-Disposition filename and stays null
                // otherwise.
                if (contentDisposition != null) {
                    Matcher matcher = WebViewTab.filenamePattern.matcher(contentDisposition);
                    if (matcher.find()) {
                        fileName = matcher.group(0);
                    }
                }
                String pageUrl = webView.getUrl();
                // A video MIME type, in any letter case, becomes a WebVideo titled by the file
                // name or else the tab title, with the page URL as Referer and the tab's referer
                // given to setPoster. It is then registered and handed to MediaPlaybackHelper.
                if (mimeType != null && mimeType.toLowerCase().startsWith("video")) {
                    String title = WebViewTab.this.getTitle(true);
                    WebVideo webVideo = new WebVideo(MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(mimeType, url), null, false, pageUrl, fileName == null ? title : fileName, "downloadclickonpage");
                    Map<String, String> headers = buildHeaders(userAgent, pageUrl);
                    webVideo.setPoster(WebViewTab.this.getReferer());
                    webVideo.addSource(url, mimeType, contentLength, null, false, -1L, -1L, headers);
                    if (videoTag != null) {
                        VideoManager.getInstance().addVideo(videoTag, webVideo);
                    } else {
                        VideoManager.getInstance().addProxyVideo(webVideo);
                    }
                    if (fileName == null) {
                        fileName = title;
                    }
                    MediaPlaybackHelper.loadMediaInfoAndPlay(webBrowser, webVideo, url, AppSettings.isKeepPlayingInBackground(), pageUrl, fileName);
                } else if (mimeType != null && MediaTypeUtils.isSubtitlePath(mimeType.toLowerCase())) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    if (!TextUtils.isEmpty(userAgent)) {
                        request.addRequestHeader("User-Agent", userAgent);
                    }
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (!TextUtils.isEmpty(cookie)) {
                        request.addRequestHeader("Cookie", cookie);
                    }
                    String currentPageUrl = webView.getUrl();
                    if (currentPageUrl != null) {
                        request.addRequestHeader("Referer", currentPageUrl);
                    }
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Only the last path component of the header name is kept, so '../sub.srt'
                    // becomes 'sub.srt'. A null, empty, '.' or '..' name falls back to one derived
                    // from the URL.
                    if (fileName != null) {
                        fileName = new File(fileName).getName();
                    }
                    if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                        fileName = FileUtils.getFilenameFromString(url);
                    }
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    ((DownloadManager) webBrowser.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                    Toast.makeText(webBrowser.getApplicationContext(), R.string.TextAppearance_Material3_DisplayLarge, Toast.LENGTH_LONG).show();
                } else {
                    new HeaderCheckTask(webBrowser, WebViewTab.this.webChromeClient, buildHeaders(userAgent, pageUrl), videoTag, "WebViewTab.Download", WebViewTab.this.getTitle(true), WebViewTab.this.getReferer(), WebViewTab.this.getCurrentUrl(), webView.getSettings().getUserAgentString()).checkUrl(url, false);
                }
            }
        });
        return settings;
    }

    /**
     * Hands this tab and its incognito flag to the browser's addWebView; no-op after release().
     */
    public void register() {
        WebBrowser webBrowser = this.browser;
        if (webBrowser != null) {
            webBrowser.addWebView(this, this.incognito);
        }
    }

    /**
     * Defers to the browser's canCloseTab; a released tab reports false.
     */
    public boolean canBeClosed() {
        WebBrowser webBrowser = this.browser;
        if (webBrowser != null) {
            return webBrowser.canCloseTab(this);
        }
        return false;
    }

    /**
     * Removes this tab through the browser's removeTab with true; no-op after release().
     */
    public void requestClose() {
        Log.w(logTag, "Closing tab because tab asked to close itself");
        WebBrowser webBrowser = this.browser;
        if (webBrowser != null) {
            webBrowser.removeTab(this, true);
        }
    }

    /**
     * Drops the view, both clients and the browser without stopping or destroying the WebView
     * itself. Afterwards their getters return null and most operations do nothing.
     */
    public void release() {
        this.webView = null;
        this.webChromeClient = null;
        this.webViewClient = null;
        this.browser = null;
    }

    /**
     * The client's injectFirstScript runs before ibFindAllVideos is called in the page; both are
     * skipped once webView is null.
     */
    public void attachVideoEvents() {
        if (this.webView != null) {
            Log.v(logTag, "Attaching to video events for " + this.webView.getUrl());
            this.webViewClient.injectFirstScript();
            runLoadUrl("javascript: ibFindAllVideos();");
        }
    }

    public VideoWebChromeClient getWebChromeClient() {
        return this.webChromeClient;
    }

    public String getReferer() {
        return this.referer;
    }

    public String getOriginUrl() {
        return this.originUrl;
    }

    /**
     * Returns the cached pageTitle unless preferCustom is true and customTitle is non-empty. For
     * example, preferCustom true with customTitle "" still gives pageTitle. Unlike getTitle, it
     * never reads the WebView.
     */
    public String getCustomOrPageTitle(boolean preferCustom) {
        if (!preferCustom || TextUtils.isEmpty(this.customTitle)) {
            return this.pageTitle;
        }
        return this.customTitle;
    }

    @UiThread
    public String getCurrentUrl() {
        WebView webView = this.webView;
        if (webView == null) {
            return null;
        }
        return webView.getUrl();
    }

    public String getTabKey() {
        return this.tabKey;
    }

    /**
     * Returns the tag stored by setViewTag, or null after release().
     */
    @Nullable
    public Object getTag() {
        WebView webView = this.webView;
        if (webView == null) {
            return null;
        }
        return webView.getTag();
    }

    /**
     * Makes the same choice as getCustomOrPageTitle, but the page-title path reads the live
     * WebView and refreshes the cache, so assertUiThread enforces the UI thread.
     */
    @UiThread
    public String getTitle(boolean preferCustom) {
        UiUtils.assertUiThread();
        if (!preferCustom || TextUtils.isEmpty(this.customTitle)) {
            return fetchTitle();
        }
        return this.customTitle;
    }

    /**
     * Titles longer than 10 characters are cut to their first 9: an 11-character title keeps 9,
     * and a 10-character title is returned whole. A null title gives "No Title".
     */
    @UiThread
    public String getShortTitle() {
        String title = getTitle(false);
        if (title != null) {
            if (title.length() > 10) {
                return title.substring(0, 9);
            }
            return title;
        }
        return "No Title";
    }

    /**
     * Returns the web client's getUserAgent() value, or null after release().
     */
    @Nullable
    public String getVideoSource() {
        BrowserWebClient browserWebClient = this.webViewClient;
        if (browserWebClient != null) {
            return browserWebClient.getUserAgent();
        }
        return null;
    }

    public WebBrowser getBrowser() {
        return this.browser;
    }

    public BrowserWebClient getWebClient() {
        return this.webViewClient;
    }

    public WebView getWebView() {
        return this.webView;
    }

    // The page script (ibfunctions.js) reported itself loaded, and the page played or asked for a
    // video (WebChromeClient poster / loading view); both are per page.
    private boolean functionsLoaded = false;
    private boolean videoActivity = false;

    public void setFunctionsLoaded(boolean loaded) {
        this.functionsLoaded = loaded;
    }

    public boolean isFunctionsLoaded() {
        return this.functionsLoaded;
    }

    /**
     * Only ever sets the flag; onPageStarted is what clears it.
     */
    public void markVideoActivity() {
        this.videoActivity = true;
    }

    /** Videos posted after the page showed a video of its own are flagged as found. */
    public boolean shouldFlagVideos() {
        return this.videoActivity;
    }
}
