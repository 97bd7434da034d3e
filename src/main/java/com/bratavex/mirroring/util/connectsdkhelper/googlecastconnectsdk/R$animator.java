/*
 * Holds no animator resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$animator {
    private R$animator() {
    }
}
