/*
 * Holds no XML resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$xml {
    private R$xml() {
    }
}
