// ConnectSDK replacement (written from this app's callers): an app installed or running on a TV.
package com.connectsdk.core;

public class AppInfo {
    private String id;
    private String name;
    private boolean screensaverRunning;

    public AppInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isScreensaverRunning() {
        return screensaverRunning;
    }

    public void setScreensaverRunning(boolean screensaverRunning) {
        this.screensaverRunning = screensaverRunning;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
