package com.bratavex.mirroring.util.connectsdkhelper.control;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

/**
 * Callbacks for connection, pairing and playback events of a cast device.
 */
public interface MediaListener {
    void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType);

    void onDisconnected();

    void onConnecting();

    void onConnected(ConnectableDevice connectableDevice);

    void onMediaClosed();

    void onDurationUpdated(Long duration);

    void onPlayStateUpdated(MediaControl.PlayStateStatus playStateStatus);

    void onMediaLoaded(MediaInfo mi);

    void onMediaChanged(MediaInfo mi);

    /**
     * This method and onMediaStatusUpdated share one parameter list. isPlaying is an int, not a
     * boolean.
     */
    void onMediaInfoUpdated(MediaInfo mi, long duration, long position, int status, Object socketKeyPayload, MediaPlayer mediaPlayer, int isPlaying);

    void onMediaStatusUpdated(MediaInfo mi, long duration, long position, int status, Object socketKeyPayload, MediaPlayer mediaPlayer, int isPlaying);

    void onPositionUpdated(long position);

    void onConnectionFailed(ConnectableDevice connectableDevice, ServiceCommandError error);

    /**
     * The implementation receives the callback along with the device that asked to connect.
     */
    void onConnectRequested(ConnectableDevice connectableDevice, CastController.ConnectCallback connectCallback);

    void onSubtitleLoadFailed(ConnectableDevice connectableDevice);

    void onFailedToAutoPlay(ConnectableDevice connectableDevice);

    void onFailedToGoFullScreen(ConnectableDevice connectableDevice);
}
