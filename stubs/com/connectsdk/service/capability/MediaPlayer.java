// ConnectSDK replacement (written from this app's callers): playing media, images and subtitles on a device.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TrackInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

public interface MediaPlayer extends CapabilityMethods {
    String Display_Image = "MediaPlayer.Display.Image";
    String Play_Video = "MediaPlayer.Play.Video";
    String Play_Audio = "MediaPlayer.Play.Audio";
    String Close = "MediaPlayer.Close";
    String MediaInfo_Get = "MediaPlayer.MediaInfo.Get";
    String MediaInfo_Subscribe = "MediaPlayer.MediaInfo.Subscribe";
    String Subtitle_SRT = "MediaPlayer.Subtitle.SRT";
    String Subtitle_WebVTT = "MediaPlayer.Subtitle.WebVTT";

    String[] Capabilities = {Display_Image, Play_Video, Play_Audio, Close, MediaInfo_Get, MediaInfo_Subscribe};

    /** What a successful launch hands back: the session and the control of the playing media. */
    class MediaLaunchObject {
        public LaunchSession launchSession;
        public MediaControl mediaControl;

        public MediaLaunchObject(LaunchSession launchSession, MediaControl mediaControl) {
            this.launchSession = launchSession;
            this.mediaControl = mediaControl;
        }
    }

    interface LaunchListener extends ResponseListener<MediaLaunchObject> {
    }

    interface MediaInfoListener extends ResponseListener<MediaInfo> {
    }

    interface MessageReceivedListener extends ResponseListener<String> {
    }

    MediaPlayer getMediaPlayer();

    CapabilityPriorityLevel getMediaPlayerCapabilityLevel();

    void displayImage(MediaInfo mediaInfo, LaunchListener listener);

    void displayImage(String url, String mimeType, String title, String description, String iconSrc, LaunchListener listener);

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    void playMedia(MediaInfo mediaInfo, long startPosition, long endPosition, boolean shouldLoop, LaunchListener listener);

    void playMedia(String url, String mimeType, MediaInfo.MediaType type, String title, String description, String iconSrc, boolean shouldLoop, LaunchListener listener);

    void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener);

    void getMediaInfo(MediaInfo mediaInfo, MediaInfoListener listener);

    ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener);

    ServiceSubscription<MessageReceivedListener> subscribeMessageReceived(MessageReceivedListener listener);

    void sendMessage(String message, ResponseListener<Object> listener);

    float getCurrentPlaybackRate();

    void setPlaybackRate(double rate, ResponseListener<Object> listener);

    void setSubtitleOnTheFly(String url);

    void removeSubtitlesOnTheFly();

    void setStyleOnSubtitles(int backgroundColor, int textColor, float textScale, boolean bold, int edgeColor, int fontFamily, int edgeType, int edgeOrWindowColor);

    void setCurrentAudioTrack(TrackInfo track, MediaInfo info);

    void setCurrentTextTrack(TrackInfo track, MediaInfo info);

    void rotateImage(int angle);

    void zoom(float factor);

    boolean canChangePlayRate();

    boolean canRotateImage();

    boolean canRotateVideo();

    boolean canSetSubtitlesOnTheFly();

    boolean canZoomImage();

    boolean canZoomVideo();

    boolean isChromecastSDK2();

    boolean isChromecastSDK3();

    boolean isSubtitleStyleSupported();

    boolean isSubtitleTextEdgeColorSupported();
}
