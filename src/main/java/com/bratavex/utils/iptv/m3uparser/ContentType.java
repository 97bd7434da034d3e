/*
 * Five plain enum constants with no fields, including an UNKNOWN value.
 */
package com.bratavex.utils.iptv.m3uparser;

public enum ContentType {
    HLS,
    HTML,
    PLAYLIST_RSS,
    UNKNOWN,
    VIDEO
}
