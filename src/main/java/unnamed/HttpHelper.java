/*
 * Static HTTP helpers shared across the app. They set WebView cookies through CookieManager, keep
 * per-host username and password credentials, own one shared TaskQueue, and add browser-like
 * headers to an OkHttp Request.Builder. Credentials live in one static HashMap for the life of the
 * process and are visible to every caller.
 */
package unnamed;

import android.util.Log;
import android.webkit.CookieManager;

import com.bratavex.android.utils.AppConfig;

import java.util.HashMap;

import okhttp3.Request;

import org.apache.http.auth.UsernamePasswordCredentials;

public class HttpHelper {

    private static final String TAG = HttpHelper.class.getSimpleName() ;
    /**
     * Keys are lower-cased on both put and get, so lookups ignore case; e.g. "HostA" and "hosta"
     * hit the same entry. A null host throws NullPointerException from toLowerCase().
     */
    private static HashMap<String, UsernamePasswordCredentials> credentialsMap = new HashMap<>();
    private static final TaskQueue executor = new TaskQueue() ;

    /**
     * With AppConfig.backgroundCookieSync set, the cookie is written on the shared executor and
     * this method may return before it is stored.
     */
    public static void setCookie(final String url, final String cookie) {
        Log.i(TAG, "Kitkat acfu") ;
        if (AppConfig.backgroundCookieSync) {
            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            CookieManager.getInstance().setCookie(url, cookie);
                        }
                    }
            );
        } else {
            CookieManager.getInstance().setCookie(url, cookie);
        }
    }

    public static void putCredentials(String host,
                                      String username,
                                      String password) {
        // A later put for the same host replaces the earlier credentials.
        credentialsMap.put(host.toLowerCase(), new UsernamePasswordCredentials(username, password));
    }

    public static UsernamePasswordCredentials getCredentials(String host) {
        return credentialsMap.get(host.toLowerCase());
    }

    public static TaskQueue getExecutor() {
        return executor;
    }

    public static Request.Builder addHeader(Request.Builder request,
                                            String key, String value) {
        // OkHttp's header() throws IllegalArgumentException for a name or value with illegal
        // characters. Here that exception is logged and the builder is returned without the
        // header, so callers can keep chaining.
        try {
            return request.header(key, value);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e) ;
            return request ;
        }
    }

    public static void addBrowserHeaders(Request.Builder request, String userAgent, String url) {
        // The User-Agent is handled apart from the other headers. Only an exception whose message
        // contains "Unexpected char" is swallowed; any other IllegalArgumentException propagates
        // to the caller.
        if (userAgent != null) {
            try {
                request.header("User-Agent", userAgent);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Error setting user agent to " + userAgent, e);
                if (e.getMessage().contains("Unexpected char")) {
                    // An unexpected char in the user agent is tolerated; the header is left unset
                    Log.w(TAG, "Unexpected char", e);
                } else {
                    throw e;
                }
            }
        }
        // The remaining headers go through addHeader, so they never throw; Referer is added only
        // when url is non-null.
        addHeader(request, "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        if (url != null) {
            addHeader(request, "Referer", url);
        }
        addHeader(request, "Accept-Language",
                "en-US,en;q=0.8,es;q=0.6");
        addHeader(request, "Connection", "keep-alive");
    }
}
