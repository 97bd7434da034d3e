// Plain stand-in for an Amazon Publisher Services bid error (ads service, not served).
package com.amazon.device.ads;

public class AdError {
    /** The stand-in's only answer: no bid. */
    public static final int NO_FILL = 1;

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
