/*
 * Maps a stored integer to one of three auto-start modes, falling back to PROMPT for any unknown
 * value.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui

import android.util.Log

private val TAG: String = AutoStartMode::class.java.simpleName

enum class AutoStartMode(val value: Int) {
    ALWAYS(0),
    PROMPT(1),
    NEVER(2);

    companion object {
        fun fromValue(int: Int): AutoStartMode {
            for (e in AutoStartMode.values()) {
                if (e.value == int) {
                    return e
                }
            }
            // For example, fromValue(7) matches no entry, so the value is logged and PROMPT is
            // returned.
            Log.w(TAG, "Should never happen, value invalid " + int)
            return PROMPT
        }
    }
}
