/*
 * Enumerates subtitle formats, each paired with its file extension, and parses format strings
 * leniently into a constant.
 */
package com.bratavex.media.subtitlesapi;

public enum SubtitleFormat {

    DFXP("dfxp"),
    SRT("srt"),
    TTML("ttml"),
    VTT("vtt"),
    SSA("ssa"),
    ASS("ass"),
    UNKNOWN("unk");

    private final String extension;

    private SubtitleFormat(String ext) {

        this.extension = ext;
    }

    /**
     * Matches by constant name after trimming and upper-casing, so " srt " gives SRT. A null or an
     * unmatched name such as "sub" gives UNKNOWN.
     */
    final static SubtitleFormat fromString(String format) {

        if (format != null) {

            String internalFormat = format.trim().toUpperCase();

            try {
                return SubtitleFormat.valueOf(internalFormat);
            } catch (IllegalArgumentException ex) {

                return SubtitleFormat.UNKNOWN;
            }
        }

        return SubtitleFormat.UNKNOWN;
    }

    public String getExtension() {

        return extension;
    }
}
