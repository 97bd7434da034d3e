// Plain stand-in for the Amazon Publisher Services rich-media policy (ads service, not served).
package com.amazon.device.ads;

public enum MRAIDPolicy {
    MOPUB
}
