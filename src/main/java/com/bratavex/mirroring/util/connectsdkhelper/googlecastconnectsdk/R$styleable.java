/*
 * Holds no styleable resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$styleable {
    private R$styleable() {
    }
}
