// ConnectSDK replacement (written from this app's callers): an audio or text track a receiver reports.
package com.connectsdk.core;

import android.text.TextUtils;

public class TrackInfo {
    private final String track;
    private final String language;
    private final String name;
    private final boolean current;

    public TrackInfo(String track, String language, String name, boolean current) {
        this.track = track;
        this.language = language;
        this.name = name;
        this.current = current;
    }

    public String getTrack() {
        return track;
    }

    public String getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public boolean getCurrent() {
        return current;
    }

    /** The name, else the language, else the track id. */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return !TextUtils.isEmpty(language) ? language : track;
    }
}
