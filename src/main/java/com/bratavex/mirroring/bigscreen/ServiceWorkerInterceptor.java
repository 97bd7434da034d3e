/*
 * Routes service-worker network requests through OkHttp by registering a service-worker client
 * with the WebView library when the platform supports it. Each intercepted request goes to a fresh
 * WebInterceptor labelled "serviceworker", along with two lazily built clients that differ only in
 * whether they follow redirects. Both clients share NetUtils' cache and allow up to 15 concurrent
 * requests per host.
 */
package com.bratavex.mirroring.bigscreen;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;
import androidx.webkit.ServiceWorkerClientCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.WebViewFeature;

import com.bratavex.android.utils.DebugFlags;
import com.bratavex.android.utils.NetUtils;

import okhttp3.OkHttpClient;

import unnamed.AppUtils;

class ServiceWorkerInterceptor {

    static {
        DebugFlags.isDebugEnabled();
    }

    private static final String tag = ServiceWorkerInterceptor.class.getSimpleName();

    private OkHttpClient redirectClient;

    private OkHttpClient noRedirectClient;

    /**
     * On a WebView without basic service-worker support nothing is registered, so worker requests
     * are not intercepted.
     */
    public ServiceWorkerInterceptor() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SERVICE_WORKER_BASIC_USAGE)) {
            try {
                ServiceWorkerControllerCompat.getInstance()
                        .setServiceWorkerClient(new ServiceWorkerClientCompat() {
                            @Override
                            public WebResourceResponse shouldInterceptRequest(@NonNull WebResourceRequest request) {
                                return new WebInterceptor()
                                        .shouldInterceptRequest(null, null,"serviceworker", getNoRedirectClient(), getRedirectClient(),
                                                request.getUrl().toString(), request.getRequestHeaders());
                            }
                        });
            } catch (IncompatibleClassChangeError | NoClassDefFoundError e) {
                // Linkage errors here are logged and swallowed, leaving no client registered, so
                // constructing this object does not fail on them.
                AppUtils.logException(e);
                Log.w(tag, e);
            }
        }
    }

    @NonNull
    private OkHttpClient getRedirectClient(){
        // Built on first use from the interception callback and kept for later requests; the
        // no-redirect client below follows the same pattern.
        if (redirectClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            NetUtils.configureClient(builder, "ServiceWorker_rd");

            builder.followRedirects(true);
            builder.followSslRedirects(true);

            builder.cache(NetUtils.getCache());
            redirectClient = builder.build();

            // Raises the dispatcher's per-host limit above OkHttp's default of 5, so parallel
            // worker fetches to one host are not queued as early.
            redirectClient.dispatcher().setMaxRequestsPerHost(15);
        }
        return redirectClient;
    }

    @NonNull
    private OkHttpClient getNoRedirectClient() {
        if (noRedirectClient == null) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            NetUtils.configureClient(builder, "ServiceWorker");

            builder.followRedirects(false);
            builder.followSslRedirects(false);

            builder.cache(NetUtils.getCache());
            noRedirectClient = builder.build();

            noRedirectClient.dispatcher().setMaxRequestsPerHost(15);
        }
        return noRedirectClient;
    }
}
