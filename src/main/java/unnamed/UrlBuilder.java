package unnamed;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The remote-video proxy mapped at /proxy/*, and the static builders of its urls: each source url
 * gets a key in UrlCache (or in the given map) and comes back as prefix + key + "/" [+ filename].
 */
public class UrlBuilder extends VideoProxyServlet {
    private static final String TAG = UrlBuilder.class.getName();

    /** The proxy url of a source on the LAN address, for receivers. */
    @NonNull
    public static String buildProxyUrl(@NonNull String url, @Nullable Map<String, String> headers, boolean isFile, @Nullable Map<String, ResolvedUrl> resolvedUrls) {
        return StreamProxyHelper.createProxyUrl(url, (Map) headers, getServerPlusPrefix(), isFile, false, (Map) resolvedUrls);
    }

    /** The proxy url of a source on 127.0.0.1, for this device's own player. */
    @NonNull
    public static String generateProxyURLForLocalHostStatic(@NonNull String url, @Nullable Map<String, String> headers, boolean isFile, @Nullable Map<String, ResolvedUrl> resolvedUrls) {
        return StreamProxyHelper.createProxyUrl(url, (Map) headers, getServerPlusPrefixForLocalHost(), isFile, false, (Map) resolvedUrls);
    }

    @NonNull
    public static String getServerPlusPrefix() {
        return MediaProxy.getServerUrl() + "/proxy/";
    }

    @NonNull
    public static String getServerPlusPrefixForLocalHost() {
        return MediaProxy.getLocalUrl() + "/proxy/";
    }

    @Override
    protected void onContentLength(String url, long total) {
        Log.i(TAG, "Content length " + total + " for " + url);
    }

    @Override
    public String generateProxyUrl(@NonNull String url, @Nullable Map<String, String> headers, boolean isFile, Map<String, ResolvedUrl> resolvedUrls) {
        return buildProxyUrl(url, headers, isFile, resolvedUrls);
    }
}
