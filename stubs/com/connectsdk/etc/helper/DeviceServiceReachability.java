// ConnectSDK replacement (written from this app's callers): checks every few seconds that a device still answers
// and calls back once when it no longer does.
package com.connectsdk.etc.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceServiceReachability {
    private final Timer timer = new Timer("reachability", true);

    public DeviceServiceReachability(final String ipAddress, final Runnable onUnreachable) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean reachable;
                try {
                    reachable = InetAddress.getByName(ipAddress).isReachable(5000);
                } catch (IOException e) {
                    reachable = false;
                }
                if (!reachable) {
                    stop();
                    onUnreachable.run();
                }
            }
        }, 10000, 10000);
    }

    public void stop() {
        timer.cancel();
    }
}
