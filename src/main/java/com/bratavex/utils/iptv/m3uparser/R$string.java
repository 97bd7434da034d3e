/*
 * An empty final class with no members and no outside instances.
 */
package com.bratavex.utils.iptv.m3uparser;

public final class R$string {
    private R$string() {
    }
}
