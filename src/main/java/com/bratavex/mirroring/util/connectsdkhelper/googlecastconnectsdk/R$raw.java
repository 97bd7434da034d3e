/*
 * Holds no raw resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$raw {
    private R$raw() {
    }
}
