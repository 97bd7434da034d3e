// ConnectSDK replacement: discovery of the browser web receiver: this app's page at /web-receiver/ on the phone's
// server, opened in the TV's browser. It needs no search: the receiver is there as soon
// as discovery runs, and its service connects when the receiver polls /web-receiver-io/.
package com.connectsdk.discovery.provider;

import android.content.Context;

import com.connectsdk.R;
import com.connectsdk.service.WebReceiverService;

public class WebReceiverDiscoveryProvider extends BaseDiscoveryProvider {
    public WebReceiverDiscoveryProvider(Context context) {
        super(context);
    }

    @Override
    public void start() {
        super.start();
        reportReceiver(WebReceiverService.ID, "web-receiver", R.string.d3);
    }
}
