/*
 * Holds no attribute resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$attr {
    private R$attr() {
    }
}
