/*
 * Holds no layout resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$layout {
    private R$layout() {
    }
}
