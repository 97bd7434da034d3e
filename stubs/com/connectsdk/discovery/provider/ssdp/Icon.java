// ConnectSDK replacement (written from this app's callers): an icon listed in an SSDP device description.
package com.connectsdk.discovery.provider.ssdp;

public class Icon {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
