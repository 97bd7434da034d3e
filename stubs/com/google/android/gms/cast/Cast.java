// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): the
// listener and message callback a cast session reports to.
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    /** Receiver events; each does nothing unless overridden. */
    public static class Listener {
        public void onActiveInputStateChanged(int activeInputState) {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onApplicationMetadataChanged(ApplicationMetadata applicationMetadata) {
        }

        public void onApplicationStatusChanged() {
        }

        public void onStandbyStateChanged(int standbyState) {
        }

        public void onVolumeChanged() {
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
