/*
 * The three formats that the factory and the detector both handle.
 */
package com.bratavex.utils.iptv.m3uparser;

public enum PlaylistFormat {
    M3U,
    RSS,
    W3U
}
