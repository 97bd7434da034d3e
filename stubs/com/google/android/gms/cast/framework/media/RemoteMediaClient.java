// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): the
// media player of a connected receiver. With no receiver attached, commands fail with a
// "not connected" status and the player state is UNKNOWN.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Every command returns a fresh result with status 2100, which reports failure because it is not
 * 0. A result callback set on it runs later on the main thread.
 */
public class RemoteMediaClient {
    /** The status of every command: there is no receiver. */
    public static final int STATUS_NOT_CONNECTED = 2100;

    private final Set<Callback> callbacks = new CopyOnWriteArraySet<>();

    private PendingResult<MediaChannelResult> notConnected() {
        Status status = new Status(STATUS_NOT_CONNECTED, "Not connected to a receiver");
        return new PendingResult<>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public JSONObject getCustomData() {
                return null;
            }
        });
    }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options) {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> play() {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> pause() {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> stop() {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> seek(long position) {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> setPlaybackRate(double rate) {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        return notConnected();
    }

    public PendingResult<MediaChannelResult> setTextTrackStyle(TextTrackStyle style) {
        return notConnected();
    }

    /**
     * Media info and status are always null here, so callers must handle null.
     */
    public MediaInfo getMediaInfo() {
        return null;
    }

    public MediaStatus getMediaStatus() {
        return null;
    }

    public int getPlayerState() {
        return MediaStatus.PLAYER_STATE_UNKNOWN;
    }

    public long getStreamDuration() {
        return 0;
    }

    public long getApproximateStreamPosition() {
        return 0;
    }

    /**
     * Registered callbacks are kept but never called, unlike the library, which reports player
     * updates to them.
     */
    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** Player events; each does nothing unless overridden. */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }

    public interface MediaChannelResult {
        Status getStatus();

        JSONObject getCustomData();
    }
}
