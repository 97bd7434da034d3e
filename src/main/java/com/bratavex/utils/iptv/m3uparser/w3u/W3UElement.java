/*
 * A node of the parsed W3U tree that dispatches itself to a visitor.
 */
package com.bratavex.utils.iptv.m3uparser.w3u;

interface W3UElement {
    void accept(W3UElementVisitor visitor);
}
