/*
 * Holds no integer resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$integer {
    private R$integer() {
    }
}
