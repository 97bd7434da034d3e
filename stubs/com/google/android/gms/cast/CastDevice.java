// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): a
// Chromecast as a media route describes it in its extras. The stand-in finds no devices; a test
// can describe one with the constructor and putInBundle.
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class CastDevice {
    private static final String KEY = "stand-in.cast.device.";

    private final String deviceId;
    private final String friendlyName;
    private final String modelName;
    private final String deviceVersion;
    private final InetAddress inetAddress;
    private final int servicePort;

    public CastDevice(String deviceId, String friendlyName, String modelName, String deviceVersion, InetAddress inetAddress, int servicePort) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.deviceVersion = deviceVersion;
        this.inetAddress = inetAddress;
        this.servicePort = servicePort;
    }

    /** Null when the bundle is null or describes no device. */
    public static CastDevice getFromBundle(Bundle extras) {
        if (extras == null || extras.getString(KEY + "id") == null) {
            return null;
        }
        InetAddress address = null;
        String ip = extras.getString(KEY + "ip");
        if (ip != null) {
            try {
                address = InetAddress.getByName(ip);
            } catch (UnknownHostException e) {
                address = null;
            }
        }
        return new CastDevice(extras.getString(KEY + "id"), extras.getString(KEY + "name"), extras.getString(KEY + "model"),
                extras.getString(KEY + "version"), address, extras.getInt(KEY + "port"));
    }

    /** For tests: describes this device in a route's extras. */
    public void putInBundle(Bundle extras) {
        extras.putString(KEY + "id", deviceId);
        extras.putString(KEY + "name", friendlyName);
        extras.putString(KEY + "model", modelName);
        extras.putString(KEY + "version", deviceVersion);
        extras.putString(KEY + "ip", inetAddress == null ? null : inetAddress.getHostAddress());
        extras.putInt(KEY + "port", servicePort);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }

    public int getServicePort() {
        return servicePort;
    }

    public boolean isSameDevice(CastDevice other) {
        return other != null && deviceId != null && deviceId.equals(other.deviceId);
    }

    @Override
    public String toString() {
        return "CastDevice " + friendlyName + " (" + deviceId + ")";
    }
}
