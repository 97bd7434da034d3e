/*
 * Holds no animation resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$anim {
    private R$anim() {
    }
}
