package com.bratavex.mirroring.bigscreen;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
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

    private VideoWebChromeClient webChromeClient;
    private BrowserWebClient webViewClient;
    // Extracts the file name from a Content-Disposition header
    private static Pattern filenamePattern = Pattern.compile("(?<=filename=\").*?(?=\")");
    private boolean backgroundTab = false;
    private WebView webView = null;
    private boolean pageLoaded = false;
    private String tabKey = null;
    private String customTitle = null;
    private String referer = null;
    private String pageTitle = null;
    private String originUrl = null;
    private boolean pinned = false;
    private WebBrowser browser;
    private final boolean incognito;

    @SuppressLint("ValidFragment")
    public WebViewTab(WebBrowser webBrowser, WebView webView, boolean incognito, boolean z, String str) {
        this.browser = webBrowser;
        this.webView = webView;
        this.backgroundTab = z;
        this.tabKey = str;
        this.incognito = incognito;
        initWebView(incognito);
    }

    private void pauseVideos() {
        Log.i(logTag, "WEBVIEW: pause videos");
        runLoadUrl("javascript:ibPauseAllVideos();");
    }

    private void applyDarkMode(WebSettings webSettings) {
        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            WebSettingsCompat.setForceDark(webSettings, AppSettings.getDefaultPlayerMode());
        }
        if (WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY")) {
            WebSettingsCompat.setForceDarkStrategy(webSettings, AppSettings.getDefaultDeviceMode());
        }
    }

    private void notifyClient(String str) {
        BrowserWebClient webClient = getWebClient();
        if (webClient != null) {
            webClient.applyUserAgent(str);
        }
    }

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

    private void initWebView(boolean z) {
        if (Build.VERSION.SDK_INT >= 19 && DebugFlags.isDebugEnabled()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings configureWebView = configureWebView(this.webView, this.browser);
        this.webChromeClient = new VideoWebChromeClient(this.browser, this);
        this.webView.setWebChromeClient(this.webChromeClient);
        this.webViewClient = new BrowserWebClient(this, configureWebView);
        this.webView.setWebViewClient(this.webViewClient);
        WebVideoCasterApplication.mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WebViewTab.this.configureCookies();
            }
        });
    }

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

    protected void runLoadUrl(final String str) {
        UiUtils.runOnUiThreadOrNow(new Runnable() {
            @Override
            public void run() {
                try {
                    if (WebViewTab.this.webView != null) {
                        WebViewTab.this.webView.loadUrl(str);
                    }
                } catch (Throwable th) {
                    AppUtils.logException(th);
                    Log.w(WebViewTab.logTag, "error loading url " + str, th);
                }
            }
        });
    }

    public void loadUrl(String str, @Nullable Map<String, String> map) {
        WebView webView = this.webView;
        if (webView != null) {
            BrowserWebClient browserWebClient = getWebClient();
            if (map != null && !map.isEmpty() && map.containsKey("User-Agent")) {
                webView.getSettings().setUserAgentString(map.get("User-Agent"));
                if (browserWebClient != null) {
                    browserWebClient.setCustomUserAgent(map.get("User-Agent"));
                }
            }
            Log.i(logTag, "Loading url on webview");
            AppUtils.logEvent("f_loadPage", "actual_page", null);
            if (browserWebClient != null) {
                browserWebClient.refreshTag();
            }
            if (map != null && str != null && str.contains("kissanime.")) {
                BrowserWebClient.loadUrlWithHeaders(str, webView, map);
                return;
            } else {
                webView.loadUrl(str, map);
                return;
            }
        }
        Log.w(logTag, "Webview is null");
    }

    public void onPageIcon(String str, Bitmap bitmap) {
        VideoWebChromeClient videoWebChromeClient = this.webChromeClient;
        if (videoWebChromeClient != null) {
            videoWebChromeClient.onUrlLoading(str);
        }
    }

    public void onPageStarted(WebView webView, String str) {
        this.customTitle = null;
        this.referer = null;
        this.functionsLoaded = false;
        this.videoActivity = false;
        WebBrowser webBrowser = this.browser;
        if (webBrowser != null) {
            webBrowser.onPageStarted(webView, str);
        }
        setOriginUrl(str);
        this.pageTitle = webView.getTitle();
    }

    protected void sendPauseVideo(boolean z) {
        AppUtils.logMessage("Sending pause video with fp: " + z);
        WebBrowser webBrowser = getBrowser();
        int backgroundVideosMode = webBrowser == null ? -1 : webBrowser.getBackgroundVideosMode();
        if (z) {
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
                        observableEmitter.onNext(WebViewTab.this.browser == null ? false : WebViewTab.this.browser.shouldKeepPlaying());
                    }
                }).subscribeOn(Schedulers2.background()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean bool) {
                        if (!bool.booleanValue()) {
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

    public void notifyUrlChanged() {
        notifyClient(UserAgentManager.resolveUserAgent(this.webView, null));
    }

    public void reapplyDarkMode() {
        WebView webView = this.webView;
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            if (settings != null) {
                applyDarkMode(settings);
            }
        }
    }

    public void setMuted(boolean z) {
        BrowserWebClient browserWebClient = this.webViewClient;
        if (browserWebClient != null) {
            browserWebClient.onPrerenderChanged(z);
        }
    }

    public void setReferer(String str) {
        this.referer = str;
    }

    public void setCustomTitle(String str) {
        this.customTitle = str;
    }

    public void setOriginUrl(String str) {
        this.originUrl = str;
    }

    public void setPageTitle(String str) {
        this.pageTitle = str;
    }

    public void setPageLoaded(boolean z) {
        this.pageLoaded = z;
    }

    public void setUserAgent(String str) {
        BrowserWebClient browserWebClient = this.webViewClient;
        if (browserWebClient != null) {
            browserWebClient.setCurrentUrl(str);
        }
        VideoWebChromeClient videoWebChromeClient = this.webChromeClient;
        if (videoWebChromeClient != null) {
            videoWebChromeClient.markPlaying(str);
        }
    }

    public void setTabKey(String str) {
        this.tabKey = str;
    }

    public void setBackgroundTab(boolean z) {
        this.backgroundTab = z;
    }

    public void setPinned(boolean z) {
        this.pinned = z;
    }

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
            if (DebugFlags.isJellyBeanMr1) {
                settings.setMediaPlaybackRequiresUserGesture(AppSettings.isConfirmExit());
            }
            if (DebugFlags.isLollipop) {
                settings.setMixedContentMode(2);
            }
            System.out.println("encoding " + settings.getDefaultTextEncodingName());
            if (Build.VERSION.SDK_INT >= 16) {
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
        webView.setDownloadListener(new DownloadListener() {
            @NonNull
            private Map<String, String> buildHeaders(String str, String str2) {
                HashMap hashMap = new HashMap();
                if (!TextUtils.isEmpty(str)) {
                    hashMap.put("User-Agent", str);
                }
                if (!TextUtils.isEmpty(str2)) {
                    hashMap.put("Referer", str2);
                }
                return hashMap;
            }

            @Override
            public void onDownloadStart(String str, String str2, String str3, String str4, long j) {
                Object tag = webView.getTag();
                VideoManager.VideoTag videoTag = null;
                if (tag == null) {
                    AppUtils.logException(new Exception("WebView without tag"));
                } else {
                    videoTag = (VideoManager.VideoTag) tag;
                }
                String str5 = null;
                if (str3 != null) {
                    Matcher matcher = WebViewTab.filenamePattern.matcher(str3);
                    if (matcher.find()) {
                        str5 = matcher.group(0);
                    }
                }
                String url = webView.getUrl();
                if (str4 != null && str4.toLowerCase().startsWith("video")) {
                    String title = WebViewTab.this.getTitle(true);
                    WebVideo webVideo = new WebVideo(MediaInfo.MediaType.getTypeFromMimeTypeOrFilename(str4, str), null, false, url, str5 == null ? title : str5, "downloadclickonpage");
                    Map<String, String> buildHeaders = buildHeaders(str2, url);
                    webVideo.setPoster(WebViewTab.this.getReferer());
                    webVideo.addSource(str, str4, j, null, false, -1L, -1L, buildHeaders);
                    if (videoTag != null) {
                        VideoManager.getInstance().addVideo(videoTag, webVideo);
                    } else {
                        VideoManager.getInstance().addProxyVideo(webVideo);
                    }
                    if (str5 == null) {
                        str5 = title;
                    }
                    MediaPlaybackHelper.loadMediaInfoAndPlay(webBrowser, webVideo, str, AppSettings.isKeepPlayingInBackground(), url, str5);
                } else if (str4 != null && MediaTypeUtils.isSubtitlePath(str4.toLowerCase())) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(str));
                    if (!TextUtils.isEmpty(str2)) {
                        request.addRequestHeader("User-Agent", str2);
                    }
                    String cookie = CookieManager.getInstance().getCookie(str);
                    if (!TextUtils.isEmpty(cookie)) {
                        request.addRequestHeader("Cookie", cookie);
                    }
                    String url2 = webView.getUrl();
                    if (url2 != null) {
                        request.addRequestHeader("Referer", url2);
                    }
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(1);
                    if (str5 != null) {
                        str5 = new File(str5).getName();
                    }
                    if (str5 == null || str5.isEmpty() || str5.equals(".") || str5.equals("..")) {
                        str5 = FileUtils.getFilenameFromString(str);
                    }
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, str5);
                    ((DownloadManager) webBrowser.getSystemService("download")).enqueue(request);
                    Toast.makeText(webBrowser.getApplicationContext(), R.string.TextAppearance_Material3_DisplayLarge, 1).show();
                } else {
                    new HeaderCheckTask(webBrowser, WebViewTab.this.webChromeClient, buildHeaders(str2, url), videoTag, "WebViewTab.Download", WebViewTab.this.getTitle(true), WebViewTab.this.getReferer(), WebViewTab.this.getCurrentUrl(), webView.getSettings().getUserAgentString()).checkUrl(str, false);
                }
            }
        });
        return settings;
    }

    public void register() {
        WebBrowser webBrowser = this.browser;
        if (webBrowser != null) {
            webBrowser.addWebView(this, this.incognito);
        }
    }

    public boolean canBeClosed() {
        WebBrowser webBrowser = this.browser;
        if (webBrowser != null) {
            return webBrowser.canCloseTab(this);
        }
        return false;
    }

    public void requestClose() {
        Log.w(logTag, "Closing tab because tab asked to close itself");
        WebBrowser webBrowser = this.browser;
        if (webBrowser != null) {
            webBrowser.removeTab(this, true);
        }
    }

    public void release() {
        this.webView = null;
        this.webChromeClient = null;
        this.webViewClient = null;
        this.browser = null;
    }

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

    public String getCustomOrPageTitle(boolean z) {
        if (!z || TextUtils.isEmpty(this.customTitle)) {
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

    @Nullable
    public Object getTag() {
        WebView webView = this.webView;
        if (webView == null) {
            return null;
        }
        return webView.getTag();
    }

    @UiThread
    public String getTitle(boolean z) {
        UiUtils.assertUiThread();
        if (!z || TextUtils.isEmpty(this.customTitle)) {
            return fetchTitle();
        }
        return this.customTitle;
    }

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

    public void markVideoActivity() {
        this.videoActivity = true;
    }

    /** Videos posted after the page showed a video of its own are flagged as found. */
    public boolean shouldFlagVideos() {
        return this.videoActivity;
    }
}
