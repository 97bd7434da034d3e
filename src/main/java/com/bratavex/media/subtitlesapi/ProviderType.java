/*
 * Lists the supported subtitle providers, each paired with a readable name that getName returns.
 */
package com.bratavex.media.subtitlesapi;

public enum ProviderType {

    OPENSUBTITLES("OpenSubtitles.org"),
    SUBSCENE("Subscene.com");

    private final String name;

    private ProviderType(String name) {

        this.name = name;
    }

    public String getName() {

        return name;
    }
}
