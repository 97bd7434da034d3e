// Plain stand-in for an Amazon Publisher Services bid (ads service, not served); the stand-in
// never has one.
package com.amazon.device.ads;

public final class DTBAdResponse {
    private DTBAdResponse() {
    }
}
