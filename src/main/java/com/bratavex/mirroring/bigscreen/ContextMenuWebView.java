/*
 * A WebView that adds its own long-press menu entries and logs exceptions from view callbacks
 * instead of letting them propagate. onCreateContextMenu reads the hit test result: links get
 * open-in-tab and popup items, and images get items that play or download them. Inline data URIs
 * are decoded, and the bytes are written to a cache file when an item is clicked. For an image
 * inside a link, the link URL arrives later through requestFocusNodeHref and ContextMenuHandler.
 * destroy() defers the base teardown on the main handler so that shown zoom controls can time out
 * first.
 */
package com.bratavex.mirroring.bigscreen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.connectsdk.core.MediaInfo;
import com.bratavex.android.utils.DialogHelper;
import com.bratavex.android.utils.FileUtils;
import com.bratavex.android.utils.ImageCacheFiles;
import com.bratavex.android.utils.WorkArounds;
import com.bratavex.mirroring.bigscreen.download.DownloadMediaType;
import com.sollano.adsforcast.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import unnamed.AppUtils;
import unnamed.MediaTypeUtils;
import unnamed.UiUtils;
import unnamed.VideoDownloadHelper;
import unnamed.WebVideo;

class ContextMenuWebView extends WebView {
    private static final String logTag = ContextMenuWebView.class.getSimpleName();
    /**
     * Set only when the constructing context is a WebBrowser. A WeakReference alone does not keep
     * the browser reachable, and a cleared reference makes onCreateContextMenu add no custom
     * items.
     */
    private WeakReference<WebBrowser> browserRef = null;

    public ContextMenuWebView(Context context, boolean workarounds, boolean hideZoom) throws PackageManager.NameNotFoundException {
        // The context comes from the static wrapContext because no instance method can run before
        // the super constructor call.
        super(wrapContext(context, workarounds));
        if (context instanceof WebBrowser) {
            this.browserRef = new WeakReference<>((WebBrowser) context);
        }
        UserAgentManager.initUserAgent(this, 0);
        WebSettings settings = getSettings();
        if (settings != null) {
            // With hideZoom true the on-screen zoom buttons are hidden, which also lets destroy()
            // use a zero delay.
            settings.setDisplayZoomControls(!hideZoom);
        }
    }

    /**
     * With workarounds set, WorkArounds.createConfiguredContext supplies the context; otherwise
     * the caller's context is used as is.
     */
    private static Context wrapContext(Context context, boolean workarounds) {
        return workarounds ? WorkArounds.createConfiguredContext(context) : context;
    }

    /**
     * These menu click helpers match OnMenuItemClickListener. Returning true marks the click as
     * handled.
     */
    private static boolean openLinkInTab(WebBrowser webBrowser, String str, MenuItem menuItem) {
        webBrowser.openUrlInTab(str, false, false);
        return true;
    }

    private static boolean openLinkInPopup(WebBrowser webBrowser, String str, MenuItem menuItem) {
        webBrowser.openPopup(str, null);
        return true;
    }

    /**
     * Lets the delayed runnable in destroy() reach the base WebView teardown rather than this
     * override, which would only post another delayed teardown.
     */
    private void destroyNow() {
        super.destroy();
    }

    @Override
    public void destroy() {
        try {
            WebSettings settings = getSettings();
            // Wait for visible zoom controls to time out before destroying the view
            long j = settings != null && !settings.getDisplayZoomControls() ? 0L : ViewConfiguration.getZoomControlsTimeout() + 1000L;
            // onPause runs before the base destroy, both on the main thread; an error in either is
            // logged and reported, not thrown.
            UiUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.i(ContextMenuWebView.logTag, "WEBVIEW: onPause()");
                        ContextMenuWebView.this.onPause();
                        ContextMenuWebView.this.destroyNow();
                    } catch (Throwable th) {
                        Log.w(ContextMenuWebView.logTag, "Error on super.destroy()", th);
                        AppUtils.logException(th);
                    }
                }
            }, j);
        } catch (Throwable th) {
            // Covers failures while reading settings or posting the runnable; in that case the
            // base destroy is never reached.
            Log.w(logTag, "Error destroying webview", th);
            AppUtils.logException(th);
        }
    }

    @Override
    public void dispatchWindowSystemUiVisiblityChanged(int i) {
        try {
            super.dispatchWindowSystemUiVisiblityChanged(i);
        } catch (Throwable th) {
            Log.w(logTag, th);
            AppUtils.logException(th);
        }
    }

    @Override
    public void dispatchWindowVisibilityChanged(int i) {
        try {
            super.dispatchWindowVisibilityChanged(i);
        } catch (Throwable th) {
            Log.w(logTag, th);
            AppUtils.logException(th);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View view, long j) {
        try {
            return super.drawChild(canvas, view, j);
        } catch (Throwable th) {
            Log.w(logTag, th);
            AppUtils.logException(th);
            invalidate();
            return true;
        }
    }

    @Override
    protected void onCreateContextMenu(ContextMenu contextMenu) {
        final byte[] bytes;
        final String str;
        super.onCreateContextMenu(contextMenu);
        final WebBrowser webBrowser = this.browserRef.get();
        if (webBrowser != null) {
            // The HitTestResult types tested below are 1 ANCHOR_TYPE, 5 IMAGE_TYPE, 7
            // SRC_ANCHOR_TYPE and 8 SRC_IMAGE_ANCHOR_TYPE. No item from extra is added when
            // getExtra() is empty.
            WebView.HitTestResult hitTestResult = getHitTestResult();
            final String extra = hitTestResult.getExtra();
            int type = hitTestResult.getType();
            if (!TextUtils.isEmpty(extra)) {
                if (type != 5 && type != 8) {
                    // For plain links, extra is the link URL, offered for opening in a new tab or
                    // in a popup.
                    if (type == 1 || type == 7) {
                        contextMenu.add(0, 10002, 0, R.string.Widget_MaterialComponents_NavigationView).setOnMenuItemClickListener(menuItem -> openLinkInTab(webBrowser, extra, menuItem));
                        contextMenu.add(0, 1005, 0, com.jirbo.adcolony.R.string.Base_Widget_AppCompat_ActionBar_TabText).setOnMenuItemClickListener(menuItem -> openLinkInPopup(webBrowser, extra, menuItem));
                    }
                } else {
                    // Inline data URIs are decoded so the image can be saved to a file first
                    if (extra.startsWith("data:image/")) {
                        // For data:image/png;base64,AAAA the type runs from after the first '/' to
                        // the ';' at index 14, giving "png", and the part after the comma is
                        // Base64-decoded. Without a ';' before the comma, as in
                        // data:image/svg+xml,%3Csvg, the type ends at the comma, and the payload
                        // is URL-decoded and taken as UTF-8 bytes.
                        int comma = extra.indexOf(",");
                        int semi = extra.indexOf(";");
                        str = extra.substring(extra.indexOf("/") + 1, semi >= 0 && semi < comma ? semi : comma);
                        bytes = extra.substring(0, comma).endsWith(";base64") ? Base64.decode(extra.substring(comma + 1), 0) : Uri.decode(extra.substring(comma + 1)).getBytes(StandardCharsets.UTF_8);
                    } else {
                        // Remote images keep bytes null, so the click handlers pass extra itself
                        // on as the image source.
                        bytes = null;
                        str = null;
                    }
                    // First image item: decoded bytes are written through
                    // ImageCacheFiles.saveCacheFile with str at click time, and the image is
                    // passed to playOrShowSources. A write failure shows an error dialog tagged
                    // 1017 and ends the click.
                    contextMenu.add(0, 10001, 0, com.jirbo.adcolony.R.string.Base_Widget_AppCompat_Button_Borderless).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            String absolutePath = extra;
                            if (bytes != null) {
                                try {
                                    absolutePath = ImageCacheFiles.saveCacheFile(webBrowser, bytes, str).getAbsolutePath();
                                } catch (IOException e) {
                                    AppUtils.logException(e);
                                    Log.w(ContextMenuWebView.logTag, e);
                                    WebBrowser webBrowser2 = webBrowser;
                                    DialogHelper.showErrorDialog(webBrowser2, AppUtils.getAppUtilsApplication().getApplication().getString(com.connectsdk.R.string.generic_error_dialog_title), AppUtils.getAppUtilsApplication().getApplication().getString(R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1017");
                                    return true;
                                }
                            }
                            // The MIME type is guessed from extra, the original URL or data URI,
                            // not from the cache file path.
                            WebVideo webVideo = new WebVideo(MediaInfo.MediaType.IMAGE, null, false, ContextMenuWebView.this.getUrl(), ContextMenuWebView.this.getTitle(), "context");
                            webVideo.addSource(absolutePath, MediaTypeUtils.guessMimeType(extra), -1L);
                            webBrowser.playOrShowSources(webVideo);
                            return true;
                        }
                    });
                    // Second image item: the same cache step, with error tag 1018, then the image
                    // is handed to VideoDownloadHelper as an image download.
                    contextMenu.add(0, 1004, 0, com.jirbo.adcolony.R.string.Base_Widget_AppCompat_Button_Borderless_Colored).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            String absolutePath = extra;
                            if (bytes != null) {
                                try {
                                    absolutePath = ImageCacheFiles.saveCacheFile(webBrowser, bytes, str).getAbsolutePath();
                                } catch (IOException e) {
                                    AppUtils.logException(e);
                                    Log.w(ContextMenuWebView.logTag, e);
                                    WebBrowser webBrowser2 = webBrowser;
                                    DialogHelper.showErrorDialog(webBrowser2, webBrowser2.getString(com.connectsdk.R.string.generic_error_dialog_title), webBrowser.getString(R.string.ThemeOverlay_MaterialComponents_MaterialAlertDialog_Picker_Date_Header_Text_Day) + " - 1018");
                                    return true;
                                }
                            }
                            WebVideo webVideo = new WebVideo(MediaInfo.MediaType.IMAGE, null, false, ContextMenuWebView.this.getUrl(), ContextMenuWebView.this.getTitle(), "context");
                            // Here the MIME type is built as image/ plus the file extension of
                            // extra, instead of using MediaTypeUtils.guessMimeType.
                            webVideo.addSource(absolutePath, "image/" + FileUtils.getFileExtension(extra), -1L);
                            VideoDownloadHelper.download(webBrowser, webVideo, absolutePath, DownloadMediaType.IMAGE);
                            return true;
                        }
                    });
                }
            }
            // For an image inside a link, extra holds the image, so the link comes later.
            // requestFocusNodeHref fills the message, and the handler, bound to the current
            // thread's looper, adds the open-link item when it receives it.
            if (type == 8) {
                requestFocusNodeHref(new ContextMenuHandler(contextMenu, webBrowser).obtainMessage());
            }
        }
    }
}
