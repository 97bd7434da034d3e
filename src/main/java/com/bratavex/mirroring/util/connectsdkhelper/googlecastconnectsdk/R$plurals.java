/*
 * Holds no plurals resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$plurals {
    private R$plurals() {
    }
}
