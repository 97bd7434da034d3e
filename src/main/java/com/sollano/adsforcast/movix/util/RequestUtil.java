/*
 * Runs an asynchronous GET through one shared OkHttpClient and reports either the response body as
 * text or a failure through CallbackRequest.
 */
package com.sollano.adsforcast.movix.util;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP GET for the movix screens. The request runs on OkHttp's threads, so both callbacks arrive
 * off the UI thread (callers wrap UI work in runOnUiThread).
 */
public class RequestUtil {
    /**
     * A single static client is shared by all requests, so its connection pool and threads are
     * reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface CallbackRequest {
        void onSuccess(String data);

        void onFail();
    }

    /**
     * The context is ignored, and the call delegates to the URL-only overload.
     */
    public void Get(Context context, String url, CallbackRequest callback) {
        Get(url, callback);
    }

    public void Get(String url, final CallbackRequest callback) {
        Request request;
        try {
            // A malformed URL, for example one without an http or https scheme, makes the builder
            // throw. onFail then runs synchronously on the caller's thread, unlike every other
            // outcome.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            callback.onFail();
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on both branches, including error statuses,
                // which releases the connection.
                try (ResponseBody body = response.body()) {
                    // Only status codes 200 to 299 count as success, so a 404 goes to onFail.
                    if (response.isSuccessful()) {
                        callback.onSuccess(body.string());
                    } else {
                        callback.onFail();
                    }
                }
            }
        });
    }
}
