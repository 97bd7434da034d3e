/*
 * Maps file extensions to single-bit flags, so a set of formats fits in one int mask.
 */
package com.bratavex.mirroring.util.connectsdkhelper.control;

public enum MediaFormat {
    UNKNOWN(1),
    MP4(2),
    M3U8(4),
    WEBM(8),
    MPD(16),
    JPG(32),
    /**
     * JPEG reuses JPG's bit, so the two are interchangeable in any mask.
     */
    JPEG(32),
    PNG(64),
    WEBP(128),
    GIF(256),
    MP3(512),
    TS(1024),
    M4A(2048);

    private final int flag;

    private MediaFormat(int flag) {
        this.flag = flag;
    }

    /**
     * Matches the constant name case-insensitively. A null or unmatched extension gives UNKNOWN.
     */
    public static MediaFormat fromName(String ext) {
        MediaFormat ret = UNKNOWN;
        if (ext != null) {
            MediaFormat[] formats = values();
            int count = formats.length;

            for (int index = 0; index < count; ++index) {
                MediaFormat f = formats[index];
                if (f.toString().equalsIgnoreCase(ext)) {
                    ret = f;
                    break;
                }
            }
        }

        return ret;
    }

    public int getFlag() {
        return this.flag;
    }

    /**
     * True when this format's bit is set in fm. For example, PNG (64) checked against 96 gives 96
     * & 64 = 64, so true.
     */
    public boolean containsFlag(int fm) {
        return (fm & this.flag) == this.flag;
    }
}
