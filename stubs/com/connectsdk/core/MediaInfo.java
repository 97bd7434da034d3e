// ConnectSDK replacement (written from this app's callers): a media item to play on a device.
package com.connectsdk.core;

import android.webkit.MimeTypeMap;

import com.connectsdk.service.capability.MediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.HlsPlaylistProxy;

public class MediaInfo {
    public enum MediaType {
        VIDEO, AUDIO, IMAGE;

        /**
         * The mime type's top-level type decides; without one, the file name's extension does.
         * Anything unknown counts as video.
         */
        public static MediaType getTypeFromMimeTypeOrFilename(String mimeType, String fileName) {
            MediaType type = fromMimeType(mimeType);
            if (type == null && fileName != null) {
                String path = fileName;
                int cut = path.indexOf('?');
                if (cut >= 0) {
                    path = path.substring(0, cut);
                }
                int dot = path.lastIndexOf('.');
                if (dot >= 0 && dot > path.lastIndexOf('/')) {
                    String ext = path.substring(dot + 1).toLowerCase(Locale.US);
                    type = fromMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                }
            }
            return type != null ? type : VIDEO;
        }

        private static MediaType fromMimeType(String mimeType) {
            if (mimeType == null) {
                return null;
            }
            String mime = mimeType.toLowerCase(Locale.US);
            if (mime.startsWith("image/")) {
                return IMAGE;
            }
            if (mime.startsWith("audio/")) {
                return AUDIO;
            }
            if (mime.startsWith("video/") || mime.contains("mpegurl") || mime.contains("dash")) {
                return VIDEO;
            }
            return null;
        }

        /** Matches a type name in any case; anything else counts as video. */
        public static MediaType getTypeFromString(String name) {
            for (MediaType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return VIDEO;
        }

        /** The MediaPlayer capability a device needs to show this item. */
        public static String convertTypeToCapability(MediaInfo info) {
            switch (info.getType()) {
                case IMAGE:
                    return MediaPlayer.Display_Image;
                case AUDIO:
                    return MediaPlayer.Play_Audio;
                default:
                    return MediaPlayer.Play_Video;
            }
        }
    }

    private String url;
    private String mimeType;
    private MediaType type;
    private String title;
    private String description;
    private List<ImageInfo> images;
    private List<TrackInfo> audioTracks;
    private List<TrackInfo> textTracks;
    private SubtitleInfo subtitleInfo;
    private String originalImageURL;
    private boolean corsOn;
    private String corsIP;
    private boolean useHLSJSForChromecast;
    private HlsPlaylistProxy.PlaylistInfo hlsAnalysis;
    private final Map<String, String> headers = new HashMap<>();

    public MediaInfo(String url, String mimeType, MediaType type, String title, String description,
                     List<ImageInfo> images, List<TrackInfo> audioTracks, List<TrackInfo> textTracks) {
        this.url = url;
        this.mimeType = mimeType;
        this.type = type;
        this.title = title;
        this.description = description;
        this.images = images != null ? images : new ArrayList<>();
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;
    }

    public MediaInfo(String url, String mimeType, MediaType type, String title, String description,
                     List<TrackInfo> audioTracks, List<TrackInfo> textTracks) {
        this(url, mimeType, type, title, description, null, audioTracks, textTracks);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ImageInfo> getImages() {
        return images;
    }

    public void setImages(List<ImageInfo> images) {
        this.images = images;
    }

    public List<TrackInfo> getAudioTracks() {
        return audioTracks;
    }

    public void setAudioTracks(List<TrackInfo> audioTracks) {
        this.audioTracks = audioTracks;
    }

    public List<TrackInfo> getTextTracks() {
        return textTracks;
    }

    public void setTextTracks(List<TrackInfo> textTracks) {
        this.textTracks = textTracks;
    }

    public SubtitleInfo getSubtitleInfo() {
        return subtitleInfo;
    }

    public void setSubtitleInfo(SubtitleInfo subtitleInfo) {
        this.subtitleInfo = subtitleInfo;
    }

    /** The image address before a device-specific rewrite (e.g. a resized copy); null if none. */
    public String getOriginalImageURL() {
        return originalImageURL;
    }

    public void setOriginalImageURL(String originalImageURL) {
        this.originalImageURL = originalImageURL;
    }

    public boolean isCorsOn() {
        return corsOn;
    }

    public void setCorsOn(boolean corsOn) {
        this.corsOn = corsOn;
    }

    public String getCorsIP() {
        return corsIP;
    }

    public void setCorsIP(String corsIP) {
        this.corsIP = corsIP;
    }

    public boolean isUseHLSJSForChromecast() {
        return useHLSJSForChromecast;
    }

    public void setUseHLSJSForChromecast(boolean useHLSJSForChromecast) {
        this.useHLSJSForChromecast = useHLSJSForChromecast;
    }

    /** What an inspection of the HLS playlist found (live, audio-only live), or null if not inspected. */
    public HlsPlaylistProxy.PlaylistInfo getHlsAnalysis() {
        return hlsAnalysis;
    }

    public void setHlsAnalysis(HlsPlaylistProxy.PlaylistInfo hlsAnalysis) {
        this.hlsAnalysis = hlsAnalysis;
    }

    /** Request headers for the media address; the live map, never null. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return type + " " + url;
    }

    private String originalURL;

    /** The address before the app replaced it by a stream address found for it; null if none. */
    public String getOriginalURL() {
        return originalURL;
    }

    public void setOriginalURL(String originalURL) {
        this.originalURL = originalURL;
    }
}
