// Plain stand-in for the AdMob load error (ads service, not served).
package com.google.android.gms.ads;

public class LoadAdError {
    /** The stand-in's only answer: there is no ad to show. */
    public static final int NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
