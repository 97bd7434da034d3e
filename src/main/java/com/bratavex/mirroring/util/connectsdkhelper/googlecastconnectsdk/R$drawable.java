/*
 * Holds three drawable resource ids for cast icons as compile-time int constants, and cannot be
 * instantiated.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$drawable {
    public static final int castIcon = 2131231310;
    public static final int castIconSmall = 2131231578;
    public static final int castIconLarge = 2131231579;

    private R$drawable() {
    }
}
