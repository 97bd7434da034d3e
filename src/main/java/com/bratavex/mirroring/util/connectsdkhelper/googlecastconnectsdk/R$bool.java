/*
 * Holds no boolean resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$bool {
    private R$bool() {
    }
}
