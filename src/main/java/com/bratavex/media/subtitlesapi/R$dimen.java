/*
 * Empty holder; its only constructor is private, so other classes cannot create it.
 */
package com.bratavex.media.subtitlesapi;

public final class R$dimen {
    private R$dimen() {}
}
