/*
 * Holds no interpolator resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$interpolator {
    private R$interpolator() {
    }
}
