/*
 * Prepares one media item for remote playback, then starts an asynchronous server address lookup.
 * A successful result goes to AddressSuccessHandler and a failure goes to AddressErrorHandler. The
 * constructor stores the playback parameters, and both handlers read them back from this task's
 * fields to call the application's playFromPosition with the original url. run sets the CORS
 * options, resolves local-server urls, and forwards any request headers from an ExtraInfoMediaInfo
 * before it subscribes.
 */
package com.bratavex.mirroring.bigscreen;

import android.text.TextUtils;
import android.util.Log;

import com.connectsdk.core.MediaInfo;

import unnamed.AppUtils;
import unnamed.ExtraInfoMediaInfo;
import unnamed.MediaProxy;
import unnamed.VideoAddressHelper;
import io.reactivex.android.schedulers.AndroidSchedulers;

class VideoLoadTask implements Runnable {

    final WebVideoCasterApplication application;
    final MediaInfo mediaInfo;

    final int index;
    final boolean corsOn;
    final long startPosition;
    final long endPosition;
    final boolean resume;

    VideoLoadTask(WebVideoCasterApplication application, int index, MediaInfo mediaInfo, boolean corsOn, long startPosition, long endPosition, boolean resume) {
        this.application = application;
        this.index = index;
        this.mediaInfo = mediaInfo;
        this.corsOn = corsOn;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.resume = resume;
    }

    @Override
    public void run() {
        AppUtils.logMessage("PlayVideo: loadVideoOnRemoteDevice " + index);
        // CORS is set on the media info before the address lookup.
        mediaInfo.setCorsOn(corsOn);
        mediaInfo.setCorsIP(WebVideoCasterApplication.getCorsPrefix());

        String url = mediaInfo.getUrl();
        String resolvedUrl = url;
        // Only urls recognised as local-server urls are replaced by VideoAddressHelper's result;
        // any other url passes through unchanged and is used for the user-agent search.
        if (WebVideoCasterApplication.isLocalServerUrl(url)) {
            resolvedUrl = VideoAddressHelper.resolveAddress(url);
        }

        if (mediaInfo instanceof ExtraInfoMediaInfo) {
            String userAgent = ((ExtraInfoMediaInfo) mediaInfo).getHeaders().get("User-Agent");
            // Looks for a user agent appended to the url after '|' or '&'
            if (resolvedUrl != null && (resolvedUrl.contains("|User-Agent=") || (resolvedUrl.contains("|X-Forwarded-For") && resolvedUrl.contains("&User-Agent=")))) {
                // The '|' form is tried first. The '&' form is used only when '|User-Agent=' is
                // absent, which the condition above allows only when the url also contains
                // '|X-Forwarded-For'.
                int start = resolvedUrl.indexOf("|User-Agent=");
                if (start < 0) {
                    start = resolvedUrl.indexOf("&User-Agent=");
                }
                // Splitting the tail on '=' turns '|User-Agent=Foo' into ['|User-Agent', 'Foo'].
                // Any later '=' in the url yields extra parts.
                String[] parts = resolvedUrl.substring(start).split("=");
                if (parts.length >= 2) {
                    parts[1].trim();
                    if (!TextUtils.isEmpty(userAgent)) {
                        Log.w(WebVideoCasterApplication.TAG, "Had useragent " + userAgent + " and got it on url " + resolvedUrl);
                    }
                }
            }

            // The item's headers are forwarded whether or not a user agent was found in the url.
            WebVideoCasterApplication.setRequestHeaders(((ExtraInfoMediaInfo) mediaInfo).getHeaders());
        }

        Log.i(WebVideoCasterApplication.TAG, "PlayVideo: getting address " + index);

        // The result of the address lookup is handled on AndroidSchedulers.mainThread().
        MediaProxy.getAddressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new AddressSuccessHandler(this, url), new AddressErrorHandler(this, url));
    }
}
