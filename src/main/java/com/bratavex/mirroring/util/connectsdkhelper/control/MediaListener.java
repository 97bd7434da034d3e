/*
 * Callback contract for a cast session. It covers pairing and connection results; playback start,
 * stop and failure; changes to play state, position, duration, volume and media info; and
 * subtitle, autoplay and full-screen failures on a device.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;

public interface MediaListener {
    void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType);

    void onVolumeChanged();

    void onPlaybackStoppedByUser();

    void onDeviceDisconnected(ConnectableDevice connectableDevice);

    void onSeekCompleted();

    /**
     * Duration and position arrive here as boxed Long values, unlike the primitive longs in the
     * failure callbacks, so implementations should allow for null before unboxing.
     */
    void onDurationChanged(Long duration);

    void onPlayStateChanged(MediaControl.PlayStateStatus playStateStatus);

    void onPlaybackStarted(MediaInfo mi);

    void onMediaInfoChanged(MediaInfo mi);

    /**
     * This method and onPlaybackError share one parameter list; attemptSequence tells the play
     * attempts apart.
     */
    void onPlaybackFailed(MediaInfo mi, long position, long duration, int code, Object socketKeyPayload, MediaPlayer mediaPlayer, int attemptSequence);

    void onPlaybackError(MediaInfo mi, long position, long duration, int code, Object socketKeyPayload, MediaPlayer mediaPlayer, int attemptSequence);

    void onPositionChanged(Long position);

    void onConnectionFailed(ConnectableDevice connectableDevice, ServiceCommandError error);

    void onDeviceConnected(ConnectableDevice connectableDevice, CastController.ConnectCallback connectCallback);

    void onSubtitleLoadFailed(ConnectableDevice connectableDevice);

    void onFailedToAutoPlay(ConnectableDevice connectableDevice);

    void onFailedToGoFullScreen(ConnectableDevice connectableDevice);
}
