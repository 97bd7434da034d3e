/*
 * A memberless class that cannot be instantiated from outside.
 */
package com.bratavex.utils;

public final class R$layout {
    private R$layout() {
    }
}
