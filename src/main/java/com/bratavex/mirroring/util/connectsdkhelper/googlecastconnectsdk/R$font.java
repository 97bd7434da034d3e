/*
 * Holds no font resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$font {
    private R$font() {
    }
}
