// Plain stand-in for the configuration the AppLovin service sends (ads service, not served):
// with no service to ask, whether consent rules apply is UNKNOWN.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.UNKNOWN;
    }

    public enum ConsentDialogState {
        UNKNOWN,
        APPLIES,
        DOES_NOT_APPLY
    }
}
