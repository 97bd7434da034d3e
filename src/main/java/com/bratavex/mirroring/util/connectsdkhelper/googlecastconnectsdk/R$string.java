/*
 * Holds the two string resource ids read by CastOptionsProvider and GoogleCastDiscoveryProvider.
 */
package com.bratavex.mirroring.util.connectsdkhelper.googlecastconnectsdk;

public final class R$string {
    public static final int receiverAppIdResource = 2131886401;
    public static final int castErrorMessageResource = 2131886803;

    private R$string() {
    }
}
