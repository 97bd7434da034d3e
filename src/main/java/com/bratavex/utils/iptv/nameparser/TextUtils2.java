/*
 * Blank means null or only whitespace after trim; hasText is its inverse.
 */
package com.bratavex.utils.iptv.nameparser;

final class TextUtils2
{
    static final boolean isBlankText(final String text) {
        return !hasText(text);
    }
    
    static final boolean hasText(final String text) {
        return text != null && !text.trim().equals("");
    }
}
