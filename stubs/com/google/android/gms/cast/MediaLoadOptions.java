// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): how a
// media item starts on the receiver.
package com.google.android.gms.cast;

/**
 * Holds autoplay (default true), rate (default 1.0) and start position, but unlike the library
 * class it has no getters, so a receiver-side reader sees none of them.
 */
public final class MediaLoadOptions {
    private final boolean autoplay;
    private final double playbackRate;
    private final long playPosition;

    private MediaLoadOptions(boolean autoplay, double playbackRate, long playPosition) {
        this.autoplay = autoplay;
        this.playbackRate = playbackRate;
        this.playPosition = playPosition;
    }

    public static final class Builder {
        private boolean autoplay = true;
        private double playbackRate = 1.0;
        private long playPosition;

        public Builder setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public Builder setPlaybackRate(double playbackRate) {
            this.playbackRate = playbackRate;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            this.playPosition = playPosition;
            return this;
        }

        public MediaLoadOptions build() {
            return new MediaLoadOptions(autoplay, playbackRate, playPosition);
        }
    }
}
