/*
 * An empty final class that outside code cannot instantiate.
 */
package com.bratavex.utils;

public final class R$id {
    private R$id() {
    }
}
