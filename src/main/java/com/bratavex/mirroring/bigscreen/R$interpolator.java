/*
 * Final class whose only member is a private constructor, so it cannot be created from outside.
 */
package com.bratavex.mirroring.bigscreen;

/** No resources */
public final class R$interpolator {
    private R$interpolator() {}
}
