// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): the
// receiver's player state.
package com.google.android.gms.cast;

/**
 * Built directly through a public constructor from rate, active track ids and mute. It carries no
 * player state of its own, only the state constants.
 */
public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_LOADING = 5;

    private final double playbackRate;
    private final long[] activeTrackIds;
    private final boolean mute;

    public MediaStatus(double playbackRate, long[] activeTrackIds, boolean mute) {
        this.playbackRate = playbackRate;
        this.activeTrackIds = activeTrackIds;
        this.mute = mute;
    }

    public double getPlaybackRate() {
        return playbackRate;
    }

    public long[] getActiveTrackIds() {
        return activeTrackIds;
    }

    public boolean isMute() {
        return mute;
    }
}
