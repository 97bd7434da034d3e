// Plain stand-in for an AppLovin MAX error (ads service, not served).
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
