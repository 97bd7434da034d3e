// ConnectSDK replacement (written from this app's callers): an image (thumbnail or poster) of a media item.
package com.connectsdk.core;

public class ImageInfo {
    public enum ImageType { Thumb, Video_Poster }

    private String url;
    private ImageType type;

    public ImageInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ImageType getType() {
        return type;
    }

    public void setType(ImageType type) {
        this.type = type;
    }
}
