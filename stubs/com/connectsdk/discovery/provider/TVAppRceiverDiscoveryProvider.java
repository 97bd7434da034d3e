// ConnectSDK replacement: discovery of the TV-app receiver: the receiver app on the TV, joined to the phone's server
// by the connection code the smart-TV dialog shows. It needs no search: the receiver is there as soon
// as discovery runs, and its service connects when the receiver polls /web-receiver-io/.
package com.connectsdk.discovery.provider;

import android.content.Context;

import com.connectsdk.R;
import com.connectsdk.service.TVAppReceiverService;

public class TVAppRceiverDiscoveryProvider extends BaseDiscoveryProvider {
    public TVAppRceiverDiscoveryProvider(Context context) {
        super(context);
    }

    @Override
    public void start() {
        super.start();
        reportReceiver(TVAppReceiverService.ID, "tv-app-receiver", R.string.c3);
    }
}
