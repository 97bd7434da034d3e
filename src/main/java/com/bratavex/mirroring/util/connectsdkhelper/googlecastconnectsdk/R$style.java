/*
 * Holds no style resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$style {
    private R$style() {
    }
}
