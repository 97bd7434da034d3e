/*
 * Picks the user-agent string the browser sends for a URL. A user-chosen agent, stored by id in
 * preferences and cached in a static field, wins for every URL unless it equals the WebView's
 * default; otherwise, outside transparent mode, the first UserAgentPreset whose domains match the
 * URL is used, and null lets the caller keep the default. resolveUserAgent calls initUserAgent
 * first so the default is recorded before that comparison.
 */
package com.bratavex.mirroring.bigscreen;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jirbo.adcolony.R;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;
import com.bratavex.mirroring.bigscreen.db.UserAgentPreset;

import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.PrefsHelper;
import unnamed.UserAgent;

public class UserAgentManager {

    private static UserAgent cachedUserAgent;

    private static final String tag = "v";

    // Sites that need a specific preset user agent
    static {

        UserAgentPreset.FIREFOX_56_ANDROID_8.addDomain(".globo.com");
        UserAgentPreset.IPAD_IOS12.addDomain(".hgtv.com");
        UserAgentPreset.IPAD_IOS12.addDomain("ceskatelevize.cz");
        UserAgentPreset.IPAD_IOS12.addDomain("startv.com");
    }

    @Nullable
    public static String getUserAgentForUrl(String url) {

        // An id of -1 means none was saved, so the cache stays null and the preferences are read
        // again on the next call.
        if (getCachedUserAgent() == null) {
            final long id = getStoredUserAgentId(AppUtils.getAppUtilsApplication().getApplication());
            setCachedUserAgent(id >= 0 ? AppDatabase.getUserAgentById(id) : null);
        }
        if (getCachedUserAgent() != null && ! getCachedUserAgent().equals(UserAgent.getDefault())) {
            return getCachedUserAgent().getUserAgentString();

        }

        if (!AppSettings.isTransparentMode()) {

            // Presets are checked in enum declaration order and the first match wins.
            for (UserAgentPreset ua : UserAgentPreset.values()) {
                if (ua.matchesUrl(url)) {
                    return ua.getUserAgentString();
                }
            }
        }

        return null;
    }

    public static long getStoredUserAgentId(Context context) {
        return PrefsHelper.getPrefs(context).getLong("webvideo.browser.useragent.id", -1);
    }

    public static UserAgent getCachedUserAgent() {
        return cachedUserAgent;
    }

    protected static void initUserAgent(@Nullable WebView webView, int api) {

        // Records the default only while none is set; a null WebView is instead reported with the
        // api value, including when a default already exists.
        if (UserAgent.getDefault() == null || webView == null) {
            if (webView != null) {

                final String ua = webView.getSettings().getUserAgentString();
                UserAgent.setDefault(new UserAgent(-1, webView.getContext().getString(R.string.TextAppearance_AppCompat), ua, false));

                try {
                    final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    if (ua != null && crashlytics != null) {
                        crashlytics.setCustomKey("UA", ua);
                    }
                } catch (IllegalStateException e) {
                    Log.w(tag, e);
                }
            } else {
                Exception e = new Exception("Webview was null " + api);
                AppUtils.logException(e);
            }
        }
    }

    public static void saveUserAgentId(Context context, long id) {
        PrefsHelper.getEditor(context).putLong("webvideo.browser.useragent.id", id).apply();
    }

     public static void setCachedUserAgent(UserAgent cachedUserAgent) {
        UserAgentManager.cachedUserAgent = cachedUserAgent;
    }

    public static void setUserAgentForPreset(UserAgentPreset preset) {
        // Reuses a stored agent with the same string, so choosing a preset twice does not add a
        // duplicate row.
        final UserAgent ua = AppDatabase.getUserAgentByString(preset.getUserAgentString());
        if (ua != null) {
            setCachedUserAgent(ua);
        } else {
            setCachedUserAgent(AppDatabase.saveUserAgent(preset));
        }
    }
    public static String resolveUserAgent(@Nullable WebView view, String url) {

        if (UserAgent.getDefault() == null) {
            initUserAgent(view, 0);
        }

        return getUserAgentForUrl(url);
    }
}
