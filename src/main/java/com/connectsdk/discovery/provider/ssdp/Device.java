/*
 * Holds what is known about one discovered device, keyed by the URL of its description. The
 * constructor derives the host address, a scheme-plus-host service URI, a base URL and a port from
 * that URL. The remaining public fields are left for other code to assign. Icons added later have
 * non-absolute URLs rewritten against the location before they are stored.
 */
package com.connectsdk.discovery.provider.ssdp;

import com.bratavex.android.utils.NetUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Device  {
    /**
     * getIconList hands out this same list, so callers see, and can change, the stored entries.
     */
    private List<Icon> iconList;
    public final URL location;

    public int port;
    public String friendlyName;

    public String applicationURL;
    public String modelDescription;
    public String modelName;
    public String modelNumber;
    public String locationXML;
    public String manufacturer;
    public String UDN;
    public String deviceType;
    public String ipAddress;

    public String serviceURI;
    public String UUID;
    public String productCap;

    public String baseURL;

    public Map<String, List<String>> headers;

    public Device(URL url) {
        this.iconList = new ArrayList<>();
        this.location = url;
        this.serviceURI = String.format("%s://%s", new Object[]{this.location.getProtocol(), this.location.getHost()});
        this.ipAddress = this.location.getHost();
        this.UUID = null;

        int port = this.location.getPort();
        if (port <= 0) {
            port = this.location.getDefaultPort();
            if (port == -1 || port == 0) {
                // no usable port, so the base URL carries none
                this.baseURL = this.location.getProtocol() + "://" + this.location.getHost();
                this.port = port;
                return;
            }
        }
        this.baseURL = this.location.getProtocol() + "://" + this.location.getHost() + ":" + port;
        this.port = port;
    }

    public void addToIconList(Icon icon) {
        if (!icon.getUrl().startsWith("http://") && !icon.getUrl().startsWith("https://")) {
            icon.setUrl(NetUtils.resolveUrl(this.location.toString(), icon.getUrl()));
        }
        this.iconList.add(icon);
    }

    public List<Icon> getIconList() {
        return this.iconList;
    }

    public String getProductCap() {
        return this.productCap;
    }

    @Override
    public String toString() {
        return this.friendlyName;
    }
}
