/*
 * Enumerates streaming problem categories, with NONE standing for no problem.
 */
package com.bratavex.android.utils;

public enum  StreamIssue {
    NONE,
    VIDEO_ERROR,
    BUFFERING,
    MISSING_STREAMING_DEVICE,
    VIDEO_SCAN,
    NO_SOUND,
    BAD_QUALITY,
    DISCONNECTING,
    SKIPPING,
    FORMAT,
    VIDEO_FAILED, VIDEO_ADS, VPN, ERROR_500
}
