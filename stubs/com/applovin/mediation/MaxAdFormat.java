// Plain stand-in for the AppLovin MAX ad formats (ads service, not served).
package com.applovin.mediation;

public enum MaxAdFormat {
    BANNER
}
