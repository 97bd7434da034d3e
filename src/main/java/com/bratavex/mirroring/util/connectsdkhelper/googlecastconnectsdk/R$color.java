/*
 * Holds no color resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$color {
    private R$color() {
    }
}
