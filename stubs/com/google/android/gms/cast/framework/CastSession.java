// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): a
// session with a Chromecast. The stand-in never connects one; a session that is not connected
// refuses every command.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CastSession extends Session {
    private final CastDevice castDevice;
    private final Set<Cast.Listener> castListeners = new CopyOnWriteArraySet<>();

    public CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    /** Null: there is no connected receiver to control. */
    public RemoteMediaClient getRemoteMediaClient() {
        return null;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
        throw new IOException("Not connected to a receiver");
    }

    public void sendMessage(String namespace, String message) {
    }

    public void addCastListener(Cast.Listener listener) {
        castListeners.add(listener);
    }

    public void removeCastListener(Cast.Listener listener) {
        castListeners.remove(listener);
    }

    public double getVolume() {
        return 0;
    }

    public void setVolume(double volume) throws IOException {
        throw new IOException("Not connected to a receiver");
    }

    public boolean isMute() {
        return false;
    }

    public void setMute(boolean mute) throws IOException {
        throw new IOException("Not connected to a receiver");
    }
}
