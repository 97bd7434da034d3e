/*
 * Holds no view id resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$id {
    private R$id() {
    }
}
