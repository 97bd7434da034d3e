/*
 * Holds no array resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$array {
    private R$array() {
    }
}
