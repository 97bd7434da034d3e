// ConnectSDK replacement (written from this app's callers): what a device tells the app about its connection.
package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;

public interface ConnectableDeviceListener {
    void onDeviceReady(ConnectableDevice device);

    void onDeviceDisconnected(ConnectableDevice device);

    void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType);

    void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed);

    void onConnectionFailed(ConnectableDevice device, ServiceCommandError error);

    /**
     * This method and the two after it are not part of the public ConnectSDK interface, which
     * declares only the five above.
     */
    void onFailedToAutoPlay(ConnectableDevice device);

    void onFailedToGoFullScreen(ConnectableDevice device);

    void onSubtitleLoadFailed(ConnectableDevice device);
}
