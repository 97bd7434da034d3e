/*
 * Holds no dimension resource ids and cannot be instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$dimen {
    private R$dimen() {
    }
}
