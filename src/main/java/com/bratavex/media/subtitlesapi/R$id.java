/*
 * Declares nothing; a private constructor prevents instances being made elsewhere.
 */
package com.bratavex.media.subtitlesapi;

public final class R$id {
    private R$id() {}
}
